/*
 * On selection, installs a new company sorter on the object returned by access$11, so rows compare
 * by company ignoring case.
 */
package com.belmemex.workplace.ui.members;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SearchUsersDialogSortByCompany extends SelectionAdapter {
    final SearchUsersDialog dialog;

    SearchUsersDialogSortByCompany(SearchUsersDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      // Each click builds a fresh sorter, and a second click gives the same order, not a reversed
      // one.
      SearchUsersDialog.access$11(dialog).setSorter(
          new SearchMemberSorter(
              SearchMemberSorter.SORTED_BY_ORGANISATION));
    }
  }
