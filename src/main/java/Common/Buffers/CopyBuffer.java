/*
 * Holds one reusable data block, either a heap byte array or a direct ByteBuffer of the same size,
 * together with the SCSI result and byte count that describe what it currently holds. A type flag
 * picks which storage Get and DumpBytes read, and the Fill methods set that flag along with the
 * result and size. Allocate and Free keep a reference count and an owner, so a pool can hand the
 * buffer out and return it to the Free state once every allocation has been released.
 */
package Common.Buffers;

import Common.BlockOfSectors;
import Common.Helper;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CopyBuffer
{
  private SCSIResultWithData __SCSIResultWithData;
  private final byte[] __ByteData;
  private ByteBuffer __StaticByteBuffer;
  private int __DataSize;
  /**
   * Selects the storage that reads use: ByteArray reads __ByteData, StaticByteBuffer reads
   * __StaticByteBuffer.
   */
  private CopyBufferType __Type;
  private Thread __ThreadAllocator;
  private CopyBufferState __State = CopyBufferState.Free;
  private boolean __IsByteBufferCompressed = false;
  private Object __Owner;
  /**
   * Kept after Free clears __Owner, so toString can still show who last held the buffer.
   */
  private Object __LastOwner;
  /**
   * Number of Free calls still needed before the buffer returns to the Free state; volatile so
   * every thread reads its latest value.
   */
  private volatile int __AllocationCount;
  private String __AliasName = "";

  public CopyBuffer(int copyBufferSize)
  {
    if (copyBufferSize <= 0)
    {
      throw new IllegalArgumentException("copyBufferSize <= 0");
    }
    // Both storages get the same size, so either can hold up to copyBufferSize bytes.
    __ByteData = new byte[copyBufferSize];
    __StaticByteBuffer = ByteBuffer.allocateDirect(copyBufferSize);
    __SCSIResultWithData = null;
    __Type = CopyBufferType.ByteArray;
  }

  public CopyBuffer(int copyBufferSize, String aliasName)
  {
    this(copyBufferSize);
    if (aliasName == null)
    {
      throw new IllegalArgumentException("aliasName");
    }
    __AliasName = aliasName;
  }

  public CopyBuffer(SCSIResultWithData result)
  {
    if (result == null)
    {
      throw new IllegalArgumentException("result");
    }

    // A result-only buffer has no usable storage, just an empty array and no ByteBuffer, so it
    // only carries the SCSI result.
    __ByteData = new byte[0];
    __StaticByteBuffer = null;
    __SCSIResultWithData = result;
    __Type = CopyBufferType.StaticByteBuffer;
  }

  /**
   * Each call undoes one allocation; for example Allocate(2, owner) needs two Free calls, after
   * which the count reaches 0, the state becomes Free and the owner is cleared while the last
   * owner stays.
   */
  void Free()
  {
    __AllocationCount--;
    if (__AllocationCount <= 0)
    {
      __State = CopyBufferState.Free;
      __Owner = null;
    }
  }

  public byte[] ByteData()
  {
    return __ByteData;
  }

  public ByteBuffer ByteBuffer()
  {
    return __StaticByteBuffer;
  }

  public boolean IsStaticByteBuffer()
  {
    return __Type.equals(CopyBufferType.StaticByteBuffer);
  }

  public int DataSize()
  {
    return __DataSize;
  }

  public String AliasName()
  {
    return __AliasName;
  }

  public final CopyBufferState State()
  {
    return __State;
  }

  public final SCSIResultWithData Result()
  {
    return __SCSIResultWithData;
  }

  /**
   * Overwrites any previous count and owner rather than adding to them, and records the calling
   * thread for toString.
   */
  public void Allocate(int allocationCount, Object owner)
  {
    if (owner == null)
    {
      throw new IllegalArgumentException("owner");
    }
    if (allocationCount <= 0)
    {
      throw new IllegalArgumentException("allocationCount <= 0");
    }
    __AllocationCount = allocationCount;
    __State = CopyBufferState.Allocated;
    __ThreadAllocator = Thread.currentThread();
    __Owner = owner;
    __LastOwner = owner;
  }

  public void FillByteArray(SCSIResultWithData resultWithData, byte[] byteData, int dataSize)
  {
    if (resultWithData == null)
    {
      throw new IllegalArgumentException("resultWithData");
    }

    if (byteData == null)
    {
      throw new IllegalArgumentException("byteData");
    }

    // Throws IndexOutOfBoundsException when dataSize exceeds either array's length, before the
    // type or size is changed.
    System.arraycopy(byteData, 0, __ByteData, 0, dataSize);

    __Type = CopyBufferType.ByteArray;
    Fill(resultWithData, dataSize);
  }

  public void Get(byte[] byteData, int offset)
  {
    if (byteData == null)
    {
      throw new IllegalArgumentException("byteData");
    }
    // Rejects a read that would run past the valid data: DataSize 4096, offset 4000 and a 100-byte
    // array give 4100 > 4096.
    if (byteData.length + offset > DataSize())
    {
      throw new IllegalArgumentException("byteData.length + offset > DataSize()");
    }

    if (__Type == CopyBufferType.StaticByteBuffer)
    {
      // Reading moves the shared buffer's position, so later relative reads start after the copied
      // bytes.
      __StaticByteBuffer.position(offset);
      __StaticByteBuffer.get(byteData);
    }
    else
    {
      System.arraycopy(__ByteData, offset, byteData, 0, byteData.length);
    }
  }

  /**
   * Only marks the array as holding the data; the caller must already have written dataSize bytes
   * into ByteData().
   */
  public void FillByteArray(SCSIResultWithData resultWithData, int dataSize)
  {
    __Type = CopyBufferType.ByteArray;

    Fill(resultWithData, dataSize);
  }

  public void FillStaticByteBuffer(SCSIResultWithData resultWithData, int dataSize)
  {
    if (resultWithData == null)
    {
      throw new IllegalArgumentException("resultWithData");
    }

    __Type = CopyBufferType.StaticByteBuffer;

    Fill(resultWithData, dataSize);
  }

  /**
   * Records the result and size without changing which storage is read.
   */
  public void Fill(SCSIResultWithData resultWithData, int dataSize)
  {
    __SCSIResultWithData = resultWithData;
    __DataSize = dataSize;
  }

  public boolean IsFree()
  {
    return CopyBufferState.Free.equals(__State);
  }

  public void SetStaticByteBufferType()
  {
    __Type = CopyBufferType.StaticByteBuffer;
  }

  public void SetByteArrayType()
  {
    __Type = CopyBufferType.ByteArray;
  }

  /**
   * Writes from position 0 without updating DataSize, so a Fill call is still needed to set the
   * valid length; an array longer than the buffer's remaining space throws
   * BufferOverflowException.
   */
  public void FillByteBuffer(byte[] bytes)
  {
    if (bytes == null)
    {
      throw new IllegalArgumentException("bytes");
    }

    SetStaticByteBufferType();
    __StaticByteBuffer.position(0);
    __StaticByteBuffer.put(bytes);
  }

  /**
   * Sets count bytes starting at index start to val using absolute puts, which leave the position
   * at start.
   */
  public void Fill(int start, int count, byte val)
  {
    SetStaticByteBufferType();
    __StaticByteBuffer.position(start);

    for (int i = 0; i < count; i++)
    {
      __StaticByteBuffer.put(start + i, val);
    }
  }

  public ByteBuffer StaticByteBuffer()
  {
    return __StaticByteBuffer;
  }

  /**
   * Sizes the block from whichever storage is active, starting at sector 0; for example 65536
   * bytes give 128 sectors, and a remainder under 512 bytes is dropped.
   */
  public BlockOfSectors CreateBlockOfSectors()
  {
    // 512-byte sectors
    return IsStaticByteBuffer() ? new BlockOfSectors(0L, __StaticByteBuffer.capacity() / 512)
            : new BlockOfSectors(0L, __ByteData.length / 512);
  }

  @Override
  public String toString()
  {
    return String.format("%s: %d - %s - %s - %s",
            __AliasName,
            __AllocationCount,
            __ThreadAllocator == null ? "null" : __ThreadAllocator.getName(),
            __Owner == null ? "null" : __Owner,
            __LastOwner == null ? "null" : __LastOwner);
  }

  public void SetByteBufferCompressed(boolean value)
  {
    __IsByteBufferCompressed = value;
  }

  public boolean IsByteBufferCompressed()
  {
    return __IsByteBufferCompressed;
  }

  public Object Owner()
  {
    return __Owner;
  }

  public Object LastOwner()
  {
    return __LastOwner;
  }

  /**
   * Returns count bytes from offset as a hex view; the array path pads with zeros past the array
   * end, while the ByteBuffer path throws if it reads past the limit.
   */
  public String DumpBytes(int offset, int count)
  {
    if (__Type == CopyBufferType.StaticByteBuffer)
    {
      __StaticByteBuffer.position(offset);
      byte[] firstBytes = new byte[count];
      __StaticByteBuffer.get(firstBytes, 0, count);

      return Helper.BytesToHexView(firstBytes);
    }

    return Helper.BytesToHexView(Arrays.copyOfRange(__ByteData, offset, offset + count));
  }
}
