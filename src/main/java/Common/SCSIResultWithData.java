package Common;

/**
 * The result of an SCSI command that carries data. The buffers only store it and pass it on.
 */
public class SCSIResultWithData
{
}
