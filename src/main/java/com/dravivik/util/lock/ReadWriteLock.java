package com.dravivik.util.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write lock of a single block: reads and writes take the read lock, resize, close and moves
 * between areas take the write lock. Both locks are reentrant and must be released by the thread
 * that took them.
 */
public class ReadWriteLock {

	//wrapped lock:
	private final ReentrantReadWriteLock lock;

	/**
	 * @param fair
	 */
	public ReadWriteLock(boolean fair) {
		this.lock = new ReentrantReadWriteLock(fair);
	}

	public void lockRead() {
		this.lock.readLock().lock();
	}

	public void unlockRead() {
		this.lock.readLock().unlock();
	}

	public void lockWrite() {
		this.lock.writeLock().lock();
	}

	public void unlockWrite() {
		this.lock.writeLock().unlock();
	}

	/**
	 * @return true if the write lock was free (or already held by this thread) and is now held
	 */
	public boolean tryLockWrite() {
		return this.lock.writeLock().tryLock();
	}
}
