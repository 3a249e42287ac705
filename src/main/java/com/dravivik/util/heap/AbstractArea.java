package com.dravivik.util.heap;

import com.dravivik.util.lock.ReadWriteLock;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Pages form a doubly linked list from first to last. Blocks form a chain from oldest to newest in
 * placement order. PAGE_LOCK guards the page list, size and pages; BLOCK_LOCK guards the block
 * chain, free and blocks.
 */
public abstract class AbstractArea implements Area {

	protected final Object PAGE_LOCK = new Object();

	protected final Object BLOCK_LOCK = new Object();

	protected final AbstractHeapManager manager;

	protected final AbstractArea parent;

	protected String name;

	protected int pageSize;

	protected volatile long size;

	protected volatile long pages;

	protected AbstractPage first;

	protected AbstractPage last;

	protected volatile long free;

	protected volatile long blocks;

	protected AbstractBlock oldest;

	protected AbstractBlock newest;

	/**
	 * @param name
	 * @param manager
	 * @param parent
	 * @param pageSize
	 */
	public AbstractArea(String name, AbstractHeapManager manager, AbstractArea parent, int pageSize) {
		// pageSize must be at least 1 and manager non-null. parent may be null, and then there is
		// no area to move blocks to.
		if (pageSize < 1) throw new IllegalArgumentException("pageSize");
		if (manager == null) throw new IllegalArgumentException("manager is null");
		this.manager = manager;
		this.parent = parent ;
		this.name = name;
		this.pageSize = pageSize;
	}

	/**
	 * @return
	 */
	@Override
	public long size() {
		return size;
	}

	/**
	 * @return
	 */
	@Override
	public long free() {
		return free;
	}

	/**
	 * @param size
	 * @return
	 * @throws IOException
	 */
	protected abstract AbstractPage createPage(int size) throws IOException;

	/**
	 * @param page
	 * @return
	 * @throws IOException
	 */
	protected boolean removePage(AbstractPage page) throws IOException {
		//check if valid page:
		if (page.area != this) throw new IllegalArgumentException("Invalid page: " + page);
		int pSize;
		synchronized (PAGE_LOCK) {

			pSize = page.size;
			// A page removed earlier has null links and is no longer first, so a second removal
			// throws here instead of corrupting first/last.
			if (pSize < 1) throw new IllegalArgumentException("Invalid page: " + page);
			if (page.prev == null) {
				if (first != page) throw new IllegalArgumentException("Invalid page: " + page);
			} else {
				if (page.prev.next != page) throw new IllegalArgumentException("Invalid page: " + page);
			}
			if (page.next == null) {
				if (last != page) throw new IllegalArgumentException("Invalid page: " + page);
			} else {
				if (page.next.prev != page) throw new IllegalArgumentException("Invalid page: " + page);
			}

			//remove page:
			if (page.prev == null) {
				first = page.next;
			} else {
				page.prev.next = page.next;
			}
			if (page.next == null) {
				last = page.prev;
			} else {
				page.next.prev = page.prev;
			}
			page.prev = null;
			page.next = null;
			// The page's whole size also leaves free below, so only pages holding no blocks may be
			// removed; otherwise check() finds free below size minus block bytes.
			this.size -= pSize;
			pages--;
		}
		// When both locks are held, PAGE_LOCK is taken first (removeEmptyPages holds it around
		// this call). Keep that order.
		synchronized (BLOCK_LOCK) {
			this.free -= pSize;
		}
		//discard page resources:
		discardPage(page);
		return true;
	}

	/**
	 * @param page
	 * @throws IOException
	 */
	protected abstract void discardPage(AbstractPage page) throws IOException;

	/**
	 * @param amount
	 * @param force
	 * @return
	 * @throws IOException
	 */
	protected long removeEmptyPages(long amount, boolean force) throws IOException {
		long doneSize = 0;
		synchronized (PAGE_LOCK) {
			// Walks from last to first; prev is read before removePage clears the links. A page is
			// empty when its only fragment spans [0, size). Stops once amount bytes are gone
			// unless force. Example: pages of 4096, amount 5000 gives two pages removed and 8192
			// returned.
			for (AbstractPage page = this.last, prev; page != null; page = prev) {
				prev = page.prev;
				Frag frag = page.first;
				if (frag != null && frag.off == 0) {
					int pSize = page.size;
					if (frag.end == pSize && page.last == frag) {
						//remove page:
						removePage(page);
						doneSize += pSize;
						amount -= pSize;
						if (amount > 0 || force) {
							continue;
						} else {
							break;
						}
					}
				}
			}
		}
		return doneSize;
	}

