/*
 * A heap that can also return the manager it belongs to.
 */
package com.dravivik.util.heap;

public interface ManagedHeap extends Heap {
    public HeapManager getHeapManager();
}
