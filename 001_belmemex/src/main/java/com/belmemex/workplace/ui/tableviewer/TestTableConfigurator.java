/*
 * Gives a fixed demo setup: two columns of weight 50 each, and a shared content provider that
 * returns "test1" and "test2" whatever the input is. The label provider shows element.toString()
 * for every column index, so each row repeats the same text in both columns.
 */
package com.belmemex.workplace.ui.tableviewer;

import com.belmemex.workplace.ui.contacts.StructuredContentProviderAdapter;
import com.belmemex.workplace.ui.contacts.TableLabelProviderAdapter;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;

public class TestTableConfigurator implements ITableViewerConfigurator {

	private IStructuredContentProvider contentProvider = new StructuredContentProviderAdapter() {

		@Override
		public Object[] getElements(Object inputElement) {

			return new Object[] { "test1", "test2" };

		}
	};

	public ITableColumnData[] getColumnsData() {
		return new ITableColumnData[] { new TableColumnData("column1", "name1", 50),
				new TableColumnData("column2", "name2", 50) };

	}

	public IStructuredContentProvider getContentProvider() {
		return contentProvider;
	}

	/**
	 * Unlike the content provider field, a new label provider is created on each call.
	 */
	public IBaseLabelProvider getLabelProvider() {
		return new TableLabelProviderAdapter() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				return element.toString();
			}

		};
	}

}
