/*
 * Holds heap-wide settings as plain properties on a PreferencesObject: the name, default page
 * size, copy buffer size, the Java-heap preference and one AreaConfig each for the Java heap,
 * direct heap and swap file areas. setDefaults builds a fresh instance of the runtime class and
 * hands it to setFieldValues, so the field initializers here set what a reset starts from. Setters
 * store values unchecked.
 */
package com.dravivik.util.heap;

import com.dravivik.util.Platform;
import com.dravivik.util.PreferencesObject;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultHeapConfig extends PreferencesObject implements HeapConfig, Serializable {
  
  private static final Logger logger = Platform.getLogger(DefaultHeapConfig.class);
  private static final long serialVersionUID = 678934679439838L;
  
  private String name;
  
  private int defaultPageSize;

  private int copyBufferSize;
  
  /**
   * This is the only field with a non-default initializer. A fresh instance has a null name, null
   * area configs and page and buffer sizes of 0.
   */
  private boolean javaHeapPreferred = true;
  
  private AreaConfig javaHeapAreaConfig;
  
  private AreaConfig directHeapAreaConfig;
  
  private AreaConfig swapFileAreaConfig;

  /**
   * Creates a <code>DefaultHeapConfig</code>.
   */
  public DefaultHeapConfig() {
    super(false);
  }

  @Override
  protected void setDefaults() {
    super.setDefaults();
    try {
      // getClass() makes a subclass reset from its own initializers. Class.newInstance needs an
      // accessible no-argument constructor.
      setFieldValues(this.getClass().newInstance());
    }
    catch (Throwable e) {
      // Any Throwable, including one thrown by the constructor, is logged at SEVERE and
      // setDefaults returns normally.
      logger.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  @Override
  public boolean isJavaHeapPreferred() {
    return javaHeapPreferred;
  }

  public void setJavaHeapPreferred(boolean javaHeapPreferred) {
    this.javaHeapPreferred = javaHeapPreferred;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public AreaConfig getJavaHeapAreaConfig() {
    return javaHeapAreaConfig;
  }

  public void setJavaHeapAreaConfig(AreaConfig javaHeapAreaConfig) {
    this.javaHeapAreaConfig = javaHeapAreaConfig;
  }

  @Override
  public AreaConfig getDirectHeapAreaConfig() {
    return directHeapAreaConfig;
  }

  public void setDirectHeapAreaConfig(AreaConfig directHeapAreaConfig) {
    this.directHeapAreaConfig = directHeapAreaConfig;
  }

  @Override
  public AreaConfig getSwapFileAreaConfig() {
    return swapFileAreaConfig;
  }

  public void setSwapFileAreaConfig(AreaConfig swapFileAreaConfig) {
    this.swapFileAreaConfig = swapFileAreaConfig;
  }

  @Override
  public int getDefaultPageSize() {
    return defaultPageSize;
  }

  public void setDefaultPageSize(int defaultPageSize) {
    this.defaultPageSize = defaultPageSize;
  }

  @Override
  public int getCopyBufferSize() {
    return copyBufferSize;
  }

  public void setCopyBufferSize(int copyBufferSize) {
    this.copyBufferSize = copyBufferSize;
  }

}
