/*
 * Receives notice when an action's availability changes.
 */
package com.belmemex.workplace.ui.contacts;

public interface IActionAvailabilityListener
  {
   public void availabilityChanged(IActionAvailabilityEvent event);
  }
