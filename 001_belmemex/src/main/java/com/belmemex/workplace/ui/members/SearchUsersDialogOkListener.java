/*
 * On selection, runs the object returned by access$13, calls access$14, disables that same object
 * and then closes the dialog.
 */
package com.belmemex.workplace.ui.members;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SearchUsersDialogOkListener extends SelectionAdapter {
    final SearchUsersDialog dialog;

    SearchUsersDialogOkListener(SearchUsersDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    	SearchUsersDialog.access$13(dialog).run();
      SearchUsersDialog.access$14(dialog);
      SearchUsersDialog.access$13(dialog)
          .setEnabled(false);
      // Closing comes last, after the run and disable steps have used the dialog.
      dialog.close();
    }
  }
