/*
 * Drives a heap through its whole life. It builds a config with a Java-heap area and a swap-file
 * area, creates the heap through the manager, then writes eight blocks and reads each back to
 * compare it. It then prints a dump and the per-area figures, and closes the blocks last. Because
 * the closes come after the dump and the figures, both still show every block live.
 */
import com.dravivik.util.heap.AreaInfo;
import com.dravivik.util.heap.Block;
import com.dravivik.util.heap.DefaultAreaConfig;
import com.dravivik.util.heap.DefaultHeapConfig;
import com.dravivik.util.heap.DefaultHeapManager;
import com.dravivik.util.heap.DefaultHeapOptimizer;
import com.dravivik.util.heap.HeapInfo;
import com.dravivik.util.heap.HeapManager;
import com.dravivik.util.heap.ManagedHeap;
import com.dravivik.util.lock.LockFactory;

import java.util.Arrays;

/**
 * The caller's part: a heap of an 8 KiB Java-heap area over a swap file, given twice as many bytes
 * as the memory area holds, so the oldest blocks move to the swap file.
 */
public class HeapExample {

  public static void main(String[] args) throws Exception {
    HeapManager manager = new DefaultHeapManager(new DefaultHeapOptimizer(), new LockFactory(), false, false, false);

    DefaultAreaConfig javaHeap = new DefaultAreaConfig();
    javaHeap.setAreaEnabled(true);
    // 8192 bytes, which with the 4096-byte pages set below is room for two pages.
    javaHeap.setMaxAreaSize(8 * 1024);
    DefaultAreaConfig swapFile = new DefaultAreaConfig();
    swapFile.setAreaEnabled(true);
    swapFile.setMaxAreaSize(1024 * 1024);
    DefaultHeapConfig config = new DefaultHeapConfig();
    config.setName("Example");
    config.setDefaultPageSize(4096);
    config.setJavaHeapAreaConfig(javaHeap);
    config.setSwapFileAreaConfig(swapFile);
    ManagedHeap heap = manager.createHeap(config);

    // Eight blocks of 2048 bytes make 16384 bytes, twice what the memory area can hold.
    Block[] blocks = new Block[8];
    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = heap.allocate(2048);
      byte[] data = new byte[2048];
      // The fill value i + 1 keeps every block distinct and nonzero, so a block that came back as
      // zeros cannot pass as intact.
      Arrays.fill(data, (byte) (i + 1));
      blocks[i].write(0, data, 0, data.length);
    }
    // All writes finish before any read, so each block is read from wherever it sits after the
    // later allocations.
    for (int i = 0; i < blocks.length; i++) {
      byte[] data = new byte[2048];
      blocks[i].read(0, data, 0, data.length);
      byte[] expected = new byte[2048];
      Arrays.fill(expected, (byte) (i + 1));
      System.out.println("block " + i + ": " + (Arrays.equals(data, expected) ? "bytes intact" : "BYTES LOST"));
    }

    StringBuffer dump = new StringBuffer();
    // The two true flags ask for both the page and fragment lines and the block lines, as
    // HeapManagerTest shows by setting them one at a time.
    manager.dumpHeap(heap, dump, true, true);
    System.out.print(dump);

    HeapInfo info = manager.getHeapInfo(heap);
    System.out.println("heap " + info.getName() + ": size=" + info.size() + ", limit=" + info.limit() + ", free=" + info.free());
    for (AreaInfo area : info.getAreaInfo()) {
      System.out.println("area " + area.getName() + ": size=" + area.size() + ", limit=" + area.limit() + ", free=" + area.free()
        + ", pages=" + area.getPageCount() + ", blocks=" + area.getBlockCount());
    }

    for (Block block : blocks) {
      block.close();
    }
  }
}
