/*
 * Supplies the column descriptions and the content and label providers that an adjuster installs
 * on a table viewer.
 */
package com.belmemex.workplace.ui.tableviewer;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;

public interface ITableViewerConfigurator {
	public ITableColumnData[] getColumnsData();
	
	public IStructuredContentProvider getContentProvider();
	
	public IBaseLabelProvider getLabelProvider();
}
