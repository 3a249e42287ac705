/*
 * Runs one background daemon thread that spends a byte budget on the area optimizers of registered
 * heaps, taking heaps in round-robin order. heapCreated and heapRemoved maintain a doubly linked
 * list of heap entries, each holding weak references and its own list of area entries, and start
 * or stop the thread as the heap count moves between zero and nonzero. Each pass of the thread
 * calls work, which refills the budget from elapsed time, hands it heap by heap to workHeap and
 * workArea, and returns how long to wait. optimize and emptyPageDetected set volatile hints and
 * notify the worker so that a waiting pass starts early.
 */
package com.dravivik.util.heap;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asynchronously optimizes areas managed by {@link AbstractHeap}s.
 */
public class DefaultHeapOptimizer implements HeapOptimizer {
    private static final Logger logger = Logger.getLogger(DefaultHeapOptimizer.class.getName());

    /**
     * Bounds in milliseconds for the wait between passes; after idle passes the wait doubles from
     * the minimum up to the maximum.
     */
    private static final int DEFAULT_MIN_INTERVAL = 1000;
    private static final int DEFAULT_MAX_INTERVAL = 10000;

    private final Worker worker;
    /**
     * Volatile because the worker reads it on every loop pass; a thread that no longer matches
     * this field leaves its loop.
     */
    private volatile Thread thread;

    /**
     * Time of the previous pass, 0 before the first, so the first pass sees a huge elapsed time
     * and receives the full per-call cap.
     */
    private long lastWorkTime;

    private int heapCount;

    private HeapEntry firstHeapEntry;
    private HeapEntry lastHeapEntry;

    /**
     * Resume point for the round-robin walk in work; null means start again from the first entry.
     */
    private HeapEntry currentHeapEntry;

    // last hint to force processing
    private volatile boolean hintForce;
    // last hint to process page
    private volatile Page hintPage;

    /**
     * Area of the most recently hinted page, kept across passes.
     */
    private volatile Area hintArea;

    private int currentInterval;
    // min interval = 1 sec
    private int minInterval = DEFAULT_MIN_INTERVAL;
    // max interval = 10 sec
    private int maxInterval = DEFAULT_MAX_INTERVAL;
    /**
     * Budget left over from the previous pass, carried into the next one.
     */
    private long currentAmount;

    /**
     * maxBytesPerMilli is derived from maxBytesPerSecond by setMaxBytesPerSecond; maxBytesPerCall
     * caps the budget of a single pass.
     */
    private long maxBytesPerSecond;
    private long maxBytesPerMilli;
    private long maxBytesPerCall;

    /**
     * Constructor default.
     */
    public DefaultHeapOptimizer() {
        // 1048576 bytes per second gives 1048 bytes per millisecond after integer division, and
        // the per-call cap is the same 1048576.
        this.setMaxBytesPerSecond(1048576L);
        this.setMaxBytesPerCall(1048576L);
        // One Worker lasts for the optimizer's life and is reused by every thread; its monitor is
        // the lock the hint methods notify on.
        this.worker = new Worker();
    }

    // implements HeapOptimizer

    /**
     * Called once a new heap instantiated.
     *
     * @param heap
     * @param optimizers
     */
    public void heapCreated(AbstractHeap heap, AreaOptimizer[] optimizers) {
        if (logger.isLoggable(Level.FINE)) logger.fine("heapCreated: " + heap);
        if (heap == null) return;

        // A weak reference lets a heap be collected while it is still registered; its entry then
        // returns null from getHeap, and the next heapRemoved call drops it.
        final Reference heapRef = new WeakReference(heap);
        final HeapEntry heapEntry = new HeapEntry(heapRef);

        // The list and heapCount change under this object's monitor, the same lock work holds
        // while walking the list.
        synchronized (this) {
            if (lastHeapEntry == null) {
                firstHeapEntry = heapEntry;
            } else {
                lastHeapEntry.next = heapEntry;
                heapEntry.prev = lastHeapEntry;
            }
            lastHeapEntry = heapEntry;

            heapCount++;

            AreaEntry firstAreaEntry = null;
            AreaEntry lastAreaEntry = null;

            final int num = optimizers == null ? 0 : optimizers.length;

            for (int i = 0; i < num; i++) {
                final AreaOptimizer optimizer = optimizers[i];

                // Only DefaultAreaOptimizer instances with a live area are registered; other
                // optimizers and null slots are skipped, so a heap may end up with no area
                // entries.
                final DefaultAreaOptimizer dao = optimizer != null && optimizer instanceof DefaultAreaOptimizer ? (DefaultAreaOptimizer) optimizer : null;
                if (dao == null) continue;

                final AbstractArea area = dao.getArea();
                if (area == null) continue;

                final Reference areaRef = new WeakReference(area);

                // All area entries of one heap share that heap's weak reference.
                final AreaEntry areaEntry = new AreaEntry(heapRef, areaRef, optimizer);

                areaEntry.prev = lastAreaEntry;

                if (lastAreaEntry == null) {
                    firstAreaEntry = areaEntry;
                } else {
                    lastAreaEntry.next = areaEntry;
                }
                lastAreaEntry = areaEntry;
            }

            heapEntry.firstAreaEntry = firstAreaEntry;
            heapEntry.lastAreaEntry = lastAreaEntry;

        }
        // Called outside the synchronized block; it takes the lock itself and starts the thread
        // when the first heap arrives.
        startStopWorkerThread();
    }

