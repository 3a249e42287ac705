package com.dravivik.util.heap;

import java.io.IOException;

import javax.swing.event.ChangeListener;

/**
 * Manages {@link ManagedHeap}s. All {@link ChangeListener}{@code s} registered in a manager
 * will be notified once that manager is changed including all its children.
 */
public interface HeapManager {
    /**
     * Creates a new heap using the provided config.
     *
     * @param config the heap config
     * @return a new heap
     * @throws java.io.IOException if an error occurs
     */
    public ManagedHeap createHeap(final HeapConfig config) throws IOException;

    /**
     * Creates a new heap using the provided info.
     *
     * @param heapName the name of the new heap
     * @param area the area of the new heap
     * @param areaOptimizers
     * @return a new heap
     * @throws java.io.IOException if an error occurs
     */
    public ManagedHeap createHeap(final String heapName, final Area area, final AreaOptimizer[] areaOptimizers) throws IOException;

    /**
     * Checks the specified heap.
     *
     * @param heap
     * @throws java.io.IOException
     */
    public void checkHeap(final ManagedHeap heap) throws IOException;

    /**
     * Adds a new {@link javax.swing.event.ChangeListener} to this manager.
     * @param listener
     */
    public void addChangeListener(final ChangeListener listener);

    /**
     * Removes a {@link javax.swing.event.ChangeListener} from this manager.
     * @param listener
     */
    public void removeChangeListener(final ChangeListener listener);

    /**
     * Generates a dump of the specified heap using a specified buffer.
     * @param heap
     * @param out
     * @param showPages
     * @param showBlocks
     */
    public void dumpHeap(final ManagedHeap heap, final StringBuffer out, final boolean showPages, final boolean showBlocks);

    /**
     * Returns the information about the specified heap.
     * @param heap
     * @return
     */
    public HeapInfo getHeapInfo(ManagedHeap heap);

    /**
     * Return the information about the managed heaps.
     * @return
     */
    public HeapInfo[] getHeapInfo();
}
