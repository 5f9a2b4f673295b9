/*
 * Fills a tab folder and gives access to its tab builders and the active one.
 */
package com.belmemex.workplace.ui.contacts;

import java.util.List;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;

public interface ITabFolderDecorator
  {
   public Composite decorateTabFolder(CTabFolder tabFolder);


   public List<ITabBuilder> getBuilders();


   public ITabBuilder getActiveTab();
  }
