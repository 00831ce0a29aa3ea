/*
 * Checks that Allocate throws CopyBufferAllocationException before any Configure call;
 * CopyBufferManagerTest configures the shared instance first, which would hide this case.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs in its own JVM (surefire reuseForks false), so the singleton pool is never configured here.
 */
class UnconfiguredPoolTest
{
  @Test
  void AllocateBeforeConfigureThrows()
  {
    assertThrows(CopyBufferAllocationException.class, () -> CopyBufferManager.Instance().Allocate(1, "a"));
  }
}
