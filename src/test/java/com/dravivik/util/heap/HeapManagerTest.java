/*
 * Tests heap creation and inspection through DefaultHeapManager. It covers the area chain built
 * from a config, refused configs, heaps over a caller's own area, checks and dumps, heap and area
 * figures, and change events. The static helpers config, area, manager and head are also used by
 * the other heap tests to build small heaps and reach their first area.
 */
package com.dravivik.util.heap;

import static org.junit.Assert.*;

import com.dravivik.util.lock.LockFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class HeapManagerTest {

  /** A config with the given maximum area sizes; 0 leaves an area disabled, -1 enables it unbounded. */
  static DefaultHeapConfig config(long javaMax, long directMax, long swapMax) {
    DefaultHeapConfig config = new DefaultHeapConfig();
    // Every config starts with 4096-byte pages; tests that need another size set it afterwards.
    config.setDefaultPageSize(4096);
    config.setJavaHeapAreaConfig(area(javaMax));
    config.setDirectHeapAreaConfig(area(directMax));
    config.setSwapFileAreaConfig(area(swapMax));
    return config;
  }

  static DefaultAreaConfig area(long max) {
    DefaultAreaConfig area = new DefaultAreaConfig();
    // A max of 0 disables the area; any other value, -1 included, is passed on as the maximum.
    area.setAreaEnabled(max != 0);
    area.setMaxAreaSize(max);
    return area;
  }

  static DefaultHeapManager manager() {
    return new DefaultHeapManager(null, new LockFactory(), false, false, false);
  }

  static AbstractArea head(ManagedHeap heap) {
    // Returns the heap's first area; the next areas are reached through parent.
    return ((DefaultHeap) heap).area;
  }

  @Test
  public void createHeapBuildsTheConfiguredAreaChain() throws IOException {
    DefaultHeapManager manager = manager();
    DefaultHeapConfig config = config(8192, 8192, -1);
    ((DefaultAreaConfig) config.getDirectHeapAreaConfig()).setName("");
    ((DefaultAreaConfig) config.getDirectHeapAreaConfig()).setNormalPageSize(2048);
    // The blank direct-area name is replaced by the default DirectHeapArea. The direct area takes
    // its own 2048-byte page size while the others keep 4096.
    ManagedHeap heap = manager.createHeap(config);
    assertEquals("Heap", heap.getName());
    AreaInfo[] areas = manager.getHeapInfo(heap).getAreaInfo();
    assertEquals(3, areas.length);
    assertEquals("JavaHeapArea", areas[0].getName());
    assertEquals("DirectHeapArea", areas[1].getName());
    assertEquals("SwapFileArea", areas[2].getName());
    assertEquals(4096, areas[0].getPageSize());
    assertEquals(2048, areas[1].getPageSize());
    assertEquals(Long.MAX_VALUE, areas[2].limit());
    assertTrue(head(heap).parent.parent instanceof SwapFileArea);

    // Not preferring the Java heap merges the Java and direct areas into one MixedHeapArea, with
    // the direct area's 2048 page size and a limit of 8192 + 8192 = 16384.
    config.setJavaHeapPreferred(false);
    areas = manager.getHeapInfo(manager.createHeap(config)).getAreaInfo();
    assertEquals(2, areas.length);
    assertEquals("MixedHeapArea", areas[0].getName());
    assertEquals(2048, areas[0].getPageSize());
    assertEquals(16384, areas[0].limit());
  }

  @Test
  public void createHeapRefusesBadConfigs() {
    DefaultHeapManager manager = manager();
    DefaultHeapConfig noPageSize = config(8192, 0, 0);
    noPageSize.setDefaultPageSize(0);
    // A null config, a page size of 0 and a config with every area disabled must each throw
    // IOException.
    for (DefaultHeapConfig config : new DefaultHeapConfig[] { null, noPageSize, config(0, 0, 0) }) {
      try {
        manager.createHeap(config);
        fail("accepted " + config);
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void createHeapOverCallersArea() throws IOException {
    DefaultHeapManager manager = manager();
    MemoryArea area = new MemoryArea("Mine", manager, null, 1024, 2048, 0, new byte[1024], false, false);
    // The heap is built over the caller's own area and optimizer, and the area's block count shows
    // the allocation.
    ManagedHeap heap = manager.createHeap("own", area, new AreaOptimizer[] { new DefaultAreaOptimizer(area) });
    heap.allocate(1000);
    assertSame(manager, heap.getHeapManager());
    assertEquals(1, manager.getHeapInfo(heap).getAreaInfo()[0].getBlockCount());
    // A proxy Area whose every call returns null is not one of the manager's area classes, so
    // createHeap must reject it with IllegalArgumentException.
    Area foreign = (Area) java.lang.reflect.Proxy.newProxyInstance(Area.class.getClassLoader(), new Class[] { Area.class }, (p, m, a) -> null);
    try {
      manager.createHeap("foreign", foreign, null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void checkAndDumpHeap() throws IOException {
    DefaultHeapManager manager = manager();
    ManagedHeap heap = manager.createHeap(config(8192, 0, -1));
    List<Block> blocks = new ArrayList<>();
    for (int i = 0; i < 6; i++)
      blocks.add(heap.allocate(3000));
    // Resizes in both directions and one close leave pages with free fragments for checkHeap and
    // the dump to cover.
    blocks.get(5).resize(1000);
    blocks.get(4).resize(4000);
    blocks.remove(3).close();
    manager.checkHeap(heap);

    StringBuffer sb = new StringBuffer();
    // With pages and fragments requested and blocks not, only page and fragment lines appear; the
    // second dump reverses the flags.
    manager.dumpHeap(heap, sb, true, false);
    assertTrue(sb.toString(), sb.indexOf(" - Page: com.dravivik.util.heap.SwapFilePage") > 0);
    assertTrue(sb.indexOf(" - Fragment: ") > 0);
    assertEquals(-1, sb.indexOf(" - Block: "));
    sb = new StringBuffer();
    manager.dumpHeap(heap, sb, false, true);
    assertTrue(sb.indexOf(" - Block: ofs=0, len=") > 0);
    assertEquals(-1, sb.indexOf(" - Page: "));

    // An off-by-one free count must be caught by checkHeap.
    head(heap).free++;
    try {
      manager.checkHeap(heap);
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getMessage().startsWith("Invalid free space"));
    }
  }

  @Test
  public void heapInfoMatchesTheAreas() throws IOException {
    DefaultHeapManager manager = manager();
    ManagedHeap heap = manager.createHeap(config(8192, 0, 65536));
    // Two 3000-byte blocks cannot share a 4096-byte page, so the memory area's two pages fill up
    // and the third block goes to one swap page.
    for (int i = 0; i < 3; i++)
      heap.allocate(3000);
    HeapInfo info = manager.getHeapInfo(heap);
    // The manager's info list returns the same object as getHeapInfo(heap) for its only heap.
    assertSame(info, manager.getHeapInfo()[0]);
    AreaInfo memory = info.getAreaInfo()[0], swap = info.getAreaInfo()[1];
    assertEquals(8192, memory.size());
    assertEquals(2, memory.getPageCount());
    assertEquals(2, memory.getBlockCount());
    assertEquals(4096, swap.size());
    assertEquals(1, swap.getBlockCount());
    // Free space is 8192 - 6000 = 2192 in memory plus 4096 - 3000 = 1096 in swap, 3288 in all.
    assertEquals(8192 - 6000 + 4096 - 3000, info.free());
    assertEquals(8192 + 4096, info.size());
    // The limits add up: 8192 + 65536 = 73728.
    assertEquals(8192 + 65536, info.limit());
    HeapSummary summary = info.getHeapSummary(null);
    assertEquals(info.limit(), summary.getLimit());
    assertEquals(info.size(), summary.getSize());
    assertEquals(info.free(), summary.getFree());
    HeapSummary areaSummary = memory.getHeapSummary(null);
    assertEquals(2, areaSummary.getPages());
    assertEquals(2, areaSummary.getBlocks());
  }

  @Test
  public void unboundedSwapAreaKeepsTheLimitAtMaxValue() throws IOException {
    DefaultHeapManager manager = manager();
    DefaultHeapConfig config = config(2048, 2048, -1);
    config.setDefaultPageSize(1024);
    HeapInfo info = manager.getHeapInfo(manager.createHeap(config));
    assertEquals(3, info.getAreaInfo().length);
    // Adding Long.MAX_VALUE to the other limits would overflow, so both the info and the summary
    // keep the heap limit at Long.MAX_VALUE.
    assertEquals(Long.MAX_VALUE, info.limit());
    assertEquals(Long.MAX_VALUE, info.getHeapSummary(new HeapSummary()).getLimit());
  }

  @Test
  public void changeListenersHearOfNewHeaps() throws Exception {
    DefaultHeapManager manager = manager();
    List<ChangeEvent> heard = new ArrayList<>(), removedHeard = new ArrayList<>();
    ChangeListener removed = removedHeard::add;
    manager.addChangeListener(heard::add);
    manager.addChangeListener(removed);
    // A listener removed before the heap exists must not hear of it.
    manager.removeChangeListener(removed);
    manager.createHeap(config(8192, 0, 0));
    // Waiting for an empty task on the Swing event thread lets any event posted there earlier be
    // delivered before counting.
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(1, heard.size());
    assertSame(manager, heard.get(0).getSource());
    assertEquals(0, removedHeard.size());
  }
}
