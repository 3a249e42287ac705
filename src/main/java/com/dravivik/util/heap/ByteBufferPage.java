package com.dravivik.util.heap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Note: get/put between two ByteBufferPages copy through a duplicate of
 * this page's buffer, so they never hold both buffers' locks at once;
 * moves within the same ByteBuffer are supported.
 */
public class ByteBufferPage extends AbstractPage {

	//tmp buf to avoid thread-local garbage:
	protected final byte [] copyBuf;

	//wrapped buffer:
	protected final ByteBuffer buffer;

	/**
	 * @param area
	 * @param buffer
	 * @param copyBuf
	 */
	public ByteBufferPage(Area area, ByteBuffer buffer, byte [] copyBuf) {
		// size is the buffer's limit at construction, and the methods restore the limit to it.
		// copyBuf may be shared, so it is locked before the buffer.
		super(area, buffer.limit());
		this.buffer = buffer;
		this.copyBuf = copyBuf;
	}

	/**
	 * @return
	 */
	public final ByteBuffer getBuffer() {
		return this.buffer;
	}

	/**
	 * @throws IOException
	 */
	@Override
	protected void dispose() throws IOException {
		//TODO close...? zero..? ;)
	}

	/**
	 * @see
	 * com.dravivik.util.heap.Page#read(int, byte[], int, int)
	 */
	@Override
	public void read(int off, byte[] arr, int ofs, int len) {
		synchronized (this.buffer) {
			this.buffer.position(off);
			this.buffer.get(arr, ofs, len);
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, byte[], int, int)
	 */
	@Override
	public void write(int off, byte[] arr, int ofs, int len) {
		synchronized (this.buffer) {
			this.buffer.position(off);
			this.buffer.put(arr, ofs, len);
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#read(int, java.nio.ByteBuffer)
	 */
	@Override
	public void read(int off, ByteBuffer buf) {
		int len = buf.remaining();
		synchronized (this.buffer) {
			try {
				this.buffer.position(off);
				// Narrowing the limit makes put copy exactly len bytes; finally restores it even
				// when put throws.
				this.buffer.limit(off + len);
				buf.put(this.buffer);
			} finally {
				this.buffer.limit(this.size);
			}
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#write(int, java.nio.ByteBuffer)
	 */
	@Override
	public void write(int off, ByteBuffer buf) {
		synchronized (this.buffer) {
			this.buffer.position(off);
			// Writes all of buf.remaining(), bounded only by the buffer's own limit.
			this.buffer.put(buf);
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#read(int, java.io.OutputStream, int)
	 */
	@Override
	public void read(int off, OutputStream str, int len) throws IOException {
		//also possible using buf cloning, but low speed expected anyway...
		synchronized (this.copyBuf) {
			synchronized (this.buffer) {
				this.buffer.position(off);
				// Copies in copyBuf-sized chunks. Example: len 10000 with a 4096-byte copyBuf
				// gives 4096, 4096, 1808.
				for (;;) {
					int n = Math.min(len, this.copyBuf.length);
					this.buffer.get(this.copyBuf, 0, n);
					str.write(this.copyBuf, 0, n);
					if (n < len) {
						len = len - n;
					} else {
						break;
					}
				}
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
			// Maps a zero read to 0 and any negative read to -1, before the buffer is touched.
			if (n < 1) return n == 0 ? 0 : -1;
			synchronized (this.buffer) {
				this.buffer.position(off);
				this.buffer.put(this.copyBuf, 0, n);
			}
			return n;
		}
	}

	/**
	 * As source and destination may be the same, which is suitable
	 * for defragmentation case, short fragments may be moved within
	 * the ByteBuffer, so this needs to be used carefully...
	 *
	 * @see com.dravivik.util.heap.Page#get(int, com.dravivik.util.heap.Page, int, int)
	 */
	@Override
	public void get(int off, Page page, int ofs, int len) throws IOException {
		// A same-page copy goes through move, whose absolute get/put leave position and limit
		// unchanged.
		if (page == this) {
			//same-page move, locked like every other access to the buffer:
			synchronized (this.buffer) {
				this.move(off, ofs, len);
			}
		} else {
			page.write(ofs, this.duplicate(off, len));
		}
	}

	/**
	 * @see com.dravivik.util.heap.Page#put(int, com.dravivik.util.heap.Page, int, int)
	 */
	@Override
	public void put(int off, Page page, int ofs, int len) throws IOException {
		if (page == this) {
			//same-page move, locked like every other access to the buffer:
			synchronized (this.buffer) {
				this.move(ofs, off, len);
			}
		} else {
			page.read(ofs, this.duplicate(off, len));
		}
	}

	/**
	 * A duplicate of this page's buffer over off..off+len, taken under the buffer's lock, so that
	 * no buffer is locked while the other page of a copy locks its own.
	 */
	private ByteBuffer duplicate(int off, int len) {
		ByteBuffer buf;
		synchronized (this.buffer) {
			buf = this.buffer.duplicate();
		}
		return buf.position(off).limit(off + len);
	}

	/**
	 * @param off
	 * @param ofs
	 * @param len
	 */
	protected void move(int off, int ofs, int len) {
		ByteBuffer buf = this.buffer;
		// off is the source and ofs the destination. A source after the destination copies
		// forward; otherwise the copy runs backward from the end, so overlapping bytes are read
		// before being overwritten. Example: move(0, 2, 4) copies bytes 3..0 into 5..2.
		if (off > ofs) {
			int z = off + len;
			for (int d = ofs, s = off; s < z;) {
				buf.put(d++, buf.get(s++));
			}
		} else {
			int z = off;
			for (int d = ofs + len, s = off + len; s > z;) {
				buf.put(--d, buf.get(--s));
			}
		}
	}
}
