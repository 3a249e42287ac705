package com.dravivik.util.heap;

/**
 * Performs some activities needed to optimize the heap.
 */
public interface HeapOptimizer {
    /**
     * Forces the optimize procedure to run immediately.
     */
    public void optimize();

    /**
     * Called once a new heap instantiated.
     *
     * @param heap
     * @param optimizers
     */
    public void heapCreated(AbstractHeap heap, AreaOptimizer[] optimizers);

    /**
     * Called once heap removed.
     *
     * @param heap
     */
    public void heapRemoved(AbstractHeap heap);

    /**
     * Called once page in specified area has become empty.
     *
     * @param page
     */
    public void emptyPageDetected(Page page);
}
