/*
 * Reports a heap's totals by starting at the heap's area and following each parent link until
 * null, summing as it goes. The heap is held only through a Reference, so a cleared heap yields
 * -1, or null from getHeapSummary. The limit becomes -1 if any area reports a negative limit and
 * otherwise stops at Long.MAX_VALUE; size and free skip values of 0 or less. getHeapSummary
 * computes all three figures in a single walk.
 */
package com.dravivik.util.heap;

import java.lang.ref.Reference;

/**
 * Default implementation of the <code>HeapInfo</code> interface.
 */
public class DefaultHeapInfo implements HeapInfo {

  private String name;
  private Reference heapRef;
  private AreaInfo[] areaInfos;

  DefaultHeapInfo(String name, Reference heapRef, AreaInfo[] areaInfos) {
    this.name = name;
    this.heapRef = heapRef;
    this.areaInfos = areaInfos;
  }

  final AbstractHeap getHeap() {
    return (AbstractHeap)heapRef.get();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public AreaInfo[] getAreaInfo() {
    // Returns a copy so callers cannot replace entries in the stored array. The AreaInfo objects
    // themselves are shared.
    AreaInfo[] arr = areaInfos;
    if (arr == null)
      return null;
    int num = arr.length;
    AreaInfo[] copy = new AreaInfo[num];
    System.arraycopy(arr, 0, copy, 0, num);
    return copy;
  }

  @Override
  public long limit() {
    AbstractHeap heap = getHeap();
    if (heap == null)
      return -1;
    long totalLimit = 0;
    AbstractArea area = heap.area;
    for (; area != null; area = area.parent) {
      long limit = area.limit();
      // One negative area limit makes the total -1 and ends the walk. Example: limits 100 and -1
      // give -1, while 100 and Long.MAX_VALUE give Long.MAX_VALUE.
      if (limit < 0) {
        totalLimit = -1;
        break;
      }
      // An unbounded area (Long.MAX_VALUE) keeps the total at Long.MAX_VALUE instead of overflowing.
      totalLimit += Math.min(limit, Long.MAX_VALUE - totalLimit);
    }
    return totalLimit;
  }

  @Override
  public long size() {
    AbstractHeap heap = getHeap();
    if (heap == null)
      return -1;
    long totalSize = 0;
    AbstractArea area = heap.area;
    for (; area != null; area = area.parent) {
      long size = area.size;
      // Areas reporting 0 or a negative size add nothing.
      if (size > 0)
        totalSize += size;
    }
    return totalSize;
  }

  @Override
  public long free() {
    AbstractHeap heap = getHeap();
    if (heap == null)
      return -1;
    long totalFree = 0;
    AbstractArea area = heap.area;
    for (; area != null; area = area.parent) {
      long free = area.free;
      if (free > 0)
        totalFree += free;
    }
    return totalFree;
  }

  @Override
  public HeapSummary getHeapSummary(HeapSummary summary) {
    AbstractHeap heap = getHeap();
    if (heap == null)
      return null;
    summary = summary == null ? new HeapSummary() : summary;
    long val;
    long totalLimit = 0;
    long totalSize = 0;
    long totalFree = 0;
    AbstractArea area = heap.area;
    for (; area != null; area = area.parent) {
      val = area.limit();
      // Unlike limit(), the loop continues so size and free are still summed. The totalLimit >= 0
      // test keeps -1 fixed: limits 100, -1 and 50 give 100, then -1, then -1.
      if (val < 0)
        totalLimit = -1;
      else if (totalLimit >= 0)
        totalLimit += Math.min(val, Long.MAX_VALUE - totalLimit);
      val = area.size;
      if (val > 0)
        totalSize += val;
      val = area.free;
      if (val > 0)
        totalFree += val;
    }
    // A null summary got a new instance above. Its fields are overwritten and it is returned.
    summary.limit = totalLimit;
    summary.size = totalSize;
    summary.free = totalFree;
    return summary;
  }

}