	/**
	 * @param amount
	 * @param force
	 * @return
	 * @throws IOException
	 */
	protected long evacuateOldBlocks(long amount, boolean force) throws IOException {
		// -1 means no parent exists to receive blocks.
		if (parent == null) return -1;
		//TODO swap to lower area(s) if existing...
		long doneSize = 0;
		ReadWriteLock lock = null;
		// Moves the oldest block whose write lock is free, skipping locked ones, until amount
		// bytes have moved; with force it goes on until no lockable block is left.
		for (; amount > 0 || force;) {
			//locate oldest block to release:
			AbstractBlock old;
			synchronized (BLOCK_LOCK) {
				old = oldest;
				for (; old != null; old = old.next) {
					lock = old.getLock();
					if (lock.tryLockWrite()) break;
				}
			}
			if (old == null) break;
			try {
				int oldSize = old.size;
				//allocate block in parent area, enabling fragmentation if any:
				this.parent.allocate(old, oldSize);
				doneSize += oldSize;
				amount -= oldSize;
			} finally {
				// Reached only with old's write lock held; a scan that finds nothing acquires no
				// lock, hence the break before try.
				lock.unlockWrite();
			}
		}
		return doneSize;
	}

	/**
	 * @param amount
	 * @return
	 * @throws IOException
	 */
	protected long prepareNewPages(long amount) throws IOException {
		// Appends whole pages until amount is covered, so the result can exceed amount (5000 with
		// 4096-byte pages gives 8192). A null page stops early with less.
		long doneSize = 0;
		for (; amount > 0;) {
			//allocate and prepare new pages to fit amount bytes:
			//TODO if dual-page management is selected, optimize either for paging or for memory, so this component might not be necessary ;)...
			AbstractPage page = this.createPage(this.pageSize);
			if (page == null) break;
			int pSize = page.size;
			synchronized (PAGE_LOCK) {
				//add page to management:
				if (this.last == null) {
					this.first = page;
					this.last = page;
				} else {
					page.prev = this.last;
					this.last.next = page;
					this.last = page;
				}
				this.size += pSize;
				this.pages++;
			}
			synchronized (BLOCK_LOCK) {
				this.free += pSize;
				doneSize += pSize;
				amount -= pSize;
			}
		}
		return doneSize;
	}

