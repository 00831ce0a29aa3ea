/*
 * Keeps one fast LZ4 compressor, created when the class loads and shared by every call, and
 * exposes a single static compression over ByteBuffers with absolute offsets.
 */
package Common;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;

import java.nio.ByteBuffer;

/**
 * The library's bridge to LZ4, on lz4-java.
 */
public final class Native
{
  private static final LZ4Compressor __Compressor = LZ4Factory.fastestInstance().fastCompressor();

  private Native()
  {

  }

  /**
   * Compresses bytes 0..sourceSize of source into destination from offset 0, with at most
   * compressionPercent percent of sourceSize as output. No buffer position moves. Returns the
   * compressed length, or 0 when the output does not fit.
   */
  public static int CompressBufferLZ4(ByteBuffer source, int sourceSize, ByteBuffer destination, int compressionPercent)
  {
    // The product is taken in long so it cannot overflow int; 4096 bytes at 75 percent cap output
    // at 3072, or lower if destination is smaller.
    int maxSize = (int) Math.min((long) sourceSize * compressionPercent / 100, destination.capacity());
    try
    {
      return __Compressor.compress(source, 0, sourceSize, destination, 0, maxSize);
    }
    catch (LZ4Exception e)
    {
      // lz4-java throws when the output exceeds maxSize, so 0 means the data did not shrink
      // enough.
      return 0;
    }
  }
}
