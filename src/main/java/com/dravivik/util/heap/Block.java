package com.dravivik.util.heap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Block is castable to Abstract class to ease low-level implementation tricks.
 */
public interface Block {

	//close block resources:
	void close();

	/**
	 * Number of bytes the block occupies in its area.
	 */
	int size();

	//NOT TO BE SYNC WITH BLOCK-SPECIFIC LOCK:
	//this method should perform checks if sync should be done or not...:
	//TODO LATER resize using buddy-blocks merges (shadow concept)...
	void resize(int size) throws IOException;

	/**
	 * off is the position inside the block; ofs and len select the range of arr.
	 */
	void read(int off, byte[] arr, int ofs, int len) throws IOException;

	void write(int off, byte[] arr, int ofs, int len) throws IOException;

	void read(int off, ByteBuffer buf) throws IOException;

	void write(int off, ByteBuffer buf) throws IOException;

	void read(int off, OutputStream str, int len) throws IOException;

	/**
	 * Returns the number of bytes stored, which can be fewer than len.
	 */
	int write(int off, InputStream str, int len) throws IOException;
}
