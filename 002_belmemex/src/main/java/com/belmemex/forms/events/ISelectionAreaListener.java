package com.belmemex.forms.events;

/**
 * Loads the values a selection area offers; the listener passes them to the area's setValues.
 */
public interface ISelectionAreaListener
{
  public void onLoadValues(UIInputEvent event);
}
