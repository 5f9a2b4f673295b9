/*
 * Sets up a table viewer's columns and providers from a configurator and reports header, line and
 * style settings.
 */
package com.belmemex.workplace.ui.tableviewer;

import org.eclipse.jface.viewers.TableViewer;

public interface ITableViewerAdjuster {
	public void adjustTableViewer(TableViewer tableViewer);
	public boolean isHeaderVisible();
	public boolean isLinesVisible();
	public int getTableStyle();
	public ITableViewerConfigurator getTableConfigurator(TableViewer tableViewer);
}
