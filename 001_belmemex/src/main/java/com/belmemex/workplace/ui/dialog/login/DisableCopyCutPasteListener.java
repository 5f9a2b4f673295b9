package com.belmemex.workplace.ui.dialog.login;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Listener used to disable copy/cut/paste operations.
 * 
 */
public class DisableCopyCutPasteListener extends KeyAdapter {

  /**
   * 
   * @see org.eclipse.swt.events.KeyAdapter#keyPressed(org.eclipse.swt.events.KeyEvent)
   */
  @Override
  public void keyPressed(KeyEvent e) {
    if (((e.stateMask & SWT.CTRL) != 0) || ((e.stateMask & SWT.ALT) != 0)) {
      // control characters produced by Ctrl+V, Ctrl+C and Ctrl+X
      if ((e.character == '\u0016') || (e.character == '\u0003') || (e.character == '\u0018')) {
        e.doit = false;
      }
    }
  }

}
