package com.dravivik.util.heap;

import com.dravivik.util.lock.LockFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Default implementation of a {@link HeapManager}.
 *
 */
public class DefaultHeapManager extends AbstractHeapManager
{
  //-------- Inner classes --------
  
  
  protected class FireChangeEventLater implements Runnable
  {
    public void run()
    {
      // This runs on the EDT through SwingUtilities.invokeLater.
      fireChangeEvent();
    }
  }
  
  
  
  //-------- Members --------
  
  
  /** 
   * The optional {@link HeapOptimizer} associated with this {@link HeapManager}.
   */
  protected final HeapOptimizer heapOptimizer;
  
  
  /**
   * The {@link LockFactory} used by this {@link HeapManager}.
   */
  protected final LockFactory lockFactory;
  
  
  /**
   * A flag indicating if fair locking support should be enabled or not.
   */
  protected final boolean useFairLockingSupport;
  
  
  /**
   * A flag indicating if JNA-based memory access should be used or not.
   */
  protected final boolean useJnaMemory;
  
  
  /**
   * A flag indicating if Unsafe-based direct memory access should be used or not.
   */
  protected final boolean useUnsafeDirectMemory;
  
  
  private final List heapInfoList;
  private final EventListenerList changeListeners;
  private final FireChangeEventLater fireChangeEventLater = new FireChangeEventLater();
  
  
  //-------- Methods --------
  
  
  /**
   * Creates a new {@link DefaultHeapManager} with the given parameters.
   * 
   * @param heapOptimizer the optional {@link HeapOptimizer} to use, may be null
   * @param lockFactory the {@link LockFactory} to use for creating locks
   * @param useFairLockingSupport has to be true, if the locks to create should support fair locking
   * @param useJnaMemory passed on to the created memory areas, enables JNA-based memory access
   * @param useUnsafeDirectMemory passed on to the created memory areas, enables Unsafe-based direct memory access
   */
  public DefaultHeapManager(
    HeapOptimizer heapOptimizer,
    LockFactory lockFactory,
    boolean useFairLockingSupport,
    boolean useJnaMemory,
    boolean useUnsafeDirectMemory)
  {
    this.heapOptimizer = heapOptimizer;
    this.lockFactory = lockFactory;
    this.useFairLockingSupport = useFairLockingSupport;
    this.useJnaMemory = useJnaMemory;
    this.useUnsafeDirectMemory = useUnsafeDirectMemory;
    heapInfoList = new ArrayList();
    changeListeners = new EventListenerList();
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#createHeap(com.dravivik.util.heap.HeapConfig)
   */
  public ManagedHeap createHeap(HeapConfig config) throws IOException 
  {
    if(config == null)
    {
      throw new IOException("Invalid heap config: " + config);
    }
    
    //get heap name
    String heapName = config.getName();
    if(heapName != null)
    {
      heapName = heapName.trim();
    }
    // A null or blank name falls back to "Heap", which also forms part of the swap file names.
    if((heapName == null) || (heapName.length() < 1))
    {
      heapName = "Heap";
    }
    
    //get areas
    AreaConfig javaHeapAreaConfig = config.getJavaHeapAreaConfig();
    long maxJavaHeapSize = 0;
    if((javaHeapAreaConfig != null) && (javaHeapAreaConfig.isAreaEnabled())) //the area is disabled, if null is returned
    {
      maxJavaHeapSize = javaHeapAreaConfig.getMaxAreaSize();
    }
    AreaConfig directHeapAreaConfig = config.getDirectHeapAreaConfig();
    long maxDirectHeapSize = 0;
    if((directHeapAreaConfig != null) && (directHeapAreaConfig.isAreaEnabled())) //the area is disabled, if null is returned
    {
      maxDirectHeapSize = directHeapAreaConfig.getMaxAreaSize();
    }
    AreaConfig swapFileAreaConfig = config.getSwapFileAreaConfig();
    long maxSwapFileSize = 0;
    if((swapFileAreaConfig != null) && (swapFileAreaConfig.isAreaEnabled())) //the area is disabled, if null is returned
    {
      maxSwapFileSize = swapFileAreaConfig.getMaxAreaSize();
      if(maxSwapFileSize < 1)
      {
        // An enabled swap file area with no positive maximum is treated as unbounded rather than
        // disabled.
        maxSwapFileSize = Long.MAX_VALUE;
      }
    }
    
    //get default page size
    int defaultPageSize = config.getDefaultPageSize();
    // An invalid default page size is rejected even when every area sets its own page size.
    if(defaultPageSize < 1)
    {
      throw new IOException("Invalid default page size: " + defaultPageSize);
    }

    //create chain of Areas
    //(the SwapFileArea is created first and becomes the parent of the memory areas created after it)
    AbstractArea area = null;
    List areaOptimizerList = new LinkedList();
    byte[] copyBuf = null;
    
    //create SwapFileArea
    if(maxSwapFileSize > 0)
    {
      String areaName = swapFileAreaConfig.getName();
      if((areaName == null) || (areaName.length() < 1))
      {
        areaName = "SwapFileArea";
      }
      // The heap name is trimmed but the area name is not. For example, with defaults this gives
      // files named "Heap-SwapFileArea-" plus a generated part plus ".tmp".
      String filePrefix = heapName + "-" + areaName + "-";
      String fileSuffix = ".tmp";
      int normalPageSize = swapFileAreaConfig.getNormalPageSize();
      if(normalPageSize < 1)
      {
        normalPageSize = defaultPageSize;
      }
      // The copy buffer is replaced only when a later area needs a larger page. Areas created
      // earlier keep the smaller array they were given. Each area's buffer is at least its own
      // page size.
      if((copyBuf == null) || (copyBuf.length < normalPageSize))
      {
        copyBuf = new byte[normalPageSize];
      }

      // The swap file area is built first and gets a null parent; every memory area built after it
      // takes the current head as its parent. The last area created becomes the head handed to the
      // heap, and the swap file area stays at the tail.
      SwapFileArea swapFileArea = 
        new SwapFileArea(
          areaName,
          this, 
          area, 
          normalPageSize, 
          maxSwapFileSize,
          filePrefix, 
          fileSuffix, 
          copyBuf);//reuse the shared copy buffer
      area = swapFileArea;

      AreaOptimizer areaOptimizer = createAreaOptimizer(swapFileArea, swapFileAreaConfig);
      if(areaOptimizer != null)
      {
        // Prepending keeps the optimizer array in chain order, from the head area down to the swap
        // file area, because each new area becomes the new head.
        areaOptimizerList.add(0, areaOptimizer);
      }
    }
    
    //create MixedHeapArea, DirectHeapArea and JavaHeapArea as configured
    boolean javaHeapPreferred = config.isJavaHeapPreferred();
    
    if(maxDirectHeapSize > 0)
    {
      // A single mixed area is used only when both sizes are positive and the Java heap is not
      // preferred. When it is preferred, a direct area is created first and a separate Java heap
      // area is then chained on top of it as the head.
      if((maxJavaHeapSize > 0) && (!javaHeapPreferred))
      {
        //create MixedHeapArea
        String areaName = javaHeapAreaConfig.getName();
        if((areaName == null) || (areaName.length() < 1))
        {
          areaName = "MixedHeapArea";
        }
        int normalPageSize = javaHeapAreaConfig.getNormalPageSize();
        if(normalPageSize < 1)
        {
          // The mixed area takes the Java heap page size first, then the direct heap page size,
          // then the heap default.
          normalPageSize = directHeapAreaConfig.getNormalPageSize();
          if(normalPageSize < 1)
          {
            normalPageSize = defaultPageSize;
          }
        }
        if((copyBuf == null) || (copyBuf.length < normalPageSize))
        {
          copyBuf = new byte[normalPageSize];
        }

        MemoryArea mixedHeapArea = 
          new MemoryArea(
            areaName,
            this, 
            area, 
            normalPageSize,
            maxJavaHeapSize, 
            maxDirectHeapSize,
            copyBuf, //reuse the shared copy buffer
            useJnaMemory, 
            useUnsafeDirectMemory);
        
        area = mixedHeapArea;
        maxJavaHeapSize = 0; //the MixedHeapArea covers the Java heap part, so no separate JavaHeapArea is created
        
        AreaOptimizer areaOptimizer = createAreaOptimizer(mixedHeapArea, javaHeapAreaConfig);
        if(areaOptimizer != null)
        {
          areaOptimizerList.add(0, areaOptimizer);
        }
      }
      else
      {
        //create DirectHeapArea
        String areaName = directHeapAreaConfig.getName();
        if((areaName == null) || (areaName.length() < 1))
        {
          areaName = "DirectHeapArea";
        }
        int normalPageSize = directHeapAreaConfig.getNormalPageSize();
        if(normalPageSize < 1)
        {
          normalPageSize = defaultPageSize;
        }
        if((copyBuf == null) || (copyBuf.length < normalPageSize))
        {
          copyBuf = new byte[normalPageSize];
        }
        
        MemoryArea directHeapArea =
          new MemoryArea(
            areaName,
            this, 
            area, 
            normalPageSize,
            0, 
            maxDirectHeapSize,
            copyBuf,//reuse the shared copy buffer
            useJnaMemory, 
            useUnsafeDirectMemory);
            
        area = directHeapArea;

        AreaOptimizer areaOptimizer = createAreaOptimizer(directHeapArea, directHeapAreaConfig);
        if(areaOptimizer != null)
        {
          areaOptimizerList.add(0, areaOptimizer);
        }
      }
    }

    if(maxJavaHeapSize > 0)
    {
      //create JavaHeapArea
      String areaName = javaHeapAreaConfig.getName();
      if((areaName == null) || (areaName.length() < 1))
      {
        areaName = "JavaHeapArea";
      }
      int normalPageSize = javaHeapAreaConfig.getNormalPageSize();
      if(normalPageSize < 1)
      {
        normalPageSize = defaultPageSize;
      }
      if((copyBuf == null) || (copyBuf.length < normalPageSize))
      {
        copyBuf = new byte[normalPageSize];
      }
      
      MemoryArea javaHeapArea =
        new MemoryArea(
          areaName,
          this,
          area, 
          normalPageSize, 
          maxJavaHeapSize, 
          0,
          copyBuf,//reuse the shared copy buffer 
          useJnaMemory, 
          useUnsafeDirectMemory);
      
      area = javaHeapArea;

      AreaOptimizer areaOptimizer = createAreaOptimizer(javaHeapArea, javaHeapAreaConfig);
      if(areaOptimizer != null)
      {
        areaOptimizerList.add(0, areaOptimizer);
      }
    }
    
    // This is reached only when all three maximum sizes are zero or below. Negative sizes count as
    // disabled.
    if(area == null)
    {
      throw new IOException("Invalid heap config: No area available: " +
                            "maxJavaHeapSize=" + maxJavaHeapSize + ", " +
                            "maxDirectHeapSize=" + maxDirectHeapSize + ", " +
                            "maxSwapFileSize=" + maxSwapFileSize);
    }

    //result
    AreaOptimizer[] areaOptimizers = (AreaOptimizer[]) areaOptimizerList.toArray(new AreaOptimizer[areaOptimizerList.size()]);
    
    return createHeap(heapName, area, areaOptimizers);
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#createHeap(java.lang.String, com.dravivik.util.heap.Area, com.dravivik.util.heap.AreaOptimizer[])
   */
  public ManagedHeap createHeap(String name, Area area, AreaOptimizer[] areaOptimizers)
    throws IOException
  {
    //check area
    AbstractArea theArea = null;
    if(area != null)
    {
      if(area instanceof AbstractArea)
      {
        theArea = (AbstractArea) area;
      }
    }
    // A null area, or one that is not an AbstractArea, fails with IllegalArgumentException rather
    // than IOException. The name is used as given here, without trimming or a default.
    if(theArea == null)
    {
      throw new IllegalArgumentException("Invalid or unsupported Area: " + area);
    }

    //create heap
    DefaultHeap theHeap = new DefaultHeap(name, theArea, lockFactory, useFairLockingSupport, this);
    
    //add HeapInfo
    HeapInfo heapInfo = createHeapInfo(name, theHeap);
    // The info is registered before the optimizer is notified and before listeners are informed,
    // so listeners reacting to the event can already find it.
    if(heapInfo != null)
    {
      synchronized(heapInfoList)
      {
        heapInfoList.add(heapInfo);
      }
    }
    
    //notify HeapOptimizer
    if(heapOptimizer != null)
    {
      heapOptimizer.heapCreated(theHeap, areaOptimizers);
    }
    
    fireChangeEventLater(); 
    
    return theHeap;
  }
  
  
  /**
   * Creates an {@link AreaOptimizer} for the given {@link AbstractArea} and {@link AreaConfig}.
   * 
   * @param area the {@link AbstractArea} to optimize
   * @param config the {@link AreaConfig} defining the optimizer parameters
   * @return the created {@link AreaOptimizer}
   */
  protected AreaOptimizer createAreaOptimizer(AbstractArea area, AreaConfig config)
  {
    //get config values
    double minFreeFactor = config.getMinFreeFactor();
    // minFreeFactor is only raised to 0 and has no upper bound. maxFreeFactor is forced into the
    // range 0 to 1, and a negative value becomes 1.
    if(minFreeFactor < 0)
    {
      minFreeFactor = 0;
    }
    double maxFreeFactor = config.getMaxFreeFactor();
    if(maxFreeFactor < 0)
    {
      maxFreeFactor = 1;
    }
    if(maxFreeFactor > 1)
    {
      maxFreeFactor = 1;
    }
    long maxBytesPerCycle = config.getMaxBytesPerCycle();
    if(maxBytesPerCycle < 1)
    {
      // This falls back to the page size from the config itself, not to the effective page size. A
      // config page size of 0 therefore leads to an unlimited byte count per cycle.
      maxBytesPerCycle = config.getNormalPageSize();
      if(maxBytesPerCycle < 1)
      {
        maxBytesPerCycle = Long.MAX_VALUE;
      }
    }

    //create optimizer
    DefaultAreaOptimizer result = new DefaultAreaOptimizer(area);
    result.setMinFreeFactor(minFreeFactor);
    result.setMaxFreeFactor(maxFreeFactor);
    result.setMaxBytesPerCycle(maxBytesPerCycle);
    
    // This never returns null, although callers still check for it.
    return result;
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#checkHeap(com.dravivik.util.heap.ManagedHeap)
   */
  public void checkHeap(ManagedHeap heap)
    throws IOException
  {
    // Any ManagedHeap not created by this class fails here with a ClassCastException.
    DefaultHeap def = (DefaultHeap) heap;
    AbstractArea area = def.area;
    if(area != null)
    {
      area.check();
    }
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#dumpHeap(com.dravivik.util.heap.ManagedHeap, java.lang.StringBuffer, boolean, boolean)
   */
  public void dumpHeap(ManagedHeap heap, StringBuffer sb, boolean dumpPages, boolean dumpBlocks)
  {
    // The header line is written before the cast, so a foreign heap still leaves this line in the
    // buffer.
    sb.append("Heap: " + heap).append('\n');

    DefaultHeap def = (DefaultHeap) heap;
    AbstractArea area = def.area;
    if(area != null)
    {
      area.dump(sb, dumpPages, dumpBlocks);
    }
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#getHeapInfo(com.dravivik.util.heap.ManagedHeap)
   */
  public HeapInfo getHeapInfo(ManagedHeap heap)
  {
    if(heap == null)
    {
      return null;
    }
    
    // This works on a snapshot, so heaps created during the search are not seen.
    HeapInfo[] infos = getHeapInfo();
    if(infos == null)
    {
      return null;
    }
    
    int num = infos.length;
    for(int i=0; i<num; i++)
    {
      HeapInfo info = infos[i];
      if((info != null) && (info instanceof DefaultHeapInfo))
      {
        DefaultHeapInfo defInfo = (DefaultHeapInfo) info;
        // The match is by identity. Infos whose heap has already been collected never match.
        if(heap == (defInfo.getHeap()))
        {
          return defInfo;
        }
      }
    }
    
    return null;
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#getHeapInfo()
   */
  public HeapInfo[] getHeapInfo()
  {
    synchronized(heapInfoList)
    {
      // Callers get a copy, so they can iterate it without holding the lock.
      return (HeapInfo[]) heapInfoList.toArray(new HeapInfo[heapInfoList.size()]);
    }
  }
  
  
  /**
   * Creates an {@link HeapInfo} for the given {@link AbstractHeap}. 
   * 
   * @param name the name of the {@link AbstractHeap} (just an informational parameter which can be freely chosen)
   * @param heap the {@link AbstractHeap} to create an {@link HeapInfo} for
   * @return the created {@link HeapInfo}
   */
  protected HeapInfo createHeapInfo(String name, AbstractHeap heap)
  {
    //create list of AreaInfo's in the area chain of the given heap
    List areaInfoList = new LinkedList();
    AbstractArea area = heap.area;
    while(area != null)
    {
      String areaName = area.getName(); //just the default area name
      AreaInfo areaInfo = createAreaInfo(areaName, area);
      if(areaInfo != null)
      {
        areaInfoList.add(areaInfo);
      }
      
      // The walk goes from the head area to the swap file area, so the area infos follow the chain
      // order.
      area = area.parent;
    }
    AreaInfo[] areaInfos = (AreaInfo[]) areaInfoList.toArray(new AreaInfo[areaInfoList.size()]);

    //create WeakReference to Heap
    // The weak reference keeps the registry from holding the heap in memory. Entries are only ever
    // added to heapInfoList, so an info may outlive its heap and then report no heap.
    WeakReference weakHeapRef = new WeakReference(heap);
    
    //create result
    return new DefaultHeapInfo(name, weakHeapRef, areaInfos);
  }
  
  
  /**
   * Creates an {@link AreaInfo} for the given {@link AbstractArea}. 
   * 
   * @param name the name of the {@link AbstractArea} (just an informational parameter which can be freely chosen)
   * @param area the {@link AbstractArea} to create an {@link AreaInfo} for
   * @return the created {@link AreaInfo}
   */
  protected AreaInfo createAreaInfo(String name, AbstractArea area)
  {
    //create WeakReference to Area
    WeakReference weakAreaRef = new WeakReference(area);
    
    //create result
    return new DefaultAreaInfo(name, weakAreaRef);
  }
  
  
  /**
   * This implementation will notify the {@link HeapOptimizer} (if available).
   * 
   * @see com.dravivik.util.heap.AbstractHeapManager#notifyEmptyPage(com.dravivik.util.heap.AbstractPage)
   */
  protected void notifyEmptyPage(AbstractPage page)
  {
    if(heapOptimizer != null)
    {
      heapOptimizer.emptyPageDetected(page);
    }
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#addChangeListener(javax.swing.event.ChangeListener)
   */
  public void addChangeListener(ChangeListener listener)
  {
    changeListeners.add(ChangeListener.class, listener);
  }
  
  
  /* (non-Javadoc)
   * @see com.dravivik.util.heap.HeapManager#removeChangeListener(javax.swing.event.ChangeListener)
   */
  public void removeChangeListener(ChangeListener listener)
  {
    changeListeners.remove(ChangeListener.class, listener);
  }
  
  
  /**
   * Fires a {@link ChangeEvent} later to all registered {@link ChangeListener}'s within the EDT,
   * if any listeners are registered.
   */
  protected void fireChangeEventLater()
  {
    Object[] list = changeListeners.getListenerList();
    if(list.length > 0)
    {
      // One shared Runnable is queued on each call, so several calls before the EDT runs give
      // several events. The listeners are read again when the Runnable runs.
      SwingUtilities.invokeLater(fireChangeEventLater);
    }
  }
  
  
  /**
   * Fires a {@link ChangeEvent} to all registered {@link ChangeListener}'s.
   */
  protected void fireChangeEvent()
  {
    Object[] list = changeListeners.getListenerList();
    if(list.length > 0)
    {
      //the list holds (class, listener) pairs, so the listeners are at the odd indices (see EventListenerList)
      for(int i=1; i<list.length; i=i+2)
      {
        Object listener = list[i];
        if((listener != null) && (listener instanceof ChangeListener))
        {
          ChangeListener changeListener = (ChangeListener) listener;
          changeListener.stateChanged(new ChangeEvent(this));
        }
      }
    }
  }
  
}
