/*
 * Supplies the texts and images for a user search dialog: the search label, button and advanced
 * search texts, down and right arrow images, result column headers and the search number label.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.resource.ImageDescriptor;

public interface ICUDSearchDialogSettings
  {
   public String getSearchLabelText();


   public String getSearchButtonText();


   public String getAdvancedSearchText();


   public ImageDescriptor getDownArrowImage();


   public ImageDescriptor getRightArrowImage();


   public String getFullNameColumnHeaderText();


   public String getBelmemexNameColumnHeaderText();


   public String getCountryColumnHeaderText();


   public String getCityNameColumnHeaderText();


   public String getCompanyNameColumnHeaderText();


   public String getTitleNameColumnHeaderText();


   public String getSearchNumberLabelText();
  }
