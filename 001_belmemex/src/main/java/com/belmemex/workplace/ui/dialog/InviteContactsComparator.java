package com.belmemex.workplace.ui.dialog;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Comparator to use with table viewer.
 */
public class InviteContactsComparator extends ViewerComparator {

    /**
     * columnIndex selects the label-provider column. Only SWT.UP reverses the order; any other
     * direction sorts ascending.
     */
    int columnIndex;
    int direction;

    /**
     * Constructor of comparator.
     * @param columnIndex column index.
     * @param direction direction.
     */
    public InviteContactsComparator(int columnIndex, int direction) {
        this.columnIndex = columnIndex;
        this.direction = direction;
    }

    /**
     * Compare two elements. First - in lowercase.
     * @param viewer viewer.
     * @param e1 element 1.
     * @param e2 element 2.
     * @return rezult of comparation.
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        int rc = 0;
        // The viewer must be a ContentViewer with an ITableLabelProvider. Column texts must not be
        // null.
        ITableLabelProvider tableLabelProvider = (ITableLabelProvider) ((ContentViewer) viewer).getLabelProvider();
        // Lowercasing makes the order case-insensitive, e.g. "adam" sorts before "Bob".
        String column1 = tableLabelProvider.getColumnText(e1, columnIndex).toLowerCase();
        String column2 = tableLabelProvider.getColumnText(e2, columnIndex).toLowerCase();
        rc = column1.compareTo(column2);
        if (direction == SWT.UP)
            rc = -rc;
        return rc;
    }
}
