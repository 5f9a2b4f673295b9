package com.belmemex.workplace.ui.tableviewer.reflect;

import com.belmemex.workplace.ui.contacts.TableLabelProviderAdapter;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.IReflectObject;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Provides column texts and images for a table whose model is an array of {@link IReflectObject} elements.
 * 
 */
public class ReflectObjectTableLabelProvider extends TableLabelProviderAdapter {

	private TableViewer tableViewer;

	public ReflectObjectTableLabelProvider(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}

	/**
	 * Represent the {@link String} for every {@link IReflectObject} element in the column with index
	 * columnIndex. The content of every column is figured out using columns properties i.e. column name that
	 * correspond to field name of our data model.
	 */
	public String getColumnText(Object element, int columnIndex) {

		Object result = "";
		if (element instanceof IReflectObject) {
			IReflectObject reflectObject = (IReflectObject) element;

			Object[] columnProperties = tableViewer.getColumnProperties();

			if (columnProperties != null && columnIndex < columnProperties.length) {

				Object value = reflectObject.getValue((String) columnProperties[columnIndex], reflectObject);
				if (value != null) {
					result = getTextFromObject(value);
				}

			}

		}
		return (String) result;
	}

	/**
	 * Retrieves an image for the column property of {@link IReflectObject} element
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		Image image = null;
		if (element instanceof IReflectObject) {
			IReflectObject reflectObject = (IReflectObject) element;
			Object checkedColumn = null;
			Object[] columnProperties = tableViewer.getColumnProperties();
			if (columnProperties != null && columnIndex < columnProperties.length) {
				image = reflectObject.getImage(reflectObject, (String) columnProperties[columnIndex],
						columnIndex);
			}
		}
		return image;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	String getTextFromObject(Object fieldValue) {

		return fieldValue.toString();
	}
}
