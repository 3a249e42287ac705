/*
 * Exposes the settings a heap is built from: its name, page and copy buffer sizes, and its
 * per-area configurations.
 */
package com.dravivik.util.heap;

public interface HeapConfig {
    public String getName();
    public int getDefaultPageSize();
    public int getCopyBufferSize();
    public boolean isJavaHeapPreferred();
    public AreaConfig getJavaHeapAreaConfig();
    public AreaConfig getDirectHeapAreaConfig();
    public AreaConfig getSwapFileAreaConfig();
}
