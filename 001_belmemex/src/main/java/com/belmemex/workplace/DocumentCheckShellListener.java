/*
 * Asks the shared WatchDog to check documents whenever an SWT shell with this listener attached is
 * activated.
 */
package com.belmemex.workplace;

import com.belmemex.workplace.ui.documents.WatchDog;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

final class DocumentCheckShellListener extends ShellAdapter
{
  final WorkplaceApplicationWindowAdvisor advisor;

  DocumentCheckShellListener(WorkplaceApplicationWindowAdvisor advisor)
  {
    this.advisor = advisor;
  }

  @Override
  public void shellActivated(ShellEvent e)
  {
    // Runs on every activation, so the check repeats each time the user returns to the window.
    WatchDog.getInstance().checkDocuments();
  }
}
