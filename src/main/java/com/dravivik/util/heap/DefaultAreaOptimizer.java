/*
 * Decides from an area's free-to-size ratio whether to grow or shrink its free memory, then
 * carries the work out through the area's prepareNewPages, evacuateOldBlocks and removeEmptyPages.
 * Below minFreeFactor it prepares one page if the area may still grow. It then evacuates old
 * blocks for the remaining amount and, if bytes are still owed and the ratio is still low, removes
 * empty pages. Above maxFreeFactor it only removes empty pages. It reads the area's free, size and
 * pageSize fields directly, and the thresholds come from the defaults or the protected setters.
 */
package com.dravivik.util.heap;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of the <code>AreaOptimizer</code> interface.
 */
public class DefaultAreaOptimizer implements AreaOptimizer {

  private static final Logger logger = Logger.getLogger(DefaultAreaOptimizer.class.getName());
  public static final double DEFAULT_MIN_FREE_FACTOR = 0.2;
  public static final double DEFAULT_MAX_FREE_FACTOR = 0.8;
  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes per call, applied only when force is false.
   */
  public static final long DEFAULT_MAX_BYTES_PER_CYCLE = 5 * 1024 * 1024;
  private double minFreeFactor;
  private double maxFreeFactor;
  private long maxBytesPerCycle;
  private final AbstractArea area;

  /**
   * Creates a default <code>AreaOptimizer</code>.
   */
  public DefaultAreaOptimizer(AbstractArea area) {
    if (area == null)
      throw new NullPointerException("area is null");
    this.area = area;
    minFreeFactor = DEFAULT_MIN_FREE_FACTOR;
    maxFreeFactor = DEFAULT_MAX_FREE_FACTOR;
    maxBytesPerCycle = DEFAULT_MAX_BYTES_PER_CYCLE;
  }

  protected final AbstractArea getArea() {
    return area;
  }

  @Override
  public long optimize(long amount, boolean force) {
    AbstractArea area = this.area;
    if (area == null)
      return -1;
    long free = area.free;
    long size = area.size;
    if (size < 1)
      return -1;
    // The cast to double keeps the division from truncating. Integer 100/1000 would give 0.
    double factor = free / (double)size;
    if (logger.isLoggable(Level.FINER))
      logger.finer("optimize: area=" + area + ", free=" + free + ", size=" + size + ", factor=" + factor);
    if (factor < minFreeFactor) {
      // optimize (enlarge free memory) ..
      if (amount > maxBytesPerCycle && !force)
        // limit the work done per cycle
        amount = maxBytesPerCycle;
      long doneSize = 0;
      try {
        long prepAmount = 0;
        int pageSize = area.pageSize;
        long limit = area.limit();
        // A page is prepared only when the limit is positive and the area is still under it. A
        // limit of 0 or less means no new page.
        if (limit > 0 && size < limit) {
          // only prepare a new page if area is allowed to grow ..
          prepAmount = pageSize;
        }
        if (prepAmount > 0) {
          // What was prepared is subtracted from amount, so evacuation only covers the rest. With
          // amount 5,242,880 and a 65,536-byte page prepared, 5,177,344 bytes remain.
          long prepSize = area.prepareNewPages(prepAmount);
          if (prepSize > 0) {
            doneSize += prepSize;
            amount -= prepSize;
            if (logger.isLoggable(Level.FINER))
              logger.finer("optimize: prepared new pages: " + prepSize + " bytes");
          }
        }
        if (amount > 0) {
          long swappedSize = area.evacuateOldBlocks(amount, force);
          if (swappedSize > 0) {
            doneSize += swappedSize;
            amount -= swappedSize;
            if (logger.isLoggable(Level.FINER))
              logger.finer("optimize: swapped old blocks: " + swappedSize + " bytes");
          }
          if (amount > 0) {
            // optimization isn't finished
            free = area.free;
            size = area.size;
            if (size > 0) {
              factor = free / (double)size;
              if (factor < minFreeFactor) {
                // still free factor is too low
                long removedSize = area.removeEmptyPages(amount, force);
                if (removedSize > 0) {
                  doneSize += removedSize;
                  amount -= removedSize;
                  if (logger.isLoggable(Level.FINER))
                    logger.finer("optimize: removed empty pages: " + removedSize + " bytes");
                }
              }
            }
          }
        }
      }
      catch (Exception e) {
        // The exception is logged and swallowed, so the caller still gets the bytes finished
        // before the failure.
        logger.log(Level.SEVERE, e.getMessage(), e);
      }      
      return doneSize;
    }
    else if (factor > maxFreeFactor && (amount > 0 || force)) {
      // de-optimize (reduce free memory): free page with no used blocks ..
      long doneSize = 0;
      try {
        // Shrinking only removes pages with no used blocks, limited by amount unless force is set.
        long removedSize = area.removeEmptyPages(amount, force);
        if (removedSize > 0) {
          doneSize += removedSize;
          amount -= removedSize;
          if (logger.isLoggable(Level.FINER))
            logger.finer("optimize: removed empty pages: " + removedSize + " bytes");
        }
      }
      catch (Exception e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
      return doneSize;
    }
    else {
      // -1 tells the caller that no optimization was needed.
      return -1;
    }
  }

  public double getMinFreeFactor() {
    return minFreeFactor;
  }

  protected void setMinFreeFactor(double minFreeFactor) {
    // Accepts 0 up to, but not including, 1.
    if (minFreeFactor < 0 || minFreeFactor >= 1)
      throw new IllegalArgumentException("minFreeFactor: " + minFreeFactor);
    this.minFreeFactor = minFreeFactor;
  }

  public double getMaxFreeFactor() {
    return maxFreeFactor;
  }

  protected void setMaxFreeFactor(double maxFreeFactor) {
    // Accepts 0 to 1 inclusive, so this factor may equal 1 while the minimum cannot.
    if (maxFreeFactor < 0 || maxFreeFactor > 1)
      throw new IllegalArgumentException("maxFreeFactor: " + maxFreeFactor);
    this.maxFreeFactor = maxFreeFactor;
  }

  public long getMaxBytesPerCycle() {
    return maxBytesPerCycle;
  }

  protected void setMaxBytesPerCycle(long maxBytesPerCycle) {
    // Not validated. The value is only used to cap amount when force is false.
    this.maxBytesPerCycle = maxBytesPerCycle;
  }

}
