/*
 * Backs pages with regions of one temporary file, which is created on the first page request and
 * limited by a byte budget of maxSwapSize. createPage reuses space from a doubly linked list of
 * free gaps (holes) kept in position order, or appends at the end of the file; discardPage returns
 * a page's region, merging it with neighbouring holes or shrinking the file when the region sits
 * at its tail. Once only the header would remain and no page is allocated, truncateSwapFile closes
 * and deletes the file and resets all state, so the next createPage starts a new file. The area's
 * monitor guards this bookkeeping, while the RandomAccessFile's own monitor serializes the seeks
 * and transfers it shares with the pages.
 */
package com.dravivik.util.heap;

import com.dravivik.util.Platform;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uses a swap file for storage, limited to a maximum swap size.
 *
 */
public class SwapFileArea extends AbstractArea {

    private static final Logger logger = Logger.getLogger(SwapFileArea.class.getName());

    /**
     * First int of the header; it is followed by the version int, which makes
     * SWAP_FILE_HEADER_SIZE 8 bytes, so page data starts at offset 8.
     */
    protected static final int SWAP_FILE_MAGIC = 0xFAC0FAC0;

    protected static final int SWAP_FILE_VERSION_0 = 0;

    protected static final int SWAP_FILE_VERSION = SWAP_FILE_VERSION_0;

    protected static final int SWAP_FILE_HEADER_SIZE = 8;

    /**
     * Byte budget for allocated pages; the constructor clamps negative values to 0, which makes
     * every createPage return null.
     */
    protected final long maxSwapSize;

    protected final String namePrefix;

    protected final String nameSuffix;

    private File swapFile;

    private RandomAccessFile raf;

    private FileChannel fc;

    /**
     * Copy buffer handed to every page this area creates; the pages lock on it while staging data.
     */
    private byte[] cb;

    /**
     * Logical end of the file in bytes, header included; a page is appended here when no hole is
     * large enough.
     */
    private long fileSize;

    /**
     * Total size of the pages currently allocated, checked against maxSwapSize in createPage.
     */
    private long swapSize;

    /**
     * Head of the hole list; lastHole is its tail, and both are null when there are no holes.
     */
    private Hole firstHole;

    private Hole lastHole;

    /**
     * A free gap of len bytes starting at file offset pos, linked both ways to its neighbours in
     * position order.
     */
    protected class Hole {
        protected long pos;
        protected long len;
        protected Hole prev;
        protected Hole next;
    }

    public SwapFileArea(
            String name,
            AbstractHeapManager manager,
            AbstractArea parent,
            int pageSize,
            long maxSwapSize,
            String namePrefix,
            String nameSuffix,
            byte[] copyBuf
    ) {
        super(name, manager, parent, pageSize);
        if (maxSwapSize < 0L) {
            maxSwapSize = 0L;
        }
        this.maxSwapSize = maxSwapSize;
        this.namePrefix = namePrefix;
        this.nameSuffix = nameSuffix;
        this.cb = copyBuf;
    }

    public long limit() {
        return maxSwapSize;
    }

