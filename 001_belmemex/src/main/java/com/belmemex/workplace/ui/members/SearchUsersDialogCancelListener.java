/*
 * Closes the given SearchUsersDialog when the widget it listens to is selected, with no other
 * effect.
 */
package com.belmemex.workplace.ui.members;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SearchUsersDialogCancelListener extends SelectionAdapter {
    final SearchUsersDialog dialog;

    SearchUsersDialogCancelListener(SearchUsersDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      dialog.close();
    }
}
