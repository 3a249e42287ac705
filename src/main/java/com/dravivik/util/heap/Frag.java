/*
 * Holds a half-open byte range [off, end) with links to neighbouring ranges, and hands out space
 * from the front of that range.
 */
package com.dravivik.util.heap;

/**
 * Contains the information about a memory fragment.
 */
public class Frag {
    public Frag prev, next;
    public int off;
    public int end;

    public Frag() {
    }

    public Frag(int off, int end) {
        this.off = off;
        this.end = end;
    }

    public int size() {
        return end - off;
    }

    public int alloc(int size) {
        // For example, with off 0 and end 100, alloc(40) returns 0 and leaves off at 40; -1 means
        // the range is too small.
        if (end - off < size) return -1;

        final int o = off;
        off += size;
        return o;
    }
}
