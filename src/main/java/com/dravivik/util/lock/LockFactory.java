package com.dravivik.util.lock;

/**
 * Creates the locks a heap hands to its blocks.
 */
public class LockFactory {

	/**
	 * @param fair
	 * @return a new, unlocked ReadWriteLock
	 */
	public ReadWriteLock createReadWriteLock(boolean fair) {
		return new ReadWriteLock(fair);
	}
}
