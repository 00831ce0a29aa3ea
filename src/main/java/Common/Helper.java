/*
 * Static utilities behind a private constructor: a sleep that absorbs the checked interruption,
 * and a hex formatter for byte dumps.
 */
package Common;

public final class Helper
{
  private Helper()
  {

  }

  /**
   * Sleeps without a checked exception; an interruption sets the thread's interrupt flag again.
   */
  public static void ThreadSleep(int milliseconds)
  {
    try
    {
      Thread.sleep(milliseconds);
    }
    catch (InterruptedException e)
    {
      // The exception is swallowed, so restoring the flag is the only way callers can still see
      // the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Two-digit uppercase hex separated by spaces, 16 bytes to a line.
   */
  public static String BytesToHexView(byte[] bytes)
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < bytes.length; i++)
    {
      if (i > 0)
      {
        // The separator comes before each byte except the first, so there is no trailing space; 17
        // bytes give 16 on one line and 1 on the next.
        text.append(i % 16 == 0 ? "\n" : " ");
      }
      text.append(String.format("%02X", bytes[i]));
    }
    return text.toString();
  }
}
