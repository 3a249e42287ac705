package com.dravivik.util.heap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Page backed by a plain byte array.
 */
public class ByteArrayPage extends AbstractPage {

	//wrapped bytes:
	protected final byte [] bytes;

	/**
	 * @param array
	 */
	public ByteArrayPage(Area area, byte [] array) {
		// The page size is the array length. The array itself is kept, so changes through
		// getArray() are page contents.
		super(area, array.length);
		this.bytes = array;
	}

	/**
	 * @return
	 */
	public final byte [] getArray() {
		return this.bytes;
	}

	/**
	 * @throws IOException
	 */
	@Override
	protected void dispose() throws IOException {
	}

	/**
	 * @see
	 * com.dravivik.util.heap.Page#read(int, byte[], int, int)
	 */
	@Override
	public void read(int off, byte[] arr, int ofs, int len) {
		// No locking here; bad ranges throw from System.arraycopy.
		System.arraycopy(this.bytes, off, arr, ofs, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, byte[], int, int)
	 */
	@Override
	public void write(int off, byte[] arr, int ofs, int len) {
		System.arraycopy(arr, ofs, this.bytes, off, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#read(int, java.nio.ByteBuffer)
	 */
	@Override
	public void read(int off, ByteBuffer buf) {
		int len = buf.remaining();
		// Copies exactly buf.remaining() bytes and advances buf's position.
		buf.put(this.bytes, off, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, java.nio.ByteBuffer)
	 */
	@Override
	public void write(int off, ByteBuffer buf) {
		int len = buf.remaining();
		buf.get(this.bytes, off, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#read(int, java.io.OutputStream, int)
	 */
	@Override
	public void read(int off, OutputStream str, int len) throws IOException {
		str.write(this.bytes, off, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, java.io.InputStream, int)
	 */
	@Override
	public int write(int off, InputStream str, int len) throws IOException {
		// May store fewer than len bytes; returns InputStream.read's count, -1 at end of stream.
		return str.read(this.bytes, off, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#get(int, com.dravivik.util.heap.Page, int, int)
	 */
	@Override
	public void get(int off, Page page, int ofs, int len) throws IOException {
		// get copies from this page into page; put below copies the other way.
		page.write(ofs, this.bytes, off, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#put(int, com.dravivik.util.heap.Page, int, int)
	 */
	@Override
	public void put(int off, Page page, int ofs, int len) throws IOException {
		page.read(ofs, this.bytes, off, len);
	}
}
