package com.belmemex.workplace.ui.contacts;

import com.belmemex.forms.swt.IControlBuilder;
import com.belmemex.workplace.ui.dialog.MessageTemplate;

public interface ITemplateAreaBuilder extends IControlBuilder
  {
   public MessageTemplate getSelectedTemplate();


   public String getSubject();


   public String getMessage();


   public String getSalutation();


   /**
    * Locale string of the chosen language, or the default locale string when none matches.
    */
   public String getSelectedLocale();


   /**
    * Get the additional information about corresponding static text fields and combobox items
    * from message template
    * @return text message
    */
   public String getAddonMessage();
  }
