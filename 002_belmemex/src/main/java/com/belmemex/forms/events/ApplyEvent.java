package com.belmemex.forms.events;

import java.util.EventObject;

/**
 * Sent to {@link IApplyListener}s when an input component is validated.
 */
public class ApplyEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  /**
   * @param source the input component being validated
   */
  public ApplyEvent(Object source)
  {
    super(source);
  }
}
