package com.dravivik.util.heap;

import java.io.IOException;

/**
 * Simple low-level heap.
 */
public interface Heap {
    /**
     * @return the name of this heap
     */
    public String getName();

    /**
     * Allocate a new memory block.
     *
     * @param size of the requested memory block
     * @return a newly allocated memory block
     * @throws java.io.IOException
     */
    public Block allocate(int size) throws IOException;
}
