/*
 * Holds the settings of one heap area as mutable, serializable properties. The AreaConfig getters
 * read them and a public setter replaces each one. Every field starts at a fixed initial value and
 * keeps it until its setter is called. Nothing here checks ranges or how the values relate to each
 * other, so any double, long, int or null name is stored as given.
 */
package com.dravivik.util.heap;

import java.io.Serializable;

public class DefaultAreaConfig implements AreaConfig, Serializable {
  
  /**
   * A fixed stream identifier keeps serialized configs readable as long as the class stays
   * compatible.
   */
  private static final long serialVersionUID = 79439812789346L;
  
  public static final double DEFAULT_MIN_FREE_FACTOR = 0.2;
  
  public static final double DEFAULT_MAX_FREE_FACTOR = -1;
  
  private String name;
  /**
   * A new config starts with the area disabled and with a max area size and normal page size of 0
   * until the setters are called.
   */
  private boolean areaEnabled = false;
  private long maxAreaSize = 0;
  private int normalPageSize = 0;
  private double minFreeFactor = DEFAULT_MIN_FREE_FACTOR;
  private double maxFreeFactor = DEFAULT_MAX_FREE_FACTOR;
  /**
   * Starts at -1. This class only stores the value and gives it no meaning of its own.
   */
  private long maxBytesPerCycle = -1;

  @Override
  public boolean isAreaEnabled() {
    return areaEnabled;
  }

  public void setAreaEnabled(boolean areaEnabled) {
    this.areaEnabled = areaEnabled;
  }

  @Override
  public long getMaxAreaSize() {
    return maxAreaSize;
  }

  public void setMaxAreaSize(long maxAreaSize) {
    this.maxAreaSize = maxAreaSize;
  }

  @Override
  public long getMaxBytesPerCycle() {
    return maxBytesPerCycle;
  }

  public void setMaxBytesPerCycle(long maxBytesPerCycle) {
    this.maxBytesPerCycle = maxBytesPerCycle;
  }

  @Override
  public double getMinFreeFactor() {
    return minFreeFactor;
  }

  public void setMinFreeFactor(double minFreeFactor) {
    this.minFreeFactor = minFreeFactor;
  }

  @Override
  public double getMaxFreeFactor() {
    return maxFreeFactor;
  }

  public void setMaxFreeFactor(double maxFreeFactor) {
    this.maxFreeFactor = maxFreeFactor;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public int getNormalPageSize() {
    return normalPageSize;
  }

  public void setNormalPageSize(int normalPageSize) {
    this.normalPageSize = normalPageSize;
  }

}
