package com.belmemex.forms;

/**
 * Failure of form code (an event handler or a command); the form collects these exceptions.
 *
 * @see UIForm#addException(Exception)
 */
public class UIFormException extends Exception
{
  private static final long serialVersionUID = 1L;

  public UIFormException(String message)
  {
    super(message);
  }

  public UIFormException(Throwable cause)
  {
    super(cause);
  }
}
