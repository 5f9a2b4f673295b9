/*
 * Configures a two-column key and value table. Subclasses turn the viewer input into
 * IKeyValueObject rows through getObjects. The content provider returns those rows, and the label
 * provider shows the key in column 0 and the value in column 1. Headers default to "Key" and
 * "Value", and the widths split 30 to 70.
 */
package com.belmemex.workplace.ui.tableviewer;

import com.belmemex.workplace.ui.contacts.StructuredContentProviderAdapter;
import com.belmemex.workplace.ui.contacts.TableLabelProviderAdapter;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;

public abstract class KeyValueObjectTableConfigurator implements ITableViewerConfigurator {

	public ITableColumnData[] getColumnsData() {
		ITableColumnData[] columnDatas = new ITableColumnData[2];
		
		// Both columns carry Integer 0 as their data object, so an adjuster gives them the same
		// column property text, "0".
		columnDatas[0] = new TableColumnData(new Integer(0), getKeyColumnName(), 30);
		columnDatas[1] = new TableColumnData(new Integer(0), getValueColumnName(), 70);
		
		return columnDatas;
	}

	public IStructuredContentProvider getContentProvider() {

		return new StructuredContentProviderAdapter() {
			
			@Override
			public Object[] getElements (Object inputElement) {
				// Called again each time the viewer asks for elements, so subclasses build a fresh
				// row array for each input.
				return getObjects(inputElement);
			}
		};
	}

	public IBaseLabelProvider getLabelProvider() {
		return new TableLabelProviderAdapter() {
			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				return getColumnElementText(element, columnIndex);
			}
		};
	}
	
	/**
	 * Package-private, so only classes in this package can implement or override it.
	 */
	abstract IKeyValueObject[] getObjects(Object inputElement);
	
	/**
	 * Returns an empty text for elements that are not key and value objects and for any column
	 * index other than 0 or 1.
	 */
	protected String getColumnElementText(Object element, int columnIndex) {
		String columnText = "";
		
		if (element instanceof IKeyValueObject) {
			IKeyValueObject keyValueObject = (IKeyValueObject) element;
			
			switch (columnIndex) { 
				case 0 : columnText = keyValueObject.getKey(); break; 
				case 1 : columnText = keyValueObject.getValue(); break; 
			}
		}
		
		return columnText;
	}

	String getKeyColumnName() {
		return "Key";
	}
	
	String getValueColumnName() {
		return "Value";
	}
}
