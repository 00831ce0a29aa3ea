/*
 * A checked exception that carries only a message, so every caller of Allocate must handle or
 * declare it.
 */
package Common;

/**
 * Thrown when the pool is not configured or no buffer frees in time.
 */
public class CopyBufferAllocationException extends Exception
{
  public CopyBufferAllocationException(String message)
  {
    super(message);
  }
}
