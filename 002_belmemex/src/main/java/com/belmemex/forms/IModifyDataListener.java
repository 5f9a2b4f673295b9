package com.belmemex.forms;

/**
 * Listener of value changes of a form's input components.
 *
 * @see UIForm#addModifyDataListener(IModifyDataListener)
 */
public interface IModifyDataListener
{
  /**
   * A component got a valid new value.
   */
  public void modifyValue(UIComponent source);

  /**
   * A component got an invalid value.
   * @param message the text saying what is wrong
   */
  public void invalidValue(UIComponent source, String message);

  /**
   * All values were reloaded from the object.
   */
  public void reload();
}
