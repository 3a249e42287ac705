package com.dravivik.util.heap;

import com.dravivik.util.lock.LockFactory;

/**
 * Default implementation of the <code>Heap</code> interface.
 * The only extension is the <code>ManagedHeap</code> interface.
 */
public class DefaultHeap extends AbstractHeap implements ManagedHeap {
  
  /**
   * Set once in the constructor and never checked for null. getHeapManager is final, so it always
   * returns this instance.
   */
  private final HeapManager manager;

  /**
   * Creates a new <code>DefaultHeap</code>.
   * 
   * @param name the name of the heap
   * @param area the heap's base HeapArea
   * @param lockFactory the factory for the required locks
   * @param fair a boolean indication whether the required locks are fair
   * @param manager the heap's HeapManager
   */
  public DefaultHeap(String name, AbstractArea area, LockFactory lockFactory, boolean fair, HeapManager manager) {
    super(name, area, lockFactory, fair);
    this.manager = manager;
  }

  @Override
  public final HeapManager getHeapManager() {
    return manager;
  }

}
