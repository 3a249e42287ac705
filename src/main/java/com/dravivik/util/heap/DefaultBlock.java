/*
 * Reads and writes a block's bytes by turning block-relative offsets into page offsets (this.ofs +
 * off) and delegating to the page. Bounds are checked against size while the block's read lock is
 * held. Close and resize take the write lock because they change where the block lives: close
 * releases the block to its area and clears page, while resize asks the area to allocate the block
 * again at the new size. Data transfers take only the read lock.
 */
package com.dravivik.util.heap;

import com.dravivik.util.lock.ReadWriteLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Default implementation of the abstract <code>AbstractBlock</code> class.
 * The only extension is the <code>lock</code> property, which is initialized
 * by the constructor and used by the abstract <code>getLock()</code> method.
 * <br><br>
 * <b>WARNING:</b> This class must be thread safe.
 */
public class DefaultBlock extends AbstractBlock {
  
  /**
   * The <code>ReadWriteLock</code> object which is returned by the <code>getLock()</code> method.
   */
  protected final ReadWriteLock lock;

  /**
   * Creates a new <code>DefaultBlock</code>.
   * 
   * @param size the block size
   * @param lock the block's lock
   */
  protected DefaultBlock(int size, ReadWriteLock lock) {
    super(size);
    this.lock = lock;
  }
  
  @Override
  public ReadWriteLock getLock() {
    return lock;
  }

  @Override
  public void close() {
    lock.lockWrite();
    try {
      // Release is skipped once page is null, so a second close only clears page again.
      if (page != null)
        page.area.release(this);
    }
    finally {
      // Page is cleared in finally, so it becomes null even when release throws.
      page = null;
      lock.unlockWrite();
    }
  }

  @Override
  public void resize(int newSize) throws IOException {
    // Sizes below 1 are rejected before any lock is taken.
    if (newSize < 1)
      throw new IOException("Invalid block size: " + newSize);
    lock.lockWrite();
    try {
      if (newSize == size)
        return; // no resize required
      page.area.allocate(this, newSize);
    }
    finally {
      lock.unlockWrite();
    }
  }

  @Override
  public void read(int off, byte[] dst, int ofs, int len) throws IOException {
    // A zero or negative length returns without locking or touching the page.
    if (len < 1)
      return;
    if (off < 0)
      throw new ArrayIndexOutOfBoundsException(off);
    lock.lockRead();
    try {
      // The end offset is checked under the lock because size can change through resize. Example:
      // off 10 and len 8 on a 16-byte block give 18 > 16, so the call throws.
      if (off + len > size)
        throw new ArrayIndexOutOfBoundsException(off + len);
      // this.ofs is the block's start within its page. The parameter ofs is the offset into dst.
      page.read(this.ofs + off, dst, ofs, len);
    }
    finally {
      lock.unlockRead();
    }
  }

  @Override
  public void write(int off, byte[] src, int ofs, int len) throws IOException {
    if (len < 1)
      return;
    if (off < 0)
      throw new ArrayIndexOutOfBoundsException(off);
    // Writes also take the read lock. Only close and resize hold the write lock.
    lock.lockRead();
    try {
      if (off + len > size)
        throw new ArrayIndexOutOfBoundsException(off + len);
      page.write(this.ofs + off, src, ofs, len);
    }
    finally {
      lock.unlockRead();
    }
  }

  @Override
  public void read(int off, ByteBuffer dst) throws IOException {
    // The length comes from the buffer's remaining bytes, so an empty buffer returns at once.
    int len = dst.remaining();
    if (len < 1)
      return;
    if (off < 0)
      throw new ArrayIndexOutOfBoundsException(off);
    lock.lockRead();
    try {
      if (off + len > size)
        throw new ArrayIndexOutOfBoundsException(off + len);
      page.read(this.ofs + off, dst);
    }
    finally {
      lock.unlockRead();
    }
  }

  @Override
  public void write(int off, ByteBuffer src) throws IOException {
    int len = src.remaining();
    if (len < 1)
      return;
    if (off < 0)
      throw new ArrayIndexOutOfBoundsException(off);
    lock.lockRead();
    try {
      if (off + len > size)
        throw new ArrayIndexOutOfBoundsException(off + len);
      page.write(this.ofs + off, src);
    }
    finally {
      lock.unlockRead();
    }
  }

  @Override
  public void read(int off, OutputStream dst, int len) throws IOException {
    if (len < 1)
      return;
    if (off < 0)
      throw new ArrayIndexOutOfBoundsException(off);
    lock.lockRead();
    try {
      if (off + len > size)
        throw new ArrayIndexOutOfBoundsException(off + len);
      page.read(this.ofs + off, dst, len);
    }
    finally {
      lock.unlockRead();
    }
  }

  @Override
  public int write(int off, InputStream src, int len) throws IOException {
    // Returns 0 for a length below 1. Otherwise it returns whatever count the page reports.
    if (len < 1)
      return 0;
    if (off < 0)
      throw new ArrayIndexOutOfBoundsException(off);
    lock.lockRead();
    try {
      if (off + len > size)
        throw new ArrayIndexOutOfBoundsException(off + len);
      return page.write(this.ofs + off, src, len);
    }
    finally {
      lock.unlockRead();
    }
  }

}
