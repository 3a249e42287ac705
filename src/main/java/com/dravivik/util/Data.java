package com.dravivik.util;

/**
 * Data conversion helpers.
 */
public final class Data {

	private Data() {
	}

	/**
	 * @param value
	 * @return the boxed value
	 */
	public static Integer toInteger(int value) {
		return Integer.valueOf(value);
	}
}
