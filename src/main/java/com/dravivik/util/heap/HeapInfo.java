package com.dravivik.util.heap;

/**
 * Use to retrieve information for the {@link ManagedHeap}.
 */
public interface HeapInfo {
    /**
     * Read-only view of a ManagedHeap, obtained through HeapManager.getHeapInfo.
     */
    public String getName();

    /**
     * Return current heap size.
     * @return
     */
    public long size();

    /**
     * Return current heap limit.
     * @return
     */
    public long limit();

    /**
     * Return current free heap size.
     * @return
     */
    public long free();

    /**
     * Return heap summary.
     * @return
     */
    public HeapSummary getHeapSummary(HeapSummary returnValue);

    /**
     * Return the information about the managed areas.
     * @return
     */
    public AreaInfo[] getAreaInfo();
}
