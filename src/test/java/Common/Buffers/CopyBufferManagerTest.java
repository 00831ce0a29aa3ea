/*
 * Exercises the singleton pool end to end: configuration, lowest-free allocation and hold counts,
 * release by owner, the two storages, LZ4 replacement, timeouts and argument checks. Every test
 * uses the same manager, so the BeforeEach call that reconfigures it to four 4096-byte buffers is
 * what resets the state between tests. One SCSIResultWithData is reused so tests can check that a
 * buffer keeps that exact object.
 */
package Common.Buffers;

import Common.BlockOfSectors;
import Common.CopyBufferAllocationException;
import Common.SCSIResultWithData;
import net.jpountz.lz4.LZ4Factory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class CopyBufferManagerTest
{
  private final CopyBufferManager __Manager = CopyBufferManager.Instance();
  private final SCSIResultWithData __Result = new SCSIResultWithData();

  @BeforeEach
  void ConfigurePool()
  {
    __Manager.Configure(4, 4096);
  }

  @Test
  void ConfigureMakesAliasedBuffersAndReplacesThePool() throws Exception
  {
    __Manager.Configure(3, 1024);
    assertEquals(3, __Manager.BuffersCount());
    for (int i = 0; i < 3; i++)
    {
      CopyBuffer buffer = __Manager.Allocate(1, "a");
      // Aliases are the buffer's index as a string, handed out in order 0, 1, 2.
      assertEquals(Integer.toString(i), buffer.AliasName());
      assertEquals(1024, buffer.ByteData().length);
    }

    // Reconfiguring while all three buffers are held still leaves a new pool with nothing
    // allocated.
    __Manager.Configure(2, 512);
    assertEquals(2, __Manager.BuffersCount());
    assertFalse(__Manager.IsAnyBufferAllocated());
  }

  @Test
  void AllocateTakesLowestFreeAndHoldsUntilCountIsFreed() throws Exception
  {
    CopyBuffer first = __Manager.Allocate(1, "a");
    CopyBuffer second = __Manager.Allocate(2, "a");
    // After buffer 0 is freed, the next request gets 0 again rather than 2, so the lowest free
    // index wins.
    __Manager.Free(first);
    assertEquals("0", __Manager.Allocate(1, "a").AliasName());

    // The first Allocate argument is a hold count: a count of 2 needs two Free calls before the
    // buffer is free.
    __Manager.Free(second);
    assertEquals(CopyBufferState.Allocated, second.State());
    __Manager.Free(second);
    assertTrue(second.IsFree());
  }

  @Test
  void FreeAllReleasesOneOwnerAndFreeAllIgnoringOwnersReleasesEveryone() throws Exception
  {
    CopyBuffer mine = __Manager.Allocate(3, new String("me"));
    CopyBuffer theirs = __Manager.Allocate(1, "them");

    // A separate String with equal text still matches, so owners are compared by equals, and the
    // count-3 buffer is freed in one call with its owner cleared.
    __Manager.FreeAll(new String("me"));
    assertTrue(mine.IsFree());
    assertNull(mine.Owner());
    assertFalse(theirs.IsFree());

    __Manager.Allocate(2, "me");
    __Manager.FreeAllIgnoringOwners();
    assertFalse(__Manager.IsAnyBufferAllocated());
  }

  @Test
  void BuffersStateListsAllocatedAliases() throws Exception
  {
    assertFalse(__Manager.IsAnyBufferAllocated());
    __Manager.Allocate(1, "a");
    __Manager.Allocate(1, "b");

    // The state text begins with held/total in brackets, then the alias of each held buffer
    // followed by a space.
    assertTrue(__Manager.GetBuffersState().startsWith("[2/4] 0 1 "));
    assertTrue(__Manager.IsAnyBufferAllocated());
  }

  @Test
  void FillReadAndDumpThroughEitherStorage() throws Exception
  {
    CopyBuffer buffer = __Manager.Allocate(1, "a");
    byte[] read = new byte[2];

    buffer.FillByteArray(__Result, new byte[]{1, 2, 3, 4}, 4);
    // Get copies read.length bytes starting at the offset, so offset 1 with 2 bytes gives {2, 3}.
    buffer.Get(read, 1);
    assertArrayEquals(new byte[]{2, 3}, read);
    assertEquals("01 02 03", buffer.DumpBytes(0, 3));

    buffer.FillByteBuffer(new byte[]{9, 8, 7});
    // After this call Get and DumpBytes read the staged 9, 8, 7 rather than the array.
    buffer.FillStaticByteBuffer(__Result, 3);
    buffer.Get(read, 1);
    assertArrayEquals(new byte[]{8, 7}, read);
    assertEquals("09 08 07", buffer.DumpBytes(0, 3));

    // Fill writes the value into 2 bytes from offset 1, leaving byte 0 as 09.
    buffer.Fill(1, 2, (byte) 0xAB);
    assertEquals("09 AB AB", buffer.DumpBytes(0, 3));

    __Manager.SetByteArrayTypeToAll();
    // The array still holds 1, 2, 3, 4 from before, which shows the two storages are kept apart.
    buffer.Get(read, 0);
    assertArrayEquals(new byte[]{1, 2}, read);
  }

  @Test
  void CompressedBufferReplacesTheSource() throws Exception
  {
    byte[] data = new byte[4096];
    // Half zeros and half fives compress far below 4096 bytes, so replacement must happen.
    Arrays.fill(data, 2048, 4096, (byte) 5);
    CopyBuffer source = __Manager.Allocate(1, "a");
    source.FillByteBuffer(data);
    source.FillStaticByteBuffer(__Result, data.length);

    CopyBuffer compressed = __Manager.AllocateCompressedBuffer(source, "a");

    assertNotSame(source, compressed);
    assertTrue(compressed.IsByteBufferCompressed());
    assertSame(__Result, compressed.Result());
    assertTrue(source.IsFree());
    byte[] packed = new byte[compressed.DataSize()];
    compressed.Get(packed, 0);
    // Decompressing with the known 4096-byte length proves the compressed copy holds exactly the
    // source data.
    assertArrayEquals(data, LZ4Factory.fastestInstance().safeDecompressor().decompress(packed, data.length));
  }

  @Test
  void SourceThatDoesNotShrinkBelowThreeQuartersIsKept() throws Exception
  {
    // Random bytes then zeros: LZ4 shrinks this a little, but not to 75%.
    byte[] data = new byte[4096];
    byte[] random = new byte[3584];
    new Random(1).nextBytes(random);
    System.arraycopy(random, 0, data, 0, random.length);
    CopyBuffer source = __Manager.Allocate(1, "a");
    source.FillByteBuffer(data);
    source.FillStaticByteBuffer(__Result, data.length);

    // When compression does not pay, the same buffer comes back unchanged and no second buffer
    // stays held.
    assertSame(source, __Manager.AllocateCompressedBuffer(source, "a"));
    assertFalse(source.IsByteBufferCompressed());
    assertEquals(4096, source.DataSize());
    assertTrue(__Manager.GetBuffersState().startsWith("[1/4] 0 "));
  }

  @Test
  void BlockOfSectorsDropsThePartialSector()
  {
    // 1,049,000 / 512 = 2048.8, so the block covers 2048 whole sectors starting at sector 0.
    BlockOfSectors block = new CopyBuffer(1_049_000).CreateBlockOfSectors();

    assertEquals(0, block.Start());
    assertEquals(2048, block.Count());
  }

  @Test
  void ResultOnlyBufferHasNoStorage()
  {
    // Built from a result alone: an empty array and no ByteBuffer, yet it reports static storage.
    CopyBuffer buffer = new CopyBuffer(__Result);

    assertEquals(0, buffer.ByteData().length);
    assertNull(buffer.ByteBuffer());
    assertTrue(buffer.IsStaticByteBuffer());
    assertSame(__Result, buffer.Result());
  }

  @Test
  void AllocationTimesOutAndLogsHeldBuffers() throws Exception
  {
    // Two 16-byte buffers, both held, so a third request has to wait and then fail.
    __Manager.Configure(2, 16);
    __Manager.Allocate(1, "a");
    __Manager.Allocate(1, "a");
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Standard output is captured because the held buffers' aliases are logged there.
    System.setOut(new PrintStream(log));
    long start = System.nanoTime();
    try
    {
      assertThrows(CopyBufferAllocationException.class, () -> __Manager.Allocate(1, "b"));
    }
    finally
    {
      System.setOut(out);
    }

    // The request waits at least one second before it gives up.
    assertTrue(System.nanoTime() - start >= 1_000_000_000L);
    assertTrue(log.toString().contains("BUFFERS: 0, 1, "));
  }

  @Test
  void BadArgumentsAreRejected() throws Exception
  {
    // Zero count, zero size, a null owner and a buffer with no ByteBuffer are all rejected up
    // front.
    assertThrows(IllegalArgumentException.class, () -> __Manager.Configure(0, 16));
    assertThrows(IllegalArgumentException.class, () -> __Manager.Configure(1, 0));
    assertThrows(IllegalArgumentException.class, () -> __Manager.Allocate(0, "a"));
    assertThrows(IllegalArgumentException.class, () -> __Manager.Allocate(1, null));
    assertThrows(IllegalArgumentException.class,
            () -> __Manager.AllocateCompressedBuffer(new CopyBuffer(__Result), "a"));

    CopyBuffer buffer = __Manager.Allocate(1, "a");
    buffer.FillByteArray(__Result, 4096);
    // With 4096 bytes of data, 96 bytes read from offset 4000 end exactly at the limit; 97 would
    // run past it.
    buffer.Get(new byte[96], 4000);
    assertThrows(IllegalArgumentException.class, () -> buffer.Get(new byte[97], 4000));
  }

  @Test
  void FreeOfAForeignBufferChangesNothing() throws Exception
  {
    __Manager.Allocate(1, "a");
    // Built directly and never put in the pool, so Free leaves it allocated and the pool still
    // shows 1 of 4 held.
    CopyBuffer foreign = new CopyBuffer(16);
    foreign.Allocate(1, "a");

    __Manager.Free(foreign);

    assertFalse(foreign.IsFree());
    assertTrue(__Manager.GetBuffersState().startsWith("[1/4] 0 "));
  }
}
