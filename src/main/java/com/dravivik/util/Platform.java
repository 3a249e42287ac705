package com.dravivik.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Access to the platform's files and logging.
 */
public class Platform {

	private static final Platform INSTANCE = new Platform();

	protected Platform() {
	}

	/**
	 * @return the shared instance
	 */
	public static Platform getInstance() {
		return INSTANCE;
	}

	/**
	 * @param clazz
	 * @return the logger named after the class
	 */
	public static Logger getLogger(Class clazz) {
		return Logger.getLogger(clazz.getName());
	}

	/**
	 * Creates a new empty file in the temporary directory. The caller deletes it once it is no
	 * longer used; what is left is deleted when the JVM exits.
	 *
	 * @param prefix
	 * @param suffix
	 * @return the new file
	 * @throws IOException
	 */
	public File createTempFile(String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix);
		file.deleteOnExit();
		return file;
	}
}
