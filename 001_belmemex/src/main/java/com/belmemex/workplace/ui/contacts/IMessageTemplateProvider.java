/*
 * Supplies message templates, optionally for a locale, plus template counts and counts of numbered
 * properties under a base name.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.ui.dialog.MessageTemplate;

public interface IMessageTemplateProvider
  {
   public MessageTemplate[] getTemplates();


   public MessageTemplate[] getTemplates(String locale);


   public int getTemplateCount();


   public int getPropertyCount(String basicPropertyName);
  }
