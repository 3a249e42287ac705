/*
 * Area contract: allocate places or resizes a block and returns a freed fragment, and release
 * frees one.
 */
package com.dravivik.util.heap;

import java.io.IOException;

public interface Area {

	String getName();

	long size();

	long limit();

	long free();

	Frag allocate(Block block, int len) throws IOException;

	Frag release(Block block);
}
