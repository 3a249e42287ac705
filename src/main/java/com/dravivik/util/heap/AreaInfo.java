/*
 * Read-only view of an area's name, sizes, page and block counts, and summary.
 */
package com.dravivik.util.heap;

public interface AreaInfo {

	String getName();

	long size();

	long limit();

	long free();

	int getPageSize();

	long getPageCount();

	long getBlockCount();

	HeapSummary getHeapSummary(HeapSummary summary);
}