    /**
     * Called once heap removed.
     *
     * @param heap
     */
    public void heapRemoved(AbstractHeap heap) {
        if (logger.isLoggable(Level.FINE)) logger.fine("heapRemoved: " + heap);
        if (heap == null) return;

        boolean changed = false;
        synchronized (this) {
            // next is read before unlinking, because unlinking clears the entry's links.
            for (HeapEntry entry = firstHeapEntry; entry != null; ) {
                final HeapEntry heapEntry = entry;
                entry = heapEntry.next;

                final Heap h = heapEntry.getHeap();
                // Entries whose heap has already been collected are removed in the same sweep as
                // the named heap.
                if (h == null || h == heap) {
                    if (heapEntry.prev == null) {
                        firstHeapEntry = heapEntry.next;
                    } else {
                        heapEntry.prev.next = heapEntry.next;
                    }

                    if (heapEntry.next == null) {
                        lastHeapEntry = heapEntry.prev;
                    } else {
                        heapEntry.next.prev = heapEntry.prev;
                    }
                    heapCount--;
                    changed = true;
                    // The next work run resumes after the removed entry, not at it.
                    if (currentHeapEntry == heapEntry) currentHeapEntry = heapEntry.next;
                    heapEntry.prev = heapEntry.next = null;
                }
            }
        }
        // Only a removal that changed the count can stop the thread.
        if (changed) startStopWorkerThread();
    }

    /**
     * Called once page in specified area has become empty.
     *
     * @param page
     */
    public void emptyPageDetected(Page page) {
        if (logger.isLoggable(Level.FINER)) logger.finer("emptyPageDetected: " + page);
        if (page == null) return;
        final Area area = page.getArea();
        if (area == null) return;

        // Locks the worker rather than this, so the hint can be posted while a pass holds this
        // object's lock.
        synchronized (this.worker) {
            this.hintPage = page;
            // notify worker to immediately release the page
            this.worker.notifyAll();
        }
    }

    // own methods

    protected synchronized void startStopWorkerThread() {
        final int heapCount;

        synchronized (this) {
            heapCount = this.heapCount;

            // With no heaps, a running worker is cancelled and the thread is forgotten; the worker
            // also leaves because the thread field no longer names it.
            if (heapCount < 1) {
                if (thread != null) {
                    if (thread.isAlive()) {
                        this.worker.cancel();
                    }
                    thread = null;
                }

                return;
            } else if (thread != null && thread.isAlive()) {
                return;
            }
        }

        // A new thread is made when heaps exist and there is no thread or it has died, for example
        // after an exception ended run.
        final String threadName = DefaultHeapOptimizer.class.getSimpleName();
        final int threadPrio = 4;
        final Thread thread = new Thread(this.worker, threadName);
        thread.setPriority(threadPrio);
        thread.setDaemon(true);

        this.thread = thread;
        // The field is set before start so that the new thread's loop check matches it at once.
        thread.start();
    }

    protected long timeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Forces the optimize procedure to run immediately.
     */
    public void optimize() {
        synchronized (this.worker) {
            this.hintForce = true;
            this.worker.notifyAll();
        }
    }

