package com.dravivik.util.heap;

import com.dravivik.util.lock.LockFactory;
import com.dravivik.util.lock.ReadWriteLock;

import java.io.IOException;

/**
 * Expands the Heap abstract implementation(simple thread-safety)
 */
public abstract class AbstractHeap implements Heap {

    private String name;

	//area used for block allocation:
	protected final AbstractArea area;

	//provider of locks:
	//TODO inject pool specific for heap...?
	protected final LockFactory lockFactory;

	//fairness of created block locks:
	protected final boolean fair;

	/**
	 * @param area
	 * @param fair
	 */
	public AbstractHeap(String name, AbstractArea area, LockFactory lockFactory, boolean fair) {
		// area and lockFactory are required; name may be null.
		if (area == null || lockFactory == null) throw new IllegalArgumentException();
		this.name = name;
		this.area = area;
		this.lockFactory = lockFactory;
		this.fair = fair;
	}

	/**
	 * @return
	 */
	@Override
	public String toString() {
		return super.toString() + "[name=" + this.name + ", area=" + this.area + "]";
	}

	/**
	 * @param size
	 * @return
	 * @throws IOException
	 */
	@Override
	public Block allocate(int size) throws IOException {
		// Rejected before a lock is created, so a bad size costs nothing.
		if (size < 1) throw new IOException("Invalid block size: " + size);
		//TODO pool locks to reduce GC load in case of frequent allocations...
		//TODO if fair -> create ReentrantReadWriteLock directly...
		ReadWriteLock lock = lockFactory.createReadWriteLock(fair);
		// Every block gets its own lock with the heap's fairness; areas try its write lock before
		// moving the block.
		AbstractBlock block = new DefaultBlock(size, lock);
		// A size above the area's page size fails here, and the block is not returned.
		area.allocate(block, size);
		return block;
	}

    /**
     *
     * @return name of the Heap
     */
    @Override
    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }
}
