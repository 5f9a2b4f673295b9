/*
 * Extends the control builder with access to the built table viewer, setting its input and setting
 * a column entry comparator.
 */
package com.belmemex.workplace.ui.tableviewer;

import com.belmemex.forms.swt.DirectedTableColumnEntryComparator;
import com.belmemex.forms.swt.IControlBuilder;

import org.eclipse.jface.viewers.TableViewer;

public interface ITableViewerControlBuilder extends IControlBuilder  {
	public void setInput(Object input);
	public TableViewer getViewer();
	public void setComparator(DirectedTableColumnEntryComparator comparator);
}
