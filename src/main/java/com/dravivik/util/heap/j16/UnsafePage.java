package com.dravivik.util.heap.j16;

import com.dravivik.util.heap.AbstractPage;
import com.dravivik.util.heap.Area;
import com.dravivik.util.heap.Page;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Objects;

import sun.misc.Unsafe;

/**
 * Page over native memory allocated by sun.misc.Unsafe. Unsafe does no bounds checks, so every
 * access checks its ranges first; streams and copies from other page kinds go through the shared
 * copy buffer, which is locked first, as in ByteBufferPage and SwapFilePage.
 */
public class UnsafePage extends AbstractPage {

	private static final Unsafe UNSAFE;

	private static final long BYTE_ARRAY_OFFSET;

	static {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
			BYTE_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(byte [].class);
		} catch (ReflectiveOperationException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	//tmp buf to avoid thread-local garbage:
	protected final byte [] copyBuf;

	//native memory address:
	protected final long address;

	/**
	 * @param area
	 * @param size
	 * @param copyBuf
	 */
	public UnsafePage(Area area, int size, byte [] copyBuf) {
		super(area, size);
		this.copyBuf = copyBuf;
		this.address = UNSAFE.allocateMemory(size);
	}

	/**
	 * Called by SupportUnsafePage through reflection.
	 *
	 * @param area
	 * @param size
	 * @param copyBuf
	 * @return a new page of size bytes of native memory
	 */
	public static UnsafePage createUnsafePage(Area area, int size, byte [] copyBuf) {
		return new UnsafePage(area, size, copyBuf);
	}

	/**
	 * @throws IOException
	 */
	@Override
	protected void dispose() throws IOException {
		UNSAFE.freeMemory(this.address);
	}

	//throws unless [off, off+len) lies within this page:
	private void checkRange(int off, int len) {
		Objects.checkFromIndexSize(off, len, this.size);
	}

	/**
	 * @see com.dravivik.util.heap.Page#read(int, byte[], int, int)
	 */
	@Override
	public void read(int off, byte[] arr, int ofs, int len) {
		checkRange(off, len);
		Objects.checkFromIndexSize(ofs, len, arr.length);
		UNSAFE.copyMemory(null, this.address + off, arr, BYTE_ARRAY_OFFSET + ofs, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, byte[], int, int)
	 */
	@Override
	public void write(int off, byte[] arr, int ofs, int len) {
		checkRange(off, len);
		Objects.checkFromIndexSize(ofs, len, arr.length);
		UNSAFE.copyMemory(arr, BYTE_ARRAY_OFFSET + ofs, null, this.address + off, len);
	}

	/**
	 * Byte by byte, so no copy buffer is locked while a buffer-backed page holds its buffer.
	 *
	 * @see com.dravivik.util.heap.Page#read(int, java.nio.ByteBuffer)
	 */
	@Override
	public void read(int off, ByteBuffer buf) {
		int len = buf.remaining();
		checkRange(off, len);
		for (long p = this.address + off, z = p + len; p < z; p++) {
			buf.put(UNSAFE.getByte(p));
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, java.nio.ByteBuffer)
	 */
	@Override
	public void write(int off, ByteBuffer buf) {
		int len = buf.remaining();
		checkRange(off, len);
		for (long p = this.address + off, z = p + len; p < z; p++) {
			UNSAFE.putByte(p, buf.get());
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#read(int, java.io.OutputStream, int)
	 */
	@Override
	public void read(int off, OutputStream str, int len) throws IOException {
		checkRange(off, len);
		synchronized (this.copyBuf) {
			for (;;) {
				int n = Math.min(len, this.copyBuf.length);
				this.read(off, this.copyBuf, 0, n);
				str.write(this.copyBuf, 0, n);
				if (n >= len) break;
				off += n;
				len -= n;
			}
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, java.io.InputStream, int)
	 */
	@Override
	public int write(int off, InputStream str, int len) throws IOException {
		// One call stores at most copyBuf.length bytes, so callers loop for more.
		int n = Math.min(len, this.copyBuf.length);
		synchronized (this.copyBuf) {
			n = str.read(this.copyBuf, 0, n);
			if (n < 1) return n == 0 ? 0 : -1;
			this.write(off, this.copyBuf, 0, n);
			return n;
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#get(int, com.dravivik.util.heap.Page, int, int)
	 */
	@Override
	public void get(int off, Page page, int ofs, int len) throws IOException {
		// Lets the destination choose how to copy.
		page.put(ofs, this, off, len);
	}

	/**
	 * @see com.dravivik.util.heap.Page#put(int, com.dravivik.util.heap.Page, int, int)
	 */
	@Override
	public void put(int off, Page page, int ofs, int len) throws IOException {
		checkRange(off, len);
		if (page instanceof UnsafePage) {
			//native to native, overlapping ranges of the same page included:
			UnsafePage src = (UnsafePage) page;
			src.checkRange(ofs, len);
			UNSAFE.copyMemory(src.address + ofs, this.address + off, len);
			return;
		}
		//other pages are staged through copyBuf one chunk at a time:
		synchronized (this.copyBuf) {
			for (;;) {
				int n = Math.min(len, this.copyBuf.length);
				page.read(ofs, this.copyBuf, 0, n);
				this.write(off, this.copyBuf, 0, n);
				if (n >= len) break;
				off += n;
				ofs += n;
				len -= n;
			}
		}
	}
}
