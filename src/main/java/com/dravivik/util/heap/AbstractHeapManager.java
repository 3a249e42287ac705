/*
 * Area release calls notifyEmptyPage once a freed fragment spans a whole page.
 */
package com.dravivik.util.heap;

public abstract class AbstractHeapManager implements HeapManager {

	/**
	 * @param page
	 */
	protected abstract void notifyEmptyPage(AbstractPage page);
}
