/*
 * Runs the direct-area block jobs with JNA and Unsafe pages and checks page-level copying. It
 * covers fallback when the native page factories are absent, and two buffer pages copying into
 * each other at once without deadlock. It also covers copies between native pages and every other
 * page kind, overlapping copies within one page, and range checks.
 */
package com.dravivik.util.heap;

import static com.dravivik.util.heap.BlockTest.bytes;
import static com.dravivik.util.heap.BlockTest.directHeapJobs;
import static com.dravivik.util.heap.HeapManagerTest.config;
import static com.dravivik.util.heap.HeapManagerTest.head;
import static org.junit.Assert.*;

import com.dravivik.util.heap.j16.UnsafePage;
import com.dravivik.util.heap.jna.JnaMemoryPage;
import com.dravivik.util.lock.LockFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.Test;

public class DirectPageTest {

  @Test
  public void jnaMemoryPages() throws IOException {
    // With the fourth manager flag set, the direct area gets JnaMemoryPage pages, which the dump
    // check in directHeapJobs confirms.
    directHeapJobs(new DefaultHeapManager(null, new LockFactory(), false, true, false), JnaMemoryPage.class);
  }

  @Test
  public void unsafePages() throws IOException {
    // With the fifth flag set, the direct area gets UnsafePage pages.
    directHeapJobs(new DefaultHeapManager(null, new LockFactory(), false, false, true), UnsafePage.class);
  }

  /** Without the JNA or Unsafe page class, the pages fall back to ByteBufferPage and count once. */
  @Test
  public void missingNativePageClassesLeaveTheDirectRoom() throws Exception {
    // These static fields hold the reflected factory methods. Nulling one makes its page kind look
    // unavailable, and the finally block puts it back for later tests.
    Field[] factories = { SupportJnaMemory.class.getDeclaredField("createJnaMemoryPageMethod"), SupportUnsafePage.class.getDeclaredField("createUnsafePageMethod") };
    for (int i = 0; i < factories.length; i++) {
      factories[i].setAccessible(true);
      Object factory = factories[i].get(null);
      factories[i].set(null, null);
      try {
        ManagedHeap heap = new DefaultHeapManager(null, new LockFactory(), false, i == 0, i == 1).createHeap(config(0, 8192, -1));
        heap.allocate(4096);
        heap.allocate(4096);
        // Two 4096-byte blocks in the 8192-byte direct area must make exactly 2 pages.
        assertEquals(factories[i].getName(), 2, head(heap).pages);
      } finally {
        factories[i].set(null, factory);
      }
    }
  }

  /** Copies between two ByteBufferPages in opposite directions at once must not lock each other out. */
  @Test
  public void oppositeCopiesBetweenTwoBufferPagesDoNotDeadlock() throws Exception {
    // A 100-byte copy buffer against 256-byte copies forces each copy through several chunks.
    Page p1 = new ByteBufferPage(null, ByteBuffer.allocateDirect(1024), new byte[100]);
    Page p2 = new ByteBufferPage(null, ByteBuffer.allocateDirect(1024), new byte[100]);
    p2.write(512, bytes(256, 3), 0, 256);
    Thread[] threads = { copier(p1, p2), copier(p2, p1) };
    for (Thread t : threads) {
      t.start();
    }
    for (Thread t : threads) {
      t.join(20000);
      assertFalse("deadlocked", t.isAlive());
    }
    byte[] actual = new byte[256];
    p1.read(0, actual, 0, 256);
    // p1 gets p2's bytes 512 to 767, which neither copier overwrites, so the result is fixed
    // whatever the interleaving.
    assertArrayEquals(bytes(256, 3), actual);
  }

  private static Thread copier(Page dst, Page src) {
    Thread t = new Thread(() -> {
      try {
        for (int i = 0; i < 200000; i++) {
          dst.put(0, src, 512, 256);
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    // Daemon threads keep a deadlocked pair from holding the JVM open after the join timeout.
    t.setDaemon(true);
    return t;
  }

  @Test
  public void nativePagesCopyToAndFromEveryPageKind() throws IOException {
    // One 100-byte copy buffer is shared by all pages and is smaller than every copy below.
    byte[] cb = new byte[100];
    File file = File.createTempFile("DirectPageTest", ".tmp");
    file.deleteOnExit();
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      Page[] pages = {
        new ByteArrayPage(null, new byte[1000]),
        new ByteBufferPage(null, ByteBuffer.allocateDirect(1000), cb),
        new SwapFilePage(null, 1000, 8, cb, raf, raf.getChannel()),
        JnaMemoryPage.createJnaMemoryPage(null, 1000, cb),
        UnsafePage.createUnsafePage(null, 1000, cb),
      };
      for (Page dst : pages) {
        for (Page src : pages) {
          // Only pairs of two different pages with at least one native side are tested.
          if (dst == src || !(src instanceof UnsafePage || src instanceof JnaMemoryPage || dst instanceof UnsafePage || dst instanceof JnaMemoryPage))
            continue;
          src.write(0, bytes(1000, 5), 0, 1000);
          dst.write(0, new byte[1000], 0, 1000);
          dst.put(10, src, 20, 300);
          src.get(500, dst, 400, 250);
          byte[] expected = new byte[1000];
          // The expected array is the zeroed destination with src bytes 20..319 at 10 and src
          // bytes 500..749 at 400.
          System.arraycopy(bytes(1000, 5), 20, expected, 10, 300);
          System.arraycopy(bytes(1000, 5), 500, expected, 400, 250);
          byte[] actual = new byte[1000];
          dst.read(0, actual, 0, 1000);
          assertArrayEquals(src + " -> " + dst, expected, actual);
        }
      }
      Page unsafe = pages[4];
      unsafe.write(0, bytes(1000, 9), 0, 1000);
      // Source 50..249 and target 100..299 overlap; the result must equal the source bytes as they
      // were before the copy.
      unsafe.put(100, unsafe, 50, 200);
      byte[] actual = new byte[200];
      unsafe.read(100, actual, 0, 200);
      assertArrayEquals(java.util.Arrays.copyOfRange(bytes(1000, 9), 50, 250), actual);
      try {
        // 900 + 200 runs past the 1000-byte page, so the range check throws.
        unsafe.read(900, new byte[200], 0, 200);
        fail();
      } catch (IndexOutOfBoundsException expected) {
      }
      ((AbstractPage) pages[3]).dispose();
      ((AbstractPage) unsafe).dispose();
    }
  }
}
