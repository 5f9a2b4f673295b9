package com.belmemex.forms;

/**
 * Listener of changes of a component's model (position, size, border, enabled state, value),
 * used by the toolkit rendering to follow the model.
 *
 * @see UIComponent#addComponentCahngeListener(IUIComponentChangeListener)
 */
public interface IUIComponentChangeListener
{
  public void changeBorder(boolean border);

  public void changeEnabled(boolean enabled);

  public void changeLocation(int left, int top);

  public void changeSize(int width, int height);

  /**
   * The component's value was reloaded.
   */
  public void updateValue();
}
