/*
 * Holds a heap's limit, size, free amount, page count and block count in public fields with
 * matching accessors.
 */
package com.dravivik.util.heap;

/**
 * Retrieves a summary of a heap.
 */
public class HeapSummary {
    /**
     * Each field starts at -1 and keeps it until it is written, so a value that was never set can
     * be told apart from zero.
     */
    public long limit = -1, size = -1, free = -1, pages = -1, blocks = -1;

    public HeapSummary() {
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public long getPages() {
        return pages;
    }

    public void setPages(long pages) {
        this.pages = pages;
    }

    public long getBlocks() {
        return blocks;
    }

    public void setBlocks(long blocks) {
        this.blocks = blocks;
    }
}
