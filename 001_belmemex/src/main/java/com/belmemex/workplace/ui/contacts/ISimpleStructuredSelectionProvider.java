/*
 * Supplies the current structured selection.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.viewers.IStructuredSelection;

public interface ISimpleStructuredSelectionProvider
  {
   public IStructuredSelection getSelection();
  }
