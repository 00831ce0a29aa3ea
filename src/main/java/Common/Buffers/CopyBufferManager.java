/*
 * Keeps one process-wide pool of CopyBuffer objects and hands them out to owners. Configure must
 * run first to create the pool. Allocate then polls for a Free buffer under a shared lock,
 * sleeping between scans until it succeeds or gives up. Free, FreeAll and FreeAllIgnoringOwners
 * release allocations under the same lock. AllocateCompressedBuffer swaps a filled buffer for a
 * compressed copy when the copy is smaller.
 */
package Common.Buffers;

import Common.AtolaLogger;
import Common.CopyBufferAllocationException;
import Common.Helper;
import Common.Native;

public final class CopyBufferManager
{
  /**
   * Bounds polling: iteration counts up from 0 and the exception fires once it exceeds 500, so 501
   * scans are tried.
   */
  private static final int MAX_ALLOCATION_ATTEMPTS = 500;

  private CopyBuffer[] __Buffers;
  private final boolean __IsConfigured = false;
  /**
   * Created eagerly; its buffers stay null until Configure is called.
   */
  private static final CopyBufferManager __Instance = new CopyBufferManager();
  private static final Object __InstanceLock = new Object();
  private final Object __BuffersLock = new Object();
  private int __BuffersCount;

  private CopyBufferManager()
  {

  }

  /**
   * Lists the alias of every non-free buffer; it is logged when allocation times out.
   */
  private void LogAllocatedBuffers()
  {
    String text = "";
    for (CopyBuffer copyBuffer : __Buffers)
    {
      if (!copyBuffer.IsFree())
      {
        text += copyBuffer.AliasName() + ", ";
      }
    }

    AtolaLogger.Write("BUFFERS: " + text);
  }

  private CopyBuffer AllocateInternal(int allocationCount, Object owner) throws CopyBufferAllocationException
  {
    if (__Buffers == null)
    {
      throw new CopyBufferAllocationException("CopyBufferManager is not configured");
    }
    CopyBuffer result = null;
    int iteration = 0;
    while (result == null)
    {
      if (iteration > MAX_ALLOCATION_ATTEMPTS)
      {
        LogAllocatedBuffers();
        throw new CopyBufferAllocationException("CopyBuffer allocation timeout: " + Thread.currentThread().getName());
      }

      // Take the first free buffer under the lock
      synchronized (__BuffersLock)
      {
        result = SearchBuffer(CopyBufferState.Free);
        if (result != null)
        {
          // Clears a compressed flag left over from a previous use, so a reused buffer starts out
          // uncompressed.
          result.SetByteBufferCompressed(false);
          result.Allocate(allocationCount, owner);
        }
      }

      if (result == null)
      {
        // Waits outside the lock so Free calls from other threads can take it meanwhile.
        Helper.ThreadSleep(2);
      }
      iteration++;
    }

    return result;
  }

  /**
   * Returns the first buffer in array order whose state matches, or null if none does.
   */
  private CopyBuffer SearchBuffer(CopyBufferState state)
  {
    for (CopyBuffer copyBuffer : __Buffers)
    {
      if (copyBuffer.State().equals(state))
      {
        return copyBuffer;
      }
    }
    return null;
  }

  public static CopyBufferManager Instance()
  {
    return __Instance;
  }

  /**
   * Replaces the whole pool with count new buffers named "0" to count-1, each with its own
   * bufferSize storage.
   */
  public void Configure(int count, int bufferSize)
  {
    if (bufferSize <= 0)
    {
      throw new IllegalArgumentException("bufferSize <= 0");
    }
    if (count <= 0)
    {
      throw new IllegalArgumentException("count <= 0");
    }

    __BuffersCount = count;
    __Buffers = new CopyBuffer[count];

    for (int i = 0; i < __Buffers.length; i++)
    {
      __Buffers[i] = new CopyBuffer(bufferSize, Integer.toString(i));
    }
  }

  public int BuffersCount()
  {
    return __BuffersCount;
  }

  public CopyBuffer Allocate(int allocationCount, Object owner) throws CopyBufferAllocationException
  {
    if (allocationCount < 1)
    {
      throw new IllegalArgumentException("allocationCount < 1");
    }

    if (owner == null)
    {
      throw new IllegalArgumentException("owner");
    }

    return AllocateInternal(allocationCount, owner);
  }

