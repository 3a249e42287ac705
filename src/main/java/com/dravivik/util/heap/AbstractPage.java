package com.dravivik.util.heap;

import java.io.IOException;

/**
 * Handles:
 * - management of fragments...
 * - compaction of fragments upon free if possible...
 * - TODO use segment-mark-based table to reduce search within page...?
 */
public abstract class AbstractPage implements Page {

	/**
	 * Free space is a list of Frags sorted by offset that never touch. All list changes are
	 * synchronized on the page.
	 */
	protected final Area area;

	//previous page (FIFO):
	protected AbstractPage prev;

	//next page (FIFO):
	protected AbstractPage next;

	//size of page:
	protected int size;

	//first fragment (ofs-ordered):
	protected Frag first;

	//last fragment (ofs-ordered):
	protected Frag last;

	/**
	 * @param size
	 */
	public AbstractPage(Area area, int size) {
		// A new page starts with one fragment spanning [0, size).
		this.area = area;
		this.size = size;
		//newly created page has just one fragment, spanning the whole page free space:
		this.first = new Frag(0, size);
		this.last = this.first;
	}

	/**
	 * @see com.dravivik.util.heap.Page#getArea()
	 */
	@Override
	public final Area getArea() {
		return this.area;
	}

	protected int getSize() {
		return size;
	}

	protected void setSize(int size) {
		this.size = size;
	}

	/**
	 * @return
	 */
	@Override
	public int size() {
		return this.size;
	}

	/**
	 * @param size
	 * @return
	 */
	@Override
	public synchronized int alloc(int size) {
		//suppose that Page with free space will contain just one Frag...
		for (Frag frag = this.last; frag != null; frag = frag.prev) {
			// Searches from the highest fragment down; -1 when no fragment holds size bytes.
			int off = frag.alloc(size);
			if (off >= 0) {
				// A fragment used up completely is unlinked, so no zero-length fragment stays
				// listed.
				if (frag.size() < 1) {
					//release this emptied frag:
					if (frag.prev == null) {
						this.first = frag.next;
					} else {
						frag.prev.next = frag.next;
					}
					if (frag.next == null) {
						this.last = frag.prev;
					} else {
						frag.next.prev = frag.prev;
					}
				}
				return off;
			}
		}
		//not enough space left at this page for block of size bytes...:
		return -1;
	}

	/**
	 * @param off
	 * @param len
	 * @return
	 */
	@Override
	public synchronized Frag free(int off, int len) {
		//try to avoid unnecessary fragments:
		//once formed fragment..the smaller the fragment,
		//the more chance to be released as page would become empty..

		int end = off + len;
		// Walks in offset order. Example: with [0,10) and [30,40), free(10, 20) ends at 30, meets
		// both and merges them into [0,40).
		for (Frag frag = this.first; frag != null; frag = frag.next) {
			int fragOff = frag.off;
			// The freed range lies wholly before this fragment without touching it, so it gets a
			// fragment of its own.
			if (fragOff > end) {
				//create new frag before this one, then link:
				Frag newFrag = new Frag(off, end);
				newFrag.prev = frag.prev;
				newFrag.next = frag;
				if (newFrag.prev == null) {
					this.first = newFrag;
				} else {
					newFrag.prev.next = newFrag;
				}
				frag.prev = newFrag;
				return newFrag;
			} else if (fragOff == end) {
				//fit to upper frag:
				frag.off = off;
				return frag;
			} else if (frag.end == off) {
				//fit to lower frag, then expand to upper frag if necessary (released exactly):
				Frag newFrag = frag.next;
				if (newFrag != null && newFrag.off == end) {
					//exact match with upper frag, merge:
					frag.end = newFrag.end;
					frag.next = newFrag.next;
					if (frag.next == null) {
						this.last = frag;
					} else {
						frag.next.prev = frag;
					}
				} else {
					//fit exactly to lower frag:
					frag.end = end;
				}
				return frag;
			}
		}
		//entirely new Frag needed:
		Frag newFrag = new Frag(off, end);
		// Every existing fragment lies below off, so the new one is appended.
		if (this.last == null) {
			this.first = newFrag;
			this.last = newFrag;
		} else {
			//append to last (as last frag off is lower):
			newFrag.prev = this.last;
			this.last.next = newFrag;
			this.last = newFrag;
		}
		return newFrag;
	}

	/**
	 * @throws IOException
	 */
	@Override
	public synchronized void check() throws IOException {
		Frag prev = null;
		int prevEnd = -1;
		for (Frag frag = this.first; frag != null; frag = frag.next) {
			// Offsets must rise with gaps. A fragment starting exactly at the previous end should
			// have been merged. prevEnd starts at -1, so a first fragment at 0 passes.
			if (frag.off < prevEnd) throw new IOException("Invalid fragment offset: " + frag.off + " < " + prevEnd);
			if (frag.off == prevEnd) throw new IOException("Unnecessary fragment: " + frag.off + " == " + prevEnd);
			prev = frag;
			prevEnd = frag.end;
		}
		if (this.last != prev) throw new IOException("Invalid last fragment: " + this.last + " != " + prev);
	}

	/**
	 * @param sb
	 */
	@Override
	public synchronized void dump(StringBuffer sb) {
		for (Frag frag = this.first; frag != null; frag = frag.next) {
			sb.append("   - Fragment: ofs=" + frag.off + ", len=" + frag.size() + ", end=" + frag.end).append('\n');
		}
	}

	/**
	 * @return
	 */
	@Override
	public String toString() {
		return super.toString() + "[size=" + this.size + "]";
	}

	/**
	 * @throws IOException
	 */
	protected abstract void dispose() throws IOException;
}
