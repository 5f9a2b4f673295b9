/*
 * Builds a table viewer's columns and providers from the configurator that each subclass returns
 * for that viewer. adjustTableViewer creates one SWT column per column description and gives it
 * the description's header, data object and relative weight. It lays the columns out with a
 * TableColumnLayout on the table's parent and then installs the configurator's content and label
 * providers. Header and line visibility and the table style are only reported here;
 * adjustTableViewer does not apply them.
 */
package com.belmemex.workplace.ui.tableviewer;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class AbstractTableViewerAdjuster implements ITableViewerAdjuster {

	public void adjustTableViewer(TableViewer tableViewer) {
		
		// Asked once per call, so each viewer may get its own configurator.
		ITableViewerConfigurator configurator = getTableConfigurator(tableViewer);
		
		TableColumnLayout layout = new TableColumnLayout();
		
		ITableColumnData[] columns = configurator.getColumnsData();
		String columnNames[] = new String[columns.length];
		
		Table table = tableViewer.getTable();
		for(int i=0;i<columns.length;i++) {
			// Columns are appended to whatever columns the table already has, so calling this
			// twice on one table doubles them.
			TableColumn tableColumn = new TableColumn(table, SWT.NONE);
			ITableColumnData columnData = columns[i];
			tableColumn.setText(columnData.getName());
			
			// set column specific data object
			Object dataObject = columnData.getDataObject();
			tableColumn.setData(dataObject);
			// The data object must not be null, because its toString text becomes the viewer's
			// column property name for that column.
			columnNames[i] = dataObject.toString();

			// Weights are relative, so 30 and 70 share the width in the ratio 3 to 7.
			ColumnWeightData columnLayout = new ColumnWeightData(columnData.getWeight());
			
			layout.setColumnData(tableColumn, columnLayout);
		}
		
		// TableColumnLayout sizes columns from the composite that holds the table, so it goes on
		// the parent and not on the table itself.
		table.getParent().setLayout(layout);

		tableViewer.setColumnProperties(columnNames);
		tableViewer.setContentProvider(configurator.getContentProvider());
		tableViewer.setLabelProvider(configurator.getLabelProvider());

	}

	public boolean isHeaderVisible() {
		return true;
	}

	public boolean isLinesVisible() {
		return true;
	}

	public int getTableStyle() {
		return 67594;
	}

	public abstract ITableViewerConfigurator getTableConfigurator(TableViewer tableViewer);
}
