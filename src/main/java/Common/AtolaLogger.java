/*
 * Static helpers that print to System.out, with WriteInfo adding an "INFO: " prefix; the private
 * constructor blocks instances.
 */
package Common;

/**
 * Writes each message as one line to standard output.
 */
public final class AtolaLogger
{
  private AtolaLogger()
  {

  }

  public static void Write(String message)
  {
    System.out.println(message);
  }

  public static void WriteInfo(String message)
  {
    System.out.println("INFO: " + message);
  }
}
