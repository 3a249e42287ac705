/*
 * Checks that setDefaults puts a DefaultHeapConfig back to its initial values, including a field
 * declared only in a subclass. It also checks that a config and its area configs survive Java
 * serialization.
 */
package com.dravivik.util.heap;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class DefaultHeapConfigTest {

  /**
   * This subclass has its own initialized field, to show that setDefaults also restores fields
   * declared below DefaultHeapConfig.
   */
  public static class NamedConfig extends DefaultHeapConfig {
    private String owner = "initial";
  }

  @Test
  public void setDefaultsRestoresTheInitialValues() {
    NamedConfig config = new NamedConfig();
    config.owner = "changed";
    config.setName("changed");
    config.setJavaHeapPreferred(false);
    config.setDefaultPageSize(4096);
    config.setSwapFileAreaConfig(new DefaultAreaConfig());
    config.setDefaults();
    assertEquals("initial", config.owner);
    assertNull(config.getName());
    assertTrue(config.isJavaHeapPreferred());
    assertEquals(0, config.getDefaultPageSize());
    assertNull(config.getSwapFileAreaConfig());
  }

  @Test
  public void configSurvivesSerialization() throws Exception {
    // Java area at 8192 bytes, direct area disabled and swap area enabled; each of these, plus the
    // helper's 4096 page size, is checked on the copy.
    DefaultHeapConfig config = HeapManagerTest.config(8192, 0, -1);
    config.setName("serialized");
    config.setJavaHeapPreferred(false);
    config.setCopyBufferSize(512);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(config);
    DefaultHeapConfig copy = (DefaultHeapConfig) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("serialized", copy.getName());
    assertFalse(copy.isJavaHeapPreferred());
    assertEquals(4096, copy.getDefaultPageSize());
    assertEquals(512, copy.getCopyBufferSize());
    assertEquals(8192, copy.getJavaHeapAreaConfig().getMaxAreaSize());
    assertTrue(copy.getSwapFileAreaConfig().isAreaEnabled());
    assertFalse(copy.getDirectHeapAreaConfig().isAreaEnabled());
  }
}