	/**
	 * @param len
	 * @return
	 * @throws IOException
	 */
	@Override
	public Frag allocate(Block block, int len) throws IOException {
		// A block never spans pages, so len above pageSize is rejected.
		if (len > this.pageSize) throw new IOException("Invalid block size: " + len + " > " + this.pageSize);
		AbstractBlock abstractBlock = (AbstractBlock) block;
		int off;
		AbstractPage page = abstractBlock.page;
		//check if already allocated block that needs to be resized:
		if (page != null) {
			// Resizing within this area: a shrink frees the tail in place (oldLen 100, len 60
			// frees 40 bytes at ofs+60), and the same size returns null. Growth falls through to a
			// fresh placement, which copies the content over.
			if (page.area == this) {
				int oldLen = abstractBlock.size;
				if (len != oldLen) {
					if (len < oldLen) {
						int shrink = oldLen - len;
						//free diff:
						Frag frag = page.free(abstractBlock.ofs + len, shrink);
						//update block's size:
						abstractBlock.size = len;
						synchronized (BLOCK_LOCK) {
							this.free += shrink;
						}
						return frag;
					} else {
						////TODO try to enlarge block or just move to another page depending on remaining free space on current page...
					}
				} else {
					//same block size -> skip..
					return null;
				}
			}
		}
		//retried from the page scan after waiting for other swap operations:
		for (;;) {
			//first, try to locate enough free space on any existing page,
			//necessary also before garbage collect in case of failover...:
			off = -1;
			synchronized (PAGE_LOCK) {
				//TODO use thread-related hints to reduce competition (in case of many threads)...
				//start from bottom, as bottom-pages are more likely to become empty sooner...
				for (page = this.last; page != null; page = page.prev) {
					// Runs under PAGE_LOCK so the list cannot change during the scan.
					off = page.alloc(len);
					if (off >= 0) {
						//allocated at offset off of page.
						break;
					} else {
						//no space available at current page...
					}
				}
			}
			if (off >= 0) {
				//page found and block at page located at off:
				return this.alloc(abstractBlock, page, off, len);
			} else {
				//further, try to allocate another page:
				page = this.createPage(this.pageSize);
				// The page is created outside PAGE_LOCK. Its first slot is then claimed under
				// PAGE_LOCK, so no other allocator can take the new space first.
				if (page != null) {
					int pSize = page.size;
					synchronized (PAGE_LOCK) {
						//add page to management:
						if (this.last == null) {
							this.first = page;
							this.last = page;
						} else {
							page.prev = this.last;
							this.last.next = page;
							this.last = page;
						}
						this.size += pSize;
						this.pages++;
						//new page has available free space of pageSize:
						off = page.alloc(len);
					}
					synchronized (BLOCK_LOCK) {
						this.free += pSize;
					}
					if (off >= 0) {
						//page found and block at page located at off:
						return this.alloc(abstractBlock, page, off, len);
					} else {
						//new page still cannot allocate len...
					}
				} else {
					//cannot create new page than...
				}
			}

			//try to make enough free space by swapping Block to parent area:

			if (parent == null || this.limit() < this.pageSize) {
				// Without a parent, or when this area can never hold a page, failing both steps above
				// is final.
				throw new IOException("No space available for block: len=" + len);
			}

			//TODO check free ratio... if too low..., sleeps for a while to allow GC/flushing task to free ratio...:

			//TODO consider migration of allocated block to parent area if space will be saved...
			ReadWriteLock lock = null;
			AbstractBlock old = null;
			// Moves oldest lockable blocks to the parent until the hole one leaves here can hold len,
			// then places the block in that hole.
			outter:for (;;) {
				synchronized (BLOCK_LOCK) {
					//locate block to release:
					old = this.oldest;
					for (; old != null; old = old.next) {
						lock = old.getLock();
						if (lock.tryLockWrite()) break;
					}
				}
				if (old == null) {
					//other swap-oriented activity moves or holds every block, so wait for it below:
					break outter;
				}
				// page was read before the move, because moving the block re-points old.page to the
				// parent.
				try {
					//swap to lower/parent area(s) if existing...:
					page = old.page;
					//allocate block in parent area, enabling fragmentation if any:
					Frag frag = this.parent.allocate(old, old.size);
					// frag is the merged hole left on old's page here; if it is too small, the next
					// oldest block is tried.
					if (frag == null || frag.size() < len) {
						//try another block:
						continue outter;
					} else {
						//optimize next try of page usage as its hole size will match requested block...:
						off = page.alloc(len);
						if (off < 0) {
							//try last time...:
							continue outter;
						} else {
							//page found and block at page located at off:
							return this.alloc(abstractBlock, page, off, len);
						}
					}
				} finally {
					// Runs on continue as well, so every tried block is unlocked.
					lock.unlockWrite();
				}
			}
			// A short sleep, not a spin: the space is free or about to be once that activity ends.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for space: len=" + len);
			}
		}
	}

	/**
	 * @param block
	 * @param page
	 * @param off
	 * @param len
	 */
	protected Frag alloc(AbstractBlock block, AbstractPage page, int off, int len) throws IOException {
		//move block contents from its previous page, if any:
		Frag frag = null;
		// Copies min(oldSize, len) bytes from the previous place, so growth keeps all old bytes
		// and a shrink truncates them. The old place is then released and the block is appended as
		// newest. Returns the freed fragment, or null for a block not placed before.
		AbstractPage oldPage = block.page;
		if (oldPage != null) {
			int oldSize = block.size;
			if (oldSize > 0) {
				//copy:
				//TODO efficient lock for this block...?
				page.put(off, oldPage, block.ofs, Math.min(oldSize, len));
				frag = oldPage.area.release(block);
			}
		}
		//copy meta-data:
		block.page = page;
		block.ofs = off;
		block.size = len;
		// The block goes to the newest end, so it has no successor.
		block.next = null;
		synchronized (BLOCK_LOCK) {
			//chain:
			if (newest == null) {
				block.prev = null;
				newest = block;
				oldest = block;
			} else {
				block.prev = newest;
				newest.next = block;
				newest = block;
			}
			// Pairs with free += len in release. check() requires free to equal page bytes minus
			// block bytes.
			this.free -= len;
			this.blocks++;
		}
		return frag;
	}

	/**
	 * @param blk
	 */
	@Override
	public Frag release(Block blk) {
		//TODO if block already uses last fragment so close what is not used via frag.resize(offset+size)...
		AbstractBlock block = (AbstractBlock) blk;
		// A block with no page fails here with NullPointerException.
		AbstractPage page = block.page;
		//TODO locks should be already aquired
		//TODO make page be released (under PAGE_LOCK) so its contents are copied into lower area under block lock...?
		//check page:
		if (page.area != this) throw new IllegalArgumentException("Invalid block: " + block);
		//detach page from block:
		block.page = null;
		//TODO release block resources...
		// release page resources:
		int off = block.ofs;
		int len = block.size;
		Frag frag = page.free(off, len);
		synchronized (BLOCK_LOCK) {
			//unchain:
			if (block.prev == null) {
				this.oldest = block.next;
			} else {
				block.prev.next = block.next;
			}
			if (block.next == null) {
				this.newest = block.prev;
			} else {
				block.next.prev = block.prev;
			}
			//TODO update free pending:
			this.free += len;
			this.blocks--;
		}
		// A hole of at least pageSize bytes covers the whole page.
		if (frag.size() >= this.pageSize) {
			//empty page. ask manager to possibly release old page(s)...:
			this.manager.notifyEmptyPage(page);
		}
		return frag;
	}

	/**
	 * @throws IOException
	 */
	protected void check() throws IOException {
		//pages:
		long areaSize = 0;
		// Verifies the links both ways and the totals: size must equal the sum of page sizes.
		// Parents are checked afterwards.
		synchronized (PAGE_LOCK) {
			AbstractPage prev = null;
			for (AbstractPage page = first; page != null; page = page.next) {
				areaSize += page.size();
				if (page.prev != prev) throw new IOException("Invalid prev page: page=" + page + ", prev=" + page.prev + " != " + prev);
				page.check();
				prev = page;
			}
			if (last != prev) throw new IOException("Invalid last page: " + last + " != " + prev);
			if (this.size != areaSize) throw new IOException("Invalid area size: " + this.size + " != " + areaSize);
		}
		//blocks:
		long blockSize = 0;
		synchronized (BLOCK_LOCK) {
			AbstractBlock prev = null;
			for (AbstractBlock block = oldest; block != null; block = block.next) {
				blockSize += block.size();
				if (block.prev != prev) throw new IOException("Invalid prev block: block=" + block + ", prev=" + block.prev + " != " + prev);
				prev = block;
			}
			if (newest != prev) throw new IOException("Invalid newest block: " + newest + " != " + prev);
			// Example: pages of 4096 and 4096 holding blocks of 1000 and 500 require free to be
			// 7692.
			long expectedFree = areaSize - blockSize;
			if (this.free != expectedFree) throw new IOException("Invalid free space: " + this.free + " != " + expectedFree);
		}
		//check parent:
		if (parent != null) {
			parent.check();
		}
	}

	/**
	 * @param sb
	 */
	protected void dump(StringBuffer sb, boolean dumpPages, boolean dumpBlocks) {
		// Parent areas are appended after this one.
		sb.append("Area: " + this).append('\n');
		if (dumpPages) {
			synchronized (PAGE_LOCK) {
				for (AbstractPage page = first; page != null; page = page.next) {
					sb.append(" - Page: " + page).append('\n');
					page.dump(sb);
				}
			}
		}
		if (dumpBlocks) {
			synchronized (BLOCK_LOCK) {
				for (AbstractBlock block = oldest; block != null; block = block.next) {
					sb.append(" - Block: ofs=" + block.ofs + ", len=" + block.size + ", page=" + block.page + ", block=" + block).append('\n');
				}
			}
		}
		if (parent != null) {
			parent.dump(sb, dumpPages, dumpBlocks);
		}
	}

	/**
	 * @return
	 */
	@Override
	public String toString() {
		return super.toString() + "[name=" + this.name + ", free=" + this.free() + ", size=" + this.size() + ", limit=" + this.limit() + "]";
	}

	protected int getPageSize() {
		return pageSize;
	}

	protected void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	protected long getPageCount() {
		return pages;
	}

	protected long getBlockCount() {
		return blocks;
	}

	protected final AbstractArea getParent() {
		return this.parent;
	}

	@Override
	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * @param summary
	 * @return
	 */
	protected HeapSummary getHeapSummary(HeapSummary summary) {
		// A null summary gets a new instance. The page pair and the block pair are read under
		// separate locks, so they may reflect different moments.
		summary = summary == null ? new HeapSummary() : summary;
		summary.limit = this.limit();
        synchronized (PAGE_LOCK) {
        	summary.size = this.size;
        	summary.pages = this.pages;
		}
        synchronized (BLOCK_LOCK) {
        	summary.free = this.free;
        	summary.blocks = this.blocks;
		}
		return summary;
	}
}
