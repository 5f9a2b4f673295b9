package com.belmemex.forms;

/**
 * Listener of a form's life cycle: each step (close, save, cancel, show) is announced before and
 * after it happens.
 *
 * @see UIForm#addFormChangeListener(IUIFormChangeListener)
 */
public interface IUIFormChangeListener
{
  public void beforeCloseHandle();

  public void afterCloseHandle();

  public void beforeSaveHandle();

  public void afterSaveHandle();

  public void beforeCancelHandle();

  public void afterCancelHandle();

  public void beforeShowHandle();

  public void afterShowHandle();
}
