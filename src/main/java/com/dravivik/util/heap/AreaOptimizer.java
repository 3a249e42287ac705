package com.dravivik.util.heap;

/**
 * amount is a byte count, the unit of the long sizes areas report.
 */
public interface AreaOptimizer {

	//optimize amount of bytes using area util metrics...
	long optimize(long amount, boolean release);

}
