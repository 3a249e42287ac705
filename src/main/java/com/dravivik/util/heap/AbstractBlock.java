package com.dravivik.util.heap;

import com.dravivik.util.lock.ReadWriteLock;

/**
 * Node in its area's block chain; prev and next change under that area's BLOCK_LOCK. page is null
 * while the block is not placed.
 */
public abstract class AbstractBlock implements Block {

	//prev neighbours block:
	protected AbstractBlock prev;

	//next neighbours block:
	protected AbstractBlock next;

	//owner page:
	protected AbstractPage page;

	//offset within page:
	protected int ofs;

	//total size of block:
	protected int size;

	/**
	 * @param size
	 */
	public AbstractBlock(int size) {
		this.size = size;
	}

	/**
	 * @see com.dravivik.util.heap.Block#size()
	 */
	@Override
	public int size() {
		return this.size;
	}

	/**
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		// Closing on finalization covers blocks dropped without close().
		this.close();
	}

	/**
	 * @return
	 */
	@Override
	public String toString() {
		return super.toString() + "[size=" + this.size + "]";
	}

	/**
	 *
	 * @return ReadWriteLock for specific block
	 */
	public abstract ReadWriteLock getLock();
}
