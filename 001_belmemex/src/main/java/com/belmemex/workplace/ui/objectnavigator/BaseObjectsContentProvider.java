/*
 * Base for table providers that hold a dynamic space adapter and a TabularObjectsLayout and take
 * column images from that layout. Label listeners are ignored, and isLabelProperty always returns
 * false.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Abstract class for ObjectsContentProvider
 * 
 */
public abstract class BaseObjectsContentProvider implements IObjectsContentProviderFacade, ITableColorProvider {

	/**
	 * Stays null until setLayout is called.
	 */
	protected TabularObjectsLayout layout;

	protected IDynamicSpaceAdapter dsAdapter;

	/**
	 * Create with DynamicSpaceAdapter
	 * 
	 * @param dsAdapter
	 *            dynamic space adapter
	 */
	public BaseObjectsContentProvider(IDynamicSpaceAdapter dsAdapter) {
		super();
		this.dsAdapter = dsAdapter;
	}

	/**
	 * Set the layout
	 * 
	 * @param layout
	 *            TabularObjectsLayout
	 */
	public void setLayout(TabularObjectsLayout layout) {
		this.layout = layout;
	}

	public void dispose() {
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		// Delegates to the layout, so setLayout must be called before the viewer asks for images,
		// or this throws NullPointerException.
		return layout.getRowImage(element, columnIndex);
	}

	public TabularObjectsLayout getLayout() {
		return layout;
	}

	public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
		return dsAdapter;
	}

}