    protected int work() {
        final long time = timeMillis();

        // The force hint is consumed once per pass; a later optimize call sets it again.
        final boolean hintForce = this.hintForce;
        if (hintForce) this.hintForce = false;

        final Page hintPage = this.hintPage;
        Area hintArea = this.hintArea;

        if (logger.isLoggable(Level.FINER))
            logger.finer("work: " + this + ", time=" + time + ", hintForce=" + hintForce + ", hintPage=" + hintPage + ", hintArea=" + hintArea);

        // A hinted page is consumed here, and its area is kept in hintArea.
        if (hintPage != null) {
            this.hintPage = null;

            final Area area = hintPage.getArea();
            if (area != null && area != hintArea) this.hintArea = hintArea = area;
        }

        long amount;
        {
            final long lastTime = this.lastWorkTime;

            // A clock that goes backwards counts as no elapsed time.
            long elapsed = time - lastTime;

            if (elapsed < 0) elapsed = 0;

            amount = this.currentAmount;

            // With the defaults, a leftover of 0 and 500 ms elapsed give 500 * 1048 = 524000
            // bytes; after 2000 ms the 2096000 is cut to the 1048576 cap.
            if (elapsed > 0) amount += elapsed * this.maxBytesPerMilli;
            if (amount > this.maxBytesPerCall) amount = this.maxBytesPerCall;

            this.lastWorkTime = time;
        }

        HeapEntry heapEntry;
        HeapEntry nextHeapEntry = null;
        int count;

        long totalAmount = 0;

        synchronized (this) {
            heapEntry = this.currentHeapEntry;
            count = this.heapCount;

            // Visits at most heapCount entries, starting at the resume point and wrapping to the
            // first entry after running off the end, so no heap is visited twice in one pass.
            for (int i = 0; i < count; i++) {
                if (heapEntry == null && null == (heapEntry = this.firstHeapEntry)) break;

                nextHeapEntry = heapEntry.next;

                // workHeap returns -1 for a heap without area entries, and otherwise the sum its
                // optimizers return; only positive results reduce the budget.
                final long done = workHeap(heapEntry, amount, hintForce);
                if (done > 0) {
                    totalAmount += done;
                    amount -= done;

                    // A spent budget ends the walk unless forced, in which case every heap is
                    // visited.
                    if (amount < 1 && !hintForce) break;
                }

                heapEntry = nextHeapEntry;
            }
            // The next pass starts after the last heap visited, so heaps take turns across passes;
            // a null value restarts at the first entry.
            this.currentHeapEntry = nextHeapEntry;
        }

        int interval = this.currentInterval;

        // Any work resets the wait to minInterval; otherwise it doubles within the bounds, which
        // from a starting 0 with the defaults gives 1000, 2000, 4000, 8000 and then 10000.
        if (totalAmount > 0) {
            interval = this.minInterval;
            if (logger.isLoggable(Level.FINER))
                logger.finer("Worked: amount=" + totalAmount + ", decreased delay=" + interval);
        } else {
            interval += interval;
            if (interval > this.maxInterval) interval = this.maxInterval;
            else if (interval < this.minInterval) interval = this.minInterval;
            // An idle pass keeps no leftover budget.
            amount = 0;
            if (logger.isLoggable(Level.FINER)) logger.finer("Not worked: increased delay=" + interval);
        }
        // When optimizers return more than they were offered, the overdraft is not carried into
        // the next pass as debt.
        if (amount < 0) amount = 0;

        this.currentAmount = amount;
        this.currentInterval = interval;

        // Worker.run waits this many milliseconds before the next pass.
        return interval;
    }

    protected long workHeap(HeapEntry heapEntry, long amount, boolean hintForce) {
        long totalAmount = 0;

        synchronized (heapEntry) {
            AreaEntry areaEntry = heapEntry.firstAreaEntry;
            // -1 marks a heap with no registered areas; work treats it the same as 0.
            if (areaEntry == null) return -1;

            for (AreaEntry nextAreaEntry = null; areaEntry != null; ) {
                nextAreaEntry = areaEntry.next;
                final AbstractArea area = areaEntry.getArea();
                // Areas that were already collected are passed over, but their entries stay in the
                // list.
                if (area != null) {
                    final long done = workArea(heapEntry, areaEntry, area, amount, hintForce);

                    if (done > 0) {
                        totalAmount += done;
                        amount -= done;

                        if (amount < 1 && !hintForce) break;
                    }
                }
                areaEntry = nextAreaEntry;
            }
        }

        return totalAmount;
    }

    protected long workArea(HeapEntry heapEntry, AreaEntry areaEntry, AbstractArea area, long amount, boolean hintForce) {
        final AreaOptimizer optimizer = areaEntry.optimizer;
        if (optimizer == null) return -1;

        // The optimizer gets the remaining budget and the force flag, and its result is counted
        // against that budget.
        return optimizer.optimize(amount, hintForce);
    }