  /**
   * Only buffers from this pool are released; CopyBuffer does not override equals, so the match is
   * by identity and a buffer from elsewhere is ignored. Each call drops one allocation count.
   */
  public void Free(CopyBuffer buffer)
  {
    if (buffer == null)
    {
      throw new IllegalArgumentException("buffer");
    }

    synchronized (__BuffersLock)
    {
      for (CopyBuffer copyBuffer : __Buffers)
      {
        if (copyBuffer.equals(buffer))
        {
          buffer.Free();
          break;
        }
      }
    }
  }

  public void FreeAll(Object owner)
  {
    if (owner == null)
    {
      throw new IllegalArgumentException("owner");
    }

    if (__Buffers == null)  // not configured yet
    {
      return;
    }
    synchronized (__BuffersLock)
    {
      for (CopyBuffer buffer : __Buffers)
      {
        // Calls Free until the buffer is Free, so an owner's buffer allocated with a count of 3 is
        // fully released in one call; Free clears the owner, which also ends the loop.
        while (buffer.State() != CopyBufferState.Free && owner.equals(buffer.Owner()))
        {
          buffer.Free();
        }
      }
    }
  }

  public void FreeAllIgnoringOwners()
  {
    synchronized (__BuffersLock)
    {
      for (CopyBuffer buffer : __Buffers)
      {
        // Drains every allocation count regardless of owner.
        while (buffer.State() != CopyBufferState.Free)
        {
          buffer.Free();
        }
      }
    }

    AtolaLogger.WriteInfo("All copy buffers made FREE ignoring owner");
  }

  /**
   * Formats as [allocated/total], then the allocated aliases, then each allocated buffer's
   * toString; with two of eight buffers held it starts like "[2/8] 0 3".
   */
  public String GetBuffersState()
  {
    StringBuilder allocated = new StringBuilder();
    StringBuilder additionalInfo = new StringBuilder();


    int totalAllocated = 0;

    synchronized (__BuffersLock)
    {
      for (CopyBuffer buffer : __Buffers)
      {
        if (buffer.State() == CopyBufferState.Allocated)
        {
          totalAllocated++;
          allocated.append(buffer.AliasName()).append(" ");
          additionalInfo.append(buffer.toString()).append("\n\n");
        }
      }
    }

    return String.format("[%d/%d] %s\n\n%s",
            totalAllocated,
            __Buffers.length,
            allocated.toString(),
            additionalInfo.toString());
  }

  public boolean IsAnyBufferAllocated()
  {
    boolean result = false;
    for (CopyBuffer copyBuffer : __Buffers)
    {
      if (copyBuffer.State().equals(CopyBufferState.Allocated))
      {
        result = true;
        break;
      }
    }
    return result;
  }

  public void SetByteArrayTypeToAll()
  {
    synchronized (__BuffersLock)
    {
      for (CopyBuffer copyBuffer : __Buffers)
      {
        copyBuffer.SetByteArrayType();
      }
    }
  }

  /**
   * Allocates a fresh buffer, compresses the source ByteBuffer's first DataSize bytes into it and
   * keeps whichever buffer holds less data.
   */
  public CopyBuffer AllocateCompressedBuffer(CopyBuffer bufferToCompress, Object owner) throws CopyBufferAllocationException
  {
    if (owner == null)
    {
      throw new IllegalArgumentException("owner");
    }
    if (bufferToCompress == null)
    {
      throw new IllegalArgumentException("bufferToCompress");
    }
    if (bufferToCompress.ByteBuffer() == null)
    {
      throw new IllegalArgumentException("bufferToCompress.ByteBuffer()");
    }

    CopyBuffer compressed = Allocate(1, owner);
    compressed.SetStaticByteBufferType();

    int compressionPercent = 75;
    int bufferSize = bufferToCompress.DataSize();
    int compressedBufferSize = Native.CompressBufferLZ4(
            bufferToCompress.ByteBuffer(),
            bufferSize,
            compressed.ByteBuffer(),
            compressionPercent);

    // A 0 return or output no smaller than the input means compression gains nothing: 4096 bytes
    // producing 4096 keeps the original, while 4096 producing 1024 returns the new buffer with
    // DataSize 1024.
    if (compressedBufferSize == 0 || compressedBufferSize >= bufferSize)
    {
      Free(compressed);
      bufferToCompress.SetByteBufferCompressed(false);
      return bufferToCompress;
    }

    compressed.SetByteBufferCompressed(true);
    // The compressed buffer takes over the source's SCSI result, so callers keep the same result
    // with the shorter data.
    compressed.Fill(bufferToCompress.Result(), compressedBufferSize);

    // Drops one allocation of the source, since the caller now holds the compressed buffer
    // instead.
    Free(bufferToCompress);

    return compressed;
  }
}
