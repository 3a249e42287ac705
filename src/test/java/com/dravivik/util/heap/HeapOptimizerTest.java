package com.dravivik.util.heap;

import static com.dravivik.util.heap.BlockTest.bytes;
import static com.dravivik.util.heap.BlockTest.read;
import static com.dravivik.util.heap.HeapManagerTest.*;
import static org.junit.Assert.*;

import com.dravivik.util.lock.LockFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class HeapOptimizerTest {

  /** Counts the worker's runs; a long interval leaves the runs to optimize(). */
  static class CountingOptimizer extends DefaultHeapOptimizer {
    final Semaphore runs = new Semaphore(0);

    CountingOptimizer() {
      setMinInterval(60000);
      setMaxInterval(60000);
    }

    @Override
    protected int work() {
      int interval = super.work();
      runs.release();
      return interval;
    }
  }

  static void optimizeUntil(DefaultHeapOptimizer optimizer, BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      optimizer.optimize();
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void workerStartsWithTheFirstHeap() throws Exception {
    CountingOptimizer optimizer = new CountingOptimizer();
    DefaultHeapManager manager = new DefaultHeapManager(optimizer, new LockFactory(), false, false, false);
    Thread.sleep(100);
    assertEquals(0, optimizer.runs.availablePermits());
    manager.createHeap(config(8192, 0, 0));
    assertTrue(optimizer.runs.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS));
  }

  @Test
  public void optimizePreparesAPageWhenTheAreaIsAlmostFull() throws Exception {
    CountingOptimizer optimizer = new CountingOptimizer();
    ManagedHeap heap = new DefaultHeapManager(optimizer, new LockFactory(), false, false, false).createHeap(config(8192, 0, 0));
    heap.allocate(4096);
    AbstractArea area = head(heap);
    optimizeUntil(optimizer, () -> area.pages == 2);
    assertEquals(4096, area.free);
    assertEquals(1, area.blocks);
  }

  @Test
  public void optimizeMovesOldBlocksAndRemovesEmptyPages() throws Exception {
    CountingOptimizer optimizer = new CountingOptimizer();
    DefaultHeapManager manager = new DefaultHeapManager(optimizer, new LockFactory(), false, false, false);
    DefaultHeapConfig config = config(8192, 0, -1);
    ((DefaultAreaConfig) config.getJavaHeapAreaConfig()).setMaxFreeFactor(0.5);
    ManagedHeap heap = manager.createHeap(config);
    Block a = heap.allocate(4096), b = heap.allocate(4096);
    a.write(0, bytes(4096, 1), 0, 4096);
    b.write(0, bytes(4096, 2), 0, 4096);
    AbstractArea area = head(heap);
    optimizeUntil(optimizer, () -> area.parent.blocks == 2 && area.pages == 0);
    assertEquals(0, area.size);
    assertArrayEquals(bytes(4096, 1), read(a));
    assertArrayEquals(bytes(4096, 2), read(b));
    manager.checkHeap(heap);
  }

  @Test(timeout = 20000)
  public void aCancelledWorkerStopsWhenTheNextHeapStartsANewOne() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    Semaphore firstRun = new Semaphore(0), otherRuns = new Semaphore(0);
    List<Thread> first = new ArrayList<>();
    DefaultHeapOptimizer optimizer = new DefaultHeapOptimizer() {
      @Override
      protected int work() {
        synchronized (first) {
          if (first.isEmpty()) first.add(Thread.currentThread());
        }
        if (first.get(0) == Thread.currentThread()) {
          firstRun.release();
          try {
            release.await();
          } catch (InterruptedException ex) {
          }
        } else {
          otherRuns.release();
        }
        super.work();
        return 10;
      }
    };
    DefaultHeapManager manager = new DefaultHeapManager(optimizer, new LockFactory(), false, false, false);
    ManagedHeap heap = manager.createHeap(config(8192, 0, 0));
    firstRun.acquire();
    optimizer.heapRemoved((AbstractHeap) heap);
    manager.createHeap(config(8192, 0, 0));
    assertTrue(otherRuns.tryAcquire(10, TimeUnit.SECONDS));
    release.countDown();
    first.get(0).join(5000);
    assertFalse(first.get(0).isAlive());
  }

  @Test
  public void workSkipsARemovedHeapAtTheSavedPosition() throws Exception {
    DefaultHeapOptimizer optimizer = new DefaultHeapOptimizer() {
      @Override
      protected synchronized void startStopWorkerThread() {
      }
    };
    List<AbstractArea> visited = new ArrayList<>();
    AbstractHeap[] heaps = new AbstractHeap[2];
    for (int i = 0; i < heaps.length; i++) {
      heaps[i] = (AbstractHeap) manager().createHeap(config(8192, 0, 0));
      optimizer.heapCreated(heaps[i], new AreaOptimizer[] { new DefaultAreaOptimizer(head((ManagedHeap) heaps[i])) {
        @Override
        public long optimize(long amount, boolean force) {
          visited.add(getArea());
          return Long.MAX_VALUE;
        }
      } });
    }
    optimizer.work();
    optimizer.heapRemoved(heaps[1]);
    optimizer.work();
    assertEquals(2, visited.size());
    assertSame(head((ManagedHeap) heaps[0]), visited.get(1));
  }
}
