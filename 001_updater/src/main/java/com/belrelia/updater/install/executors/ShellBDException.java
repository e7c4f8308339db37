/*
 * Checked exception thrown by ShellBDRunner.runScript when a database script fails, wrapping the
 * underlying cause.
 */
package com.belrelia.updater.install.executors;

public class ShellBDException
  extends Exception
{
  private static final long serialVersionUID = 4406501743267126898L;
  
  public ShellBDException() {}
  
  public ShellBDException(String message)
  {
    super(message);
  }
  
  public ShellBDException(Throwable cause)
  {
    super(cause);
  }
  
  public ShellBDException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
