/*
 * Read-only getters for an area's name, enabling, size cap, page size and free factors.
 */
package com.dravivik.util.heap;

public interface AreaConfig {

	String getName();

	boolean isAreaEnabled();

	long getMaxAreaSize();

	int getNormalPageSize();

	double getMinFreeFactor();

	double getMaxFreeFactor();

	long getMaxBytesPerCycle();
}
