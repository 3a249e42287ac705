/*
 * Reads and writes one page's bytes at a fixed offset pos within a RandomAccessFile that the
 * owning area creates and shares among its pages. Every access locks the RandomAccessFile, so a
 * seek and the transfer that follows can't interleave with another page's I/O. Stream and
 * page-to-page copies also lock the shared copy buffer, taking cb before raf. Offsets passed in
 * are relative to the page and are added to pos.
 */
package com.dravivik.util.heap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <p>Stores data in a file using an absolute position.</p>
 * <p>This class does not manage the sharing of the RandomAccessFile
 * resource.</p>
 *
 */
public class SwapFilePage extends AbstractPage {

    /**
     * Shared staging buffer; its length bounds each chunk copied through it.
     */
    protected final byte[] cb;

    protected RandomAccessFile raf;

    protected FileChannel fc;

    protected long pos;

    /**
     * Constructs a file-backed page.
     *
     * @param owner   the area owning this page
     * @param size    the length of this page
     * @param pos     the absolute position of this page in the file
     * @param copyBuf the buffer used for array/streams copying
     */
    public SwapFilePage(
            Area owner,
            int size,
            long pos,
            byte[] copyBuf,
            RandomAccessFile raf,
            FileChannel fc
    ) {
        super(owner, size);
        this.pos = pos;
        this.cb = copyBuf;
        this.raf = raf;
        this.fc = fc;
    }

    /**
     * Disposal releases nothing here, because the area reclaims the file region and closes the
     * file.
     */
    protected void dispose() throws IOException {
        // nothing to release; the file is managed by the area
    }

    public void read(int offset, byte[] dst, int pos, int len)
            throws IOException {

        synchronized (this.raf) {
            this.raf.seek(this.pos + offset);
            this.raf.readFully(dst, pos, len);
        }
    }

    public void write(int offset, byte[] src, int pos, int len)
            throws IOException {

        synchronized (this.raf) {
            this.raf.seek(this.pos + offset);
            this.raf.write(src, pos, len);
        }
    }

    public void read(int offset, ByteBuffer dst) throws IOException {

        int len = dst.remaining();

        synchronized (this.raf) {
            // A channel obtained from a RandomAccessFile shares its file position, so holding
            // raf's lock also covers the channel's positioned reads and writes.
            this.fc.position(this.pos + offset);
            int n;
            while (len > 0) {
                // Loops because one channel read may transfer fewer bytes than remain; a read that
                // returns 0 or end of file (-1) raises EOFException.
                n = this.fc.read(dst);
                if (n < 1) throw new EOFException();
                len -= n;
            }
        }
    }

    public void write(int offset, ByteBuffer src) throws IOException {

        int len = src.remaining();

        synchronized (this.raf) {
            this.fc.position(this.pos + offset);
            int n;
            while (len > 0) {
                // The same loop for writes: a write that makes no progress raises EOFException.
                n = this.fc.write(src);
                if (n < 1) throw new EOFException();
                len -= n;
            }
        }
    }

    public void read(int offset, OutputStream dst, int len)
            throws IOException {

        // Copies in chunks of at most cb.length. Example: len 10000 with a 4096-byte buffer copies
        // 4096, 4096 and then 1808 bytes.
        synchronized (this.cb) {
            synchronized (this.raf) {
                this.raf.seek(this.pos + offset);
                while (true) {
                    final int n = Math.min(len, this.cb.length);
                    this.raf.readFully(this.cb, 0, n);
                    dst.write(this.cb, 0, n);
                    if (n >= len) break;
                    len -= n;
                }
            }
        }
    }

    public int write(int offset, InputStream src, int len)
            throws IOException {

        // Transfers at most one buffer's worth per call and returns the count read from src, 0, or
        // -1 at end of stream.
        int n = Math.min(len, this.cb.length);
        synchronized (this.cb) {
            n = src.read(this.cb, 0, n);

            if (n < 1) {
                return (n == 0 ? 0 : (-1));
            }

            synchronized (this.raf) {
                this.raf.seek(this.pos + offset);
                this.raf.write(this.cb, 0, n);
            }
            return n;
        }
    }

    public void get(int offset, Page dst, int pos, int len)
            throws IOException {

        // Delegates to dst.put, so the destination page chooses how the copy is done.
        dst.put(pos, this, offset, len);
    }

    public void put(int offset, Page src, int pos, int len)
            throws IOException {

        // These page kinds are asked to copy into this page themselves; any other source is copied
        // in chunks through cb, advancing the offsets on both sides.
        if (src instanceof ByteArrayPage || src instanceof ByteBufferPage) {
            src.get(pos, this, offset, len);
            return;
        }
        int n;

        synchronized (this.cb) {
            while (true) {
                n = Math.min(len, this.cb.length);
                src.read(pos, this.cb, 0, n);

                synchronized (this.raf) {
                    this.raf.seek(this.pos + offset);
                    this.raf.write(this.cb, 0, n);
                }
                if (n >= len) break;
                offset += n;
                pos += n;
                len -= n;
            }
        }
    }

}
