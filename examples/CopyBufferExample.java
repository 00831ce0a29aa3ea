/*
 * Walks the pool through one lifecycle: four 4096-byte buffers, one held by a string owner and
 * filled with a repeating 0 to 15 pattern, swapped for its LZ4 copy when that shrinks enough, then
 * released by owner.
 */
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.SCSIResultWithData;

/**
 * Allocates a buffer, fills it, dumps it, compresses it and frees everything.
 */
public class CopyBufferExample
{
  public static void main(String[] args) throws CopyBufferAllocationException
  {
    CopyBufferManager manager = CopyBufferManager.Instance();
    manager.Configure(4, 4096);
    Object owner = "example";

    CopyBuffer buffer = manager.Allocate(1, owner);
    byte[] data = new byte[4096];
    for (int i = 0; i < data.length; i++)
    {
      data[i] = (byte) (i % 16);
    }
    buffer.FillByteBuffer(data);
    // FillByteBuffer only stages the bytes; this call makes them the storage that DumpBytes reads.
    buffer.FillStaticByteBuffer(new SCSIResultWithData(), data.length);
    System.out.println(buffer.DumpBytes(0, 32));

    // Because the pattern repeats, a smaller buffer comes back and the source is freed.
    CopyBuffer compressed = manager.AllocateCompressedBuffer(buffer, owner);
    System.out.println("Compressed " + buffer.DataSize() + " bytes to " + compressed.DataSize());
    System.out.println(manager.GetBuffersState());

    manager.FreeAll(owner);
    System.out.println(manager.IsAnyBufferAllocated());
  }
}
