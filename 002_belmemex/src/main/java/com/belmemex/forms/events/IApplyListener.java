package com.belmemex.forms.events;

/**
 * Listener called when an input component is validated (the "onApply" handler of a control).
 */
public interface IApplyListener
{
  public void doApply(ApplyEvent e);
}