    protected synchronized void discardPage(AbstractPage page)
            throws IOException {

        //  only pages of this area can be discarded here
        if (page.area != this) {
            throw new IllegalArgumentException("Invalid page: " + page);
        }
        int pageSize = page.size;
        // A page with no bytes has no region to release and returns before it is disposed.
        if (pageSize < 1) return;
        swapSize -= pageSize;
        // The floor at zero keeps maxSwapSize - swapSize in createPage from rising above the
        // budget.
        if (swapSize < 0L) {
            swapSize = 0L;
        }
        // Only a SwapFilePage has a file position; other page kinds are disposed and leave the
        // hole list untouched.
        long pagePos = -1L;
        if (page instanceof SwapFilePage) {
            SwapFilePage swapFilePage = (SwapFilePage) page;
            pagePos = swapFilePage.pos;
        }
        page.dispose();
        if (pagePos < 0L) return;
        if (pageSize < 1) {
            // should never happen..
            return;
        }
        long pageEnd = pagePos + pageSize;
        Hole hole;
        Hole prev = null;
        // Walks the holes in position order; prev ends as the last hole before the freed region,
        // which is where a new hole is linked.
        for (hole = firstHole; hole != null; hole = hole.next) {
            // Holes starting beyond pageEnd can't touch the region, so the search stops.
            if (hole.pos > pageEnd) break;
            // Example: freeing a page at 100 of size 50 next to a hole at 150 of length 30 turns
            // that hole into one at 100 of length 80.
            if (hole.pos == pageEnd) {
                // combine
                hole.pos = pagePos;
                hole.len += pageSize;
                return;
            }
            // Example: a hole at 40 of length 60 ends at 100, so freeing 100..150 grows it to
            // length 110; if the next hole starts at 150, it is absorbed as well.
            if (hole.pos + hole.len == pagePos) {
                // combine
                hole.len += pageSize;
                Hole next = hole.next;
                if (next == null) {
                    // A merged hole that reaches fileSize is unlinked and the file is cut back to
                    // where the hole starts.
                    if (hole.pos + hole.len == fileSize) {
                        // shorten file, dropping the trailing hole
                        lastHole = hole.prev;
                        if (hole.prev == null) firstHole = null; else hole.prev.next = null;
                        truncateSwapFile(hole.pos);
                    }
                } else if (next.pos == pageEnd) {
                    // combine into large hole
                    hole.len += next.len;
                    // next is dropped from the list; when it was the tail, the merged hole becomes
                    // lastHole.
                    if (next.next == null) {
                        hole.next = null;
                        lastHole = hole;
                        if (hole.pos + hole.len == fileSize) {
                            // shorten file, dropping the trailing hole
                            lastHole = hole.prev;
                            if (hole.prev == null) firstHole = null; else hole.prev.next = null;
                            truncateSwapFile(hole.pos);
                        }
                    } else {
                        hole.next = next.next;
                        next.next.prev = hole;
                    }
                }
                return;
            }
            prev = hole;
        }

        // With no adjacent hole, a page at the tail just shortens the file; otherwise a new hole
        // is linked after prev, keeping the list in position order.
        if (pagePos + pageSize == fileSize) {
            // shorten swap file
            truncateSwapFile(pagePos);
        } else { // add a new hole
            hole = new Hole();
            hole.pos = pagePos;
            hole.len = pageSize;

            Hole next = null;
            if (prev == null) {
                next = firstHole;
                firstHole = hole;
            } else {
                next = prev.next;
                hole.prev = prev;
                prev.next = hole;
            }
            if (next == null) {
                lastHole = hole;
            } else {
                hole.next = next;
                next.prev = hole;
            }
        }
    }

