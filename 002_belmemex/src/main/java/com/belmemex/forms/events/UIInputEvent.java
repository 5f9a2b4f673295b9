package com.belmemex.forms.events;

import com.belmemex.forms.UIInput;

import java.util.EventObject;

/**
 * Event of an input component.
 */
public class UIInputEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  public UIInputEvent(UIInput input)
  {
    super(input);
  }

  /**
   * @return the input component the event is about
   */
  public UIInput getInput()
  {
    return (UIInput) getSource();
  }
}
