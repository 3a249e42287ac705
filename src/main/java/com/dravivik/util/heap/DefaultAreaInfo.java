/*
 * Gives a read-only view of one area's name and figures while holding the area only through a
 * Reference. Each query resolves the area again with getArea and forwards the call to it. Once the
 * referent has been cleared, size, limit, free and page size return -1, the page and block counts
 * return 0, and the summary returns null.
 */
package com.dravivik.util.heap;

import java.lang.ref.Reference;

/**
 * Default implementation of the <code>AreaInfo</code> interface.
 */
public class DefaultAreaInfo implements AreaInfo {
  
  private String name;
  private Reference areaRef;

  /**
   * Package-private, so only code in this package can build these views from a name and a
   * reference to an area.
   */
  DefaultAreaInfo(String name, Reference areaRef) {
    this.name = name;
    this.areaRef = areaRef;
  }
  
  /**
   * Returns null after the referent is cleared. Every caller checks for that before delegating.
   */
  private AbstractArea getArea() {
    return (AbstractArea)areaRef.get();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long size() {
    AbstractArea area = getArea();
    if (area == null)
      return -1;
    return area.size();
  }

  @Override
  public long limit() {
    AbstractArea area = getArea();
    if (area == null)
      return -1;
    return area.limit();
  }
  
  @Override
  public long free() {
    AbstractArea area = getArea();
    if (area == null)
      return -1;
    return area.free();
  }
  
  @Override
  public int getPageSize() {
    AbstractArea area = getArea();
    if (area == null)
      return -1;
    return area.getPageSize();
  }
  
  @Override
  public long getPageCount() {
    AbstractArea area = getArea();
    // A cleared area reports 0 pages rather than -1, unlike the size figures above.
    if (area == null)
      return 0;
    return area.getPageCount();
  }

  @Override
  public long getBlockCount() {
    AbstractArea area = getArea();
    if (area == null)
      return 0;
    return area.getBlockCount();
  }

  @Override
  public HeapSummary getHeapSummary(HeapSummary summary) {
    AbstractArea area = getArea();
    if (area == null)
      return null;
    // The given summary is passed through unchanged. What gets filled or returned is decided by
    // the area.
    return area.getHeapSummary(summary);
  }

}
