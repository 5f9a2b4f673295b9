/*
 * Lets a dialog hand the building of its content area, button area and shell to one object.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public interface IDialogDecorator
  {
   public Composite decorateDialogArea(Composite parent);


   public Composite decorateButtonsArea(Composite parent, Shell dialog);


   public Shell decorateShell(Shell shell);
  }
