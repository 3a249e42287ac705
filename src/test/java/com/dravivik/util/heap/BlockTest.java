/*
 * Exercises single blocks on small heaps built with HeapManagerTest's helpers. It covers reads and
 * writes through arrays, heap and direct buffers and streams, range and size checks, resizing,
 * closing, swapping blocks out of a full memory area, and locking between threads. DirectPageTest
 * reuses roundTrip and directHeapJobs with other page classes. The thread tests use latches,
 * thread state and timeouts so that a hang fails instead of stalling the run.
 */
package com.dravivik.util.heap;

import static com.dravivik.util.heap.HeapManagerTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BlockTest {

  /**
   * Fills with seed + 7i cut to a byte; seed 1 gives 1, 8, 15, and so on, wrapping into negatives
   * past 127, so each seed gives different contents.
   */
  static byte[] bytes(int len, int seed) {
    byte[] b = new byte[len];
    for (int i = 0; i < len; i++)
      b[i] = (byte) (seed + i * 7);
    return b;
  }

  static byte[] read(Block block) throws IOException {
    byte[] b = new byte[block.size()];
    block.read(0, b, 0, b.length);
    return b;
  }

  /** Writes and reads the block through every form and checks the bytes. */
  static void roundTrip(Block block, int seed) throws IOException {
    int len = block.size();
    block.write(0, bytes(len, seed), 0, len);
    assertArrayEquals(bytes(len, seed), read(block));
    // Reading from offset 10 into a buffer of len - 10 bytes checks an offset read that ends
    // exactly at the block's end.
    ByteBuffer buf = ByteBuffer.allocate(len - 10);
    block.read(10, buf);
    assertArrayEquals(java.util.Arrays.copyOfRange(bytes(len, seed), 10, len), buf.array());
    block.write(0, ByteBuffer.wrap(bytes(len, seed + 1)));
    ByteBuffer direct = ByteBuffer.allocateDirect(len);
    block.read(0, direct);
    // The read advanced the buffer's position; flip makes the bytes just read the remaining ones
    // that equals compares.
    direct.flip();
    assertEquals(ByteBuffer.wrap(bytes(len, seed + 1)), direct);
    ByteArrayInputStream in = new ByteArrayInputStream(bytes(len, seed + 2));
    // A stream write may store fewer bytes than asked, so the loop goes on from the new offset;
    // asserting that each call stores something stops an endless loop.
    for (int off = 0, n; off < len; off += n)
      assertTrue((n = block.write(off, in, len - off)) > 0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    block.read(0, out, len);
    assertArrayEquals(bytes(len, seed + 2), out.toByteArray());
  }

  /** Runs every block job on a heap whose head area is a direct-memory area with pages of pageClass. */
  static void directHeapJobs(DefaultHeapManager manager, Class<?> pageClass) throws IOException {
    // Java area disabled, an 8192-byte direct area as head, and an unbounded swap area behind it.
    ManagedHeap heap = manager.createHeap(config(0, 8192, -1));
    List<Block> blocks = new ArrayList<>();
    for (int i = 0; i < 2; i++) {
      blocks.add(heap.allocate(3000));
      roundTrip(blocks.get(i), i);
    }
    StringBuffer dump = new StringBuffer();
    manager.dumpHeap(heap, dump, true, false);
    assertTrue(dump.toString(), dump.indexOf(" - Page: " + pageClass.getName() + "@") > 0);
    byte[] kept = read(blocks.get(1));
    // Growing to 4000 keeps the first 3000 bytes; shrinking to 100 then keeps only the first 100.
    blocks.get(1).resize(4000);
    assertArrayEquals(kept, java.util.Arrays.copyOf(read(blocks.get(1)), 3000));
    blocks.get(1).resize(100);
    assertArrayEquals(java.util.Arrays.copyOf(kept, 100), read(blocks.get(1)));
    kept = read(blocks.get(0));
    // A 4096-byte block in the full two-page area pushes the oldest block, block 0, to the parent
    // area, and its bytes must survive the move.
    blocks.add(heap.allocate(4096));
    AbstractArea area = head(heap);
    assertSame(area.parent, ((AbstractBlock) blocks.get(0)).page.area);
    assertArrayEquals(kept, read(blocks.get(0)));
    manager.checkHeap(heap);
    for (Block block : blocks)
      block.close();
    assertEquals(0, area.blocks);
    assertEquals(area.size, area.free);
    manager.checkHeap(heap);
  }

  @Test
  public void readAndWriteThroughEveryForm() throws IOException {
    ManagedHeap heap = manager().createHeap(config(8192, 0, 0));
    Block block = heap.allocate(1000);
    roundTrip(block, 3);
    // The ranges start before 0, run 1 byte past the 1000-byte end, and are longer than the block.
    int[][] bad = { { -1, 1 }, { 999, 2 }, { 0, 1001 } };
    for (int[] range : bad) {
      try {
        block.read(range[0], new byte[range[1]], 0, range[1]);
        fail("read " + range[0] + "+" + range[1]);
      } catch (ArrayIndexOutOfBoundsException expected) {
      }
      try {
        block.write(range[0], ByteBuffer.allocate(range[1]));
        fail("write " + range[0] + "+" + range[1]);
      } catch (ArrayIndexOutOfBoundsException expected) {
      }
    }
    // Size 0 and a size one byte over the 4096-byte page are both refused.
    for (int size : new int[] { 0, 4097 }) {
      try {
        heap.allocate(size);
        fail("allocated " + size);
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void resizeShrinksInPlaceAndGrowsKeepingTheBytes() throws IOException {
    ManagedHeap heap = manager().createHeap(config(8192, 0, 0));
    AbstractBlock block = (AbstractBlock) heap.allocate(3000);
    byte[] before = bytes(3000, 1);
    block.write(0, before, 0, 3000);
    AbstractArea area = head(heap);
    AbstractPage page = block.page;
    long free = area.free;
    // Shrinking from 3000 to 1000 stays on the same page and frees 2000 bytes; the page's first
    // fragment then spans 4096 - 1000 = 3096 bytes.
    block.resize(1000);
    assertSame(page, block.page);
    assertEquals(free + 2000, area.free);
    assertEquals(4096 - 1000, page.first.size());
    block.resize(4000);
    assertEquals(4000, block.size());
    // Only the first 1000 bytes are compared, since the shrink dropped the rest before the regrow.
    assertArrayEquals(java.util.Arrays.copyOf(before, 1000), java.util.Arrays.copyOf(read(block), 1000));
    try {
      block.resize(0);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void closeGivesTheSpaceBack() throws IOException {
    ManagedHeap heap = manager().createHeap(config(8192, 0, 0));
    Block a = heap.allocate(1000), b = heap.allocate(2000);
    AbstractArea area = head(heap);
    assertEquals(2, area.blocks);
    a.close();
    // A second close changes nothing: the block count stays at 1.
    a.close();
    assertEquals(1, area.blocks);
    assertEquals(4096 - 2000, area.free);
    b.close();
    assertEquals(0, area.blocks);
    assertEquals(4096, area.free);
    // With both blocks closed, the freed space forms one 4096-byte fragment.
    assertEquals(4096, area.first.first.size());
  }

  @Test
  public void fullAreaSwapsTheOldestBlocksToTheSwapFile() throws IOException {
    DefaultHeapConfig config = config(8192, 0, -1);
    // A unique name keeps this run's swap file apart from others in the temp directory, where it
    // is found below by its name prefix.
    config.setName("SwapTest" + System.nanoTime());
    ManagedHeap heap = manager().createHeap(config);
    List<Block> blocks = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      blocks.add(heap.allocate(4096));
      blocks.get(i).write(0, bytes(4096, i), 0, 4096);
    }
    File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith(config.getName() + "-SwapFileArea-"));
    assertEquals(1, files.length);
    SwapFileArea swap = (SwapFileArea) head(heap).parent;
    // Five 4096-byte blocks against room for two in memory leave the three oldest, blocks 0 to 2,
    // in the swap area.
    assertEquals(3, swap.blocks);
    for (int i = 0; i < 5; i++) {
      assertSame(i < 3 ? swap : head(heap), ((AbstractBlock) blocks.get(i)).page.area);
      assertArrayEquals(bytes(4096, i), read(blocks.get(i)));
    }
    heap.getHeapManager().checkHeap(heap);

    //closing the first two pages' blocks leaves holes that merge, and new pages reuse them:
    blocks.get(1).close();
    blocks.get(0).close();
    swap.removeEmptyPages(1, true);
    swap.check();
    // The file keeps its length of 8 + 3 * 4096 bytes after the empty pages are removed.
    assertEquals(8 + 3 * 4096, files[0].length());
    blocks.get(3).close();
    blocks.get(4).close();
    blocks.add(heap.allocate(4096));
    blocks.add(heap.allocate(4096));
    blocks.add(heap.allocate(4096));
    // Three new blocks after two more closes leave the file length unchanged.
    assertEquals(8 + 3 * 4096, files[0].length());
    swap.check();
    for (Block block : blocks)
      block.close();
    swap.removeEmptyPages(1, true);
    // Once every block is closed and the empty pages are removed, the swap file is gone.
    assertFalse(files[0].exists());
  }

  @Test
  public void unwrittenSwapBlockReadsAsZeros() throws IOException {
    Block block = manager().createHeap(config(0, 0, -1)).allocate(100);
    // With only a swap area, a block that was never written reads back as 100 zero bytes.
    assertArrayEquals(new byte[100], read(block));
  }

  @Test
  public void directMemoryAreaUsesByteBufferPages() throws IOException {
    directHeapJobs(manager(), ByteBufferPage.class);
  }

  @Test(timeout = 20000)
  public void allocationWaitsForBlocksThatAnotherThreadHolds() throws Exception {
    ManagedHeap heap = manager().createHeap(config(4096, 0, -1));
    List<Block> blocks = List.of(heap.allocate(2048), heap.allocate(2048));
    CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    Thread holder = new Thread(() -> {
      blocks.forEach(b -> ((AbstractBlock) b).getLock().lockRead());
      held.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
      }
      blocks.forEach(b -> ((AbstractBlock) b).getLock().unlockRead());
    });
    holder.start();
    held.await();
    // A third allocation needs a block moved out, which the holder's read locks hold off; after
    // 200 ms it must still be waiting.
    FutureTask<Block> allocation = new FutureTask<>(() -> heap.allocate(2048));
    new Thread(allocation).start();
    Thread.sleep(200);
    assertFalse(allocation.isDone());
    release.countDown();
    Block block = allocation.get(10, TimeUnit.SECONDS);
    assertSame(head(heap), ((AbstractBlock) block).page.area);
    // Once the locks are released, the new block lands in memory and block 0 has moved to the swap
    // area.
    assertSame(head(heap).parent, ((AbstractBlock) blocks.get(0)).page.area);
  }

  @Test(timeout = 20000)
  public void samePageGrowthWaitsForAReadOfThePage() throws Exception {
    AbstractBlock block = (AbstractBlock) manager().createHeap(config(0, 8192, 0)).allocate(100);
    block.write(0, bytes(100, 4), 0, 100);
    ByteBuffer buffer = ((ByteBufferPage) block.page).getBuffer();
    FutureTask<Void> resize = new FutureTask<>(() -> {
      block.resize(200);
      return null;
    });
    Thread resizer = new Thread(resize);
    //a read in progress holds the buffer with its limit narrowed:
    synchronized (buffer) {
      // While this monitor is held, the resize must block on it rather than finish; the loop waits
      // until the resizer thread shows BLOCKED.
      buffer.limit(10);
      resizer.start();
      while (!resize.isDone() && resizer.getState() != Thread.State.BLOCKED)
        Thread.sleep(1);
      // The limit is restored before the monitor is released, so the resize sees the whole buffer.
      buffer.limit(buffer.capacity());
      assertFalse(resize.isDone());
    }
    resize.get();
    assertArrayEquals(bytes(100, 4), java.util.Arrays.copyOf(read(block), 100));
  }

  @Test(timeout = 20000)
  public void areaThatCanNeverHoldAPageFailsAtOnce() throws IOException {
    ManagedHeap heap = manager().createHeap(config(1024, 0, -1));
    try {
      // A 1024-byte memory area can never hold a 4096-byte page, so allocation throws at once
      // instead of waiting.
      heap.allocate(100);
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getMessage().startsWith("No space available for block"));
    }
  }
}
