package com.belmemex.workplace.ui.contacts;

/** Event notifying that the availability of an action has changed. */
public interface IActionAvailabilityEvent
  {
   /**
    * Whether the action can be performed now.
    */
   public boolean isAvailable();


   public Object getData();
  }
