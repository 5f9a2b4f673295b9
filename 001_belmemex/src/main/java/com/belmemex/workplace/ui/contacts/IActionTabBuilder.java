package com.belmemex.workplace.ui.contacts;

/** Tab builder with an action that can be performed and whose
  * availability can be observed. */
public interface IActionTabBuilder extends ITabBuilder
  {
   public boolean performAction();


   public boolean isActionAvailable();


   public void addActionAvailabilityListener(IActionAvailabilityListener l);


   /**
    * DialogTabFolderDecorator calls this whenever the builder's tab becomes selected.
    */
   public void notifyActionAvailabilityListeners();


   public String getErrorTitle();


   public String getErrorMessage();


   public void refresh();
  }
