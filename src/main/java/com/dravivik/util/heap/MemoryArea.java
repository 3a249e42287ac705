/*
 * Supplies pages from two memory pools, Java heap byte arrays and direct memory, and counts each
 * pool's use against its own cap; limit() is the sum of the two caps. createPage tries a byte
 * array first when the Java cap has room, then, within the direct cap, a JNA page, an unsafe page
 * and finally a direct ByteBuffer. Each creator adds to its counter only on success and returns
 * null on failure, so the next kind is tried. discardPage disposes a page and subtracts its size
 * from the matching counter.
 */
package com.dravivik.util.heap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides memory-based areas for the items placed in the heaps.
 */
public class MemoryArea extends AbstractArea {
    private static final Logger logger = Logger.getLogger(MemoryArea.class.getName());

    protected final long maxJavaHeapSize;
    protected final long maxDirectHeapSize;
    protected final long maxHeapSize;

    protected byte[] cb;

    private long javaHeapSize;
    private long directHeapSize;

    private boolean useJnaMemory;
    private boolean useUnsafeDirectMemory;

    public MemoryArea(String name, AbstractHeapManager heapManager, AbstractArea parent, int defaultPageSize, long maxJavaHeapSz, long maxDirectHeapSz, byte[] copyBuf, boolean useJnaMem, boolean useUnsafeDirectMem) {
        super(name, heapManager, parent, defaultPageSize);

        // A negative cap is clamped to 0, which means no page of that kind can ever fit.
        if (maxJavaHeapSz < 0) maxJavaHeapSz = 0;
        if (maxDirectHeapSz < 0) maxDirectHeapSz = 0;

        this.maxJavaHeapSize = maxJavaHeapSz;
        this.maxDirectHeapSize = maxDirectHeapSz;
        this.maxHeapSize = maxJavaHeapSize + maxDirectHeapSize;
        this.cb = copyBuf;
        this.useJnaMemory = useJnaMem;
        this.useUnsafeDirectMemory = useUnsafeDirectMem;
    }

    public long limit() {
        return this.maxHeapSize;
    }

    // abstract methods implementation - area + heap page manager

    protected synchronized void discardPage(AbstractPage p) throws IOException {
        if (p.area != this) throw new IllegalArgumentException("Invalid page: " + p);

        int size = p.size;
        // Pages of size below 1 are left as they are and not disposed.
        if (size < 1) return;

        p.dispose();

        // Byte array pages count against the Java heap; ByteBufferPage and every other page kind,
        // such as JNA and unsafe pages, count against direct memory, and each counter is clamped
        // at 0.
        if (p instanceof ByteArrayPage) {
            this.javaHeapSize -= size;
            if (this.javaHeapSize < 0) this.javaHeapSize = 0;

        } else if (p instanceof ByteBufferPage) {
            this.directHeapSize -= size;
            if (this.directHeapSize < 0) this.directHeapSize = 0;

        } else {
            this.directHeapSize -= size;
            if (this.directHeapSize < 0) this.directHeapSize = 0;
        }
    }

    protected synchronized AbstractPage createPage(int size) throws IOException {
        if (size < 1) throw new IOException("Invalid page size: " + size);

        // For example, with a Java cap of 1000, 600 in use and a request of 500, only 400 is free,
        // so the request falls through to direct memory.
        if (this.maxJavaHeapSize - this.javaHeapSize >= size) {
            final AbstractPage page = createByteArrayPage(size);
            if (page != null) return page;
        }

        if (this.maxDirectHeapSize - this.directHeapSize >= size) {
            if (this.useJnaMemory) {
                final AbstractPage page = createJnaMemoryPage(size);
                if (page != null) return page;
            }

            if (this.useUnsafeDirectMemory) {
                final AbstractPage page = createUnsafePage(size);
                if (page != null) return page;
            }

            final AbstractPage page = createByteBufferPage(size);
            if (page != null) return page;
        }

        // Null when neither pool has room or when every creator failed.
        return null;
    }

    // own methods

    protected synchronized ByteArrayPage createByteArrayPage(int size) {
        try {
            final byte[] b = new byte[size];
            // The counter grows only after the array exists, so a failed allocation leaves it
            // unchanged.
            this.javaHeapSize += size;
            return new ByteArrayPage(this, b);
        } catch (OutOfMemoryError ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    protected synchronized ByteBufferPage createByteBufferPage(int size) {
        try {
            final ByteBuffer bb = ByteBuffer.allocateDirect(size);
            this.directHeapSize += size;

            // The page receives the shared copy buffer cb.
            return new ByteBufferPage(this, bb, this.cb);
        } catch (OutOfMemoryError ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    protected synchronized AbstractPage createJnaMemoryPage(int size) {
        try {
            final AbstractPage page = SupportJnaMemory.allocateJnaMemoryPage(this, size, this.cb);
            // Null when the page class is absent; then no direct memory was taken.
            if (page != null) this.directHeapSize += size;
            return page;
        } catch (OutOfMemoryError ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (Throwable th) {
            // Throwable also covers exceptions from the reflective call inside the helper; it is
            // logged and null is returned so createPage can try the next kind.
            logger.log(Level.SEVERE, th.getMessage(), th);
        }
        return null;
    }

    protected synchronized AbstractPage createUnsafePage(int size) {
        try {
            final AbstractPage page = SupportUnsafePage.allocateUnsafePage(this, size, this.cb);
            // Null when the page class is absent; then no direct memory was taken.
            if (page != null) this.directHeapSize += size;
            return page;
        } catch (OutOfMemoryError ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (Throwable th) {
            logger.log(Level.SEVERE, th.getMessage(), th);
        }
        return null;
    }
}
