/*
 * The manager's SetByteArrayTypeToAll switches every buffer back to ByteArray reads.
 */
package Common.Buffers;

/**
 * Which storage of a CopyBuffer Get and DumpBytes read.
 */
public enum CopyBufferType
{
  ByteArray,
  StaticByteBuffer
}
