/*
 * Declares a page of a heap: its area and size, allocation and release of ranges within it,
 * copying bytes at an offset to or from other pages, arrays, buffers and streams, and checking and
 * dumping its state.
 */
package com.dravivik.util.heap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Contains the item of some heap.
 */
public interface Page {

    public Area getArea();

    public int size();

    public int alloc(int size);

    public Frag free(int off, int size);

    public void get(int off, Page dest, int dststart, int length) throws IOException;

    public void put(int off, final Page src, int srcstart, int length) throws IOException;

    public void read(int off, byte[] b, int bstart, int bsize) throws IOException;

    public void write(int off, byte[] b, int bstart, int bsize) throws IOException;

    public void read(int off, ByteBuffer bb) throws IOException;

    public void write(int off, ByteBuffer bb) throws IOException;

    public void read(int off, OutputStream out, int size) throws IOException;

    public int write(int off, InputStream in, int size) throws IOException;

    public void check() throws IOException;

    public void dump(StringBuffer out);

}