    /**
     * Sets the file length and fileSize to newFileSize; when only the header would remain and no
     * pages are allocated, it instead closes and deletes the file and clears all bookkeeping.
     */
    protected void truncateSwapFile(long newFileSize) throws IOException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(
                    "Truncating swap file: newFileSize=" + newFileSize);
        }
        synchronized (this) {
            // Example: freeing the only page, at 8 with size 100, calls this with 8 while swapSize
            // is 0, so the file is removed rather than kept as a bare header.
            if (newFileSize <= SWAP_FILE_HEADER_SIZE && swapSize < 1L) {
                // remove swap file
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Deleting empty swap file: " + swapFile);
                }
                try {
                    if (raf != null) {
                        synchronized (raf) {
                            // Cutting the file to the header before closing drops the page data
                            // even if the delete below fails.
                            raf.setLength(SWAP_FILE_HEADER_SIZE);
                            raf.close();
                            if (fc != null) {
                                fc.close();
                            }
                        }
                        File sf = swapFile;
                        if (sf == null) {
                            return;
                        }
                        swapFile = null;
                        if (!sf.delete()) {
                            logger.warning(
                                    "Unable to delete empty swap file: " + sf);
                        }
                    }
                } finally {
                    // Resetting state here also runs when closing throws, so raf is null
                    // afterwards and the next createPage calls lazyInitSwapFile.
                    fc = null;
                    raf = null;
                    fileSize = 0L;
                    swapSize = 0L;
                    firstHole = null;
                    lastHole = null;
                }
                return;
            }
            this.fileSize = newFileSize;
        }
        // The resize runs outside the area lock but under the file's lock, the same lock pages
        // hold for their seeks and transfers.
        synchronized (raf) {
            raf.setLength(newFileSize);
        }
    }

    protected synchronized AbstractPage createPage(int size)
            throws IOException {
        if (size < 1) {
            throw new IOException("Invalid page size: " + size);
        }
        // Returns null instead of throwing when the remaining budget can't hold the page.
        if (this.maxSwapSize - this.swapSize < size) {
            return null;
        }
        if (raf == null) {
            lazyInitSwapFile();
        }
        long pos = -1L;
        // find in hole list
        for (Hole hole = firstHole; hole != null; hole = hole.next) {
            if (hole.len < size) {
                continue;
            }
            pos = hole.pos;
            hole.pos += size;
            hole.len -= size;
            if (hole.len >= 1L) {
                break;
            }
            // remove this hole
            if (hole.prev == null) {
                firstHole = hole.next;
            } else {
                hole.prev.next = hole.next;
            }
            if (hole.next == null) {
                lastHole = hole.prev;
            } else {
                hole.next.prev = hole.prev;
            }
            break;
        }
        if (pos < 0L) {
            // No hole fits, so the page goes at the current end, which is 8 right after the header
            // has been written.
            pos = this.fileSize;
            this.fileSize += size;
            // The file grows with the page, so bytes not yet written read as zeros, not as EOF.
            synchronized (raf) {
                raf.setLength(this.fileSize);
            }
        }
        SwapFilePage page = new SwapFilePage(
                this,
                size,
                pos,
                cb,
                this.raf,
                this.fc
        );
        this.swapSize += size;
        return page;
    }

    protected synchronized void lazyInitSwapFile() throws IOException {
        // Creates a fresh temporary file, empties it and writes the 8-byte header; fileSize starts
        // at the header size, so the first page lands at offset 8.
        this.swapFile =
                Platform.getInstance().createTempFile(
                        namePrefix,
                        nameSuffix
                );
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Creating swap file: " + swapFile);
        }
        this.raf = new RandomAccessFile(swapFile, "rw");
        this.fileSize = SWAP_FILE_HEADER_SIZE;
        // Truncating to zero discards any earlier contents before the header is written.
        this.raf.setLength(0L);
        this.fc = raf.getChannel();
        writeHeader();
    }

    protected void writeHeader() throws IOException {
        // Writes the magic and then the version as two big-endian ints at offset 0, under the file
        // lock because pages seek the same file.
        synchronized (raf) {
            raf.seek(0L);
            raf.writeInt(SWAP_FILE_MAGIC);
            raf.writeInt(SWAP_FILE_VERSION);
        }
    }

    /**
     * Validates the consistency of the hole list.
     *
     * @throws IOException if the hole list is inconsistent
     */
    protected void check() throws IOException {
        super.check();
        synchronized (this) {
            Hole prev = null;
            // Checks the back links along the whole list and that the walk ends at lastHole;
            // positive length, ordering after the previous hole and the fileSize bound are checked
            // for each hole after the first.
            for (Hole hole = this.firstHole; hole != null; hole = hole.next) {
                if (hole.prev != prev) {
                    throw new IOException(
                            "Invalid prev hole: " + hole.prev + " != " + prev);
                }
                if (prev != null) {
                    if (hole.len < 1L) {
                        throw new IOException(
                                "Invalid hole length: " + hole.len + " < 1");
                    }
                    if (hole.pos < prev.pos + prev.len) {
                        throw new IOException(
                                "Invalid hole position: " + hole.pos + " < "
                                        + (prev.pos + prev.len));
                    }
                    if (hole.pos + hole.len > this.fileSize) {
                        throw new IOException(
                                "Invalid hole bounds: " + (hole.pos + hole.len)
                                        + " > " + this.fileSize);
                    }
                }
                prev = hole;
            }
            if (prev != this.lastHole) {
                throw new IOException(
                        "Invalid last hole: " + prev + " != " + this.lastHole);
            }
        }
    }

}
