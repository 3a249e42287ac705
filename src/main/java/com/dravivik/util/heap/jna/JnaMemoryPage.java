package com.dravivik.util.heap.jna;

import com.dravivik.util.heap.Area;
import com.dravivik.util.heap.ByteBufferPage;
import com.sun.jna.Memory;

import java.io.IOException;

/**
 * Page over native memory allocated by JNA. The page works on a ByteBuffer view of that memory,
 * so every Page operation is the one of ByteBufferPage; dispose() frees the memory.
 */
public class JnaMemoryPage extends ByteBufferPage {

	//native memory behind the buffer:
	protected final Memory memory;

	/**
	 * @param area
	 * @param memory
	 * @param copyBuf
	 */
	public JnaMemoryPage(Area area, Memory memory, byte [] copyBuf) {
		super(area, memory.getByteBuffer(0, memory.size()), copyBuf);
		this.memory = memory;
	}

	/**
	 * Called by SupportJnaMemory through reflection.
	 *
	 * @param area
	 * @param size
	 * @param copyBuf
	 * @return a new page of size bytes of native memory
	 */
	public static JnaMemoryPage createJnaMemoryPage(Area area, int size, byte [] copyBuf) {
		return new JnaMemoryPage(area, new Memory(size), copyBuf);
	}

	/**
	 * @throws IOException
	 */
	@Override
	protected void dispose() throws IOException {
		this.memory.close();
	}
}
