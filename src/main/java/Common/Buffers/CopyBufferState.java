package Common.Buffers;

/**
 * Whether a pooled CopyBuffer is currently held or available for Allocate.
 */
public enum CopyBufferState
{
  Free,
  Allocated
}
