/*
 * Immutable pair set once in the constructor; CopyBuffer.CreateBlockOfSectors builds one from a
 * buffer's size.
 */
package Common;

/**
 * A run of 512-byte sectors: the first sector and how many follow.
 */
public class BlockOfSectors
{
  private final long __Start;
  private final long __Count;

  public BlockOfSectors(long startSector, long count)
  {
    __Start = startSector;
    __Count = count;
  }

  public long Start()
  {
    return __Start;
  }

  public long Count()
  {
    return __Count;
  }
}