    /**
     * @param area
     * @param minFree
     * @param maxFree
     * @param limit
     * @return an implementant of the {@link AreaOptimizer} interface
     * @throws IOException
     */
    protected AreaOptimizer createAreaOptimizer(AbstractArea area, double minFree, double maxFree, long limit) throws IOException {
        // Builds the only optimizer kind that heapCreated registers, configured with free-space
        // factors and a per-cycle byte limit.
        final DefaultAreaOptimizer areaOptimizer = new DefaultAreaOptimizer(area);
        areaOptimizer.setMinFreeFactor(minFree);
        areaOptimizer.setMaxFreeFactor(maxFree);
        areaOptimizer.setMaxBytesPerCycle(limit);

        return areaOptimizer;
    }

    // properties

    public int getMinInterval() {
        return this.minInterval;
    }

    protected void setMinInterval(final int minInterval) {
        this.minInterval = minInterval;
    }

    public int getMaxInterval() {
        return this.maxInterval;
    }

    protected void setMaxInterval(final int maxInterval) {
        this.maxInterval = maxInterval;
    }

    public long getMaxBytesPerSecond() {
        return this.maxBytesPerSecond;
    }

    protected void setMaxBytesPerSecond(final long maxBytesPerSecond) {
        this.maxBytesPerSecond = maxBytesPerSecond;
        // Integer division: rates below 1000 bytes per second give 0 per millisecond, so elapsed
        // time then adds nothing to the budget.
        this.maxBytesPerMilli = maxBytesPerSecond / 1000;
    }

    public long getMaxBytesPerCall() {
        return maxBytesPerCall;
    }

    protected void setMaxBytesPerCall(long maxBytesPerCall) {
        this.maxBytesPerCall = maxBytesPerCall;
    }

    // inner classes

    protected class Worker implements Runnable {
        /**
         * Volatile so that a cancel from another thread is seen by the loop without a lock.
         */
        private volatile boolean cancel;

        /**
         * Called to cancel work.
         */
        protected void cancel() {
            this.cancel = true;

            // Wakes the worker from its wait so it sees the flag at once.
            synchronized (this) {
                this.notifyAll();
            }
        }

        public void run() {
            try {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("HeapOptimizer thread started: " + DefaultHeapOptimizer.this);

                // Cleared on start so the same Worker can run again in a new thread after an
                // earlier cancel; a cancelled thread that sees it cleared still leaves, as it is
                // no longer the optimizer's thread.
                this.cancel = false;

                // Either condition ends the loop: a cancel, or startStopWorkerThread having
                // replaced or cleared the thread field.
                while (!this.cancel && DefaultHeapOptimizer.this.thread == Thread.currentThread()) {
                    final int interval = DefaultHeapOptimizer.this.work();

                    try {
                        synchronized (this) {
                            // The wait ends after interval milliseconds or on notifyAll from
                            // optimize, emptyPageDetected or cancel; an interrupt just leads to
                            // the next loop check.
                            this.wait(interval);
                        }
                    } catch (InterruptedException ignore) {
                    }
                }
            } catch (Exception ex) {
                // Any exception from a pass ends this thread; startStopWorkerThread starts a new
                // one on its next call if heaps remain.
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            } finally {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("HeapOptimizer thread stopped: " + DefaultHeapOptimizer.this);
            }
        }
    }

    //

    protected class HeapEntry {
        /**
         * Weak, so the entry does not keep the heap reachable.
         */
        private final Reference heapRef;

        /*package*/ HeapEntry prev, next;
        /*package*/ AreaEntry firstAreaEntry, lastAreaEntry;

        public HeapEntry(Reference heapRef) {
            this.heapRef = heapRef;
        }

        /**
         * @return a heap instance or null
         */
        protected final AbstractHeap getHeap() {
            return (AbstractHeap) this.heapRef.get();
        }
    }

    //

    protected class AreaEntry {
        private final Reference heapRef, areaRef;

        /*package*/ AreaEntry prev, next;
        /**
         * Optimizer handed to workArea; if it is null, workArea returns -1.
         */
        protected AreaOptimizer optimizer;

        protected AreaEntry(Reference heapRef, Reference areaRef, AreaOptimizer optimizer) {
            this.heapRef = heapRef;
            this.areaRef = areaRef;
            this.optimizer = optimizer;
        }

        /**
         * @return a heap instance or null
         */
        protected final AbstractHeap getHeap() {
            return (AbstractHeap) this.heapRef.get();
        }

        /**
         * @return an area instance or null
         */
        protected final AbstractArea getArea() {
            return (AbstractArea) this.areaRef.get();
        }
    }
}
