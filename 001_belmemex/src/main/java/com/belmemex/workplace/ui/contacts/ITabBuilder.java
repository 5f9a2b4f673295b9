/*
 * Creates one tab item inside a given tab folder.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public interface ITabBuilder
  {
   public CTabItem buildTab(CTabFolder parent);
  }
