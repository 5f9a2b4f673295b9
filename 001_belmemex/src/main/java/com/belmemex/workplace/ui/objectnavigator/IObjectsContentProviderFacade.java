package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.objectmanager.IObjectChangeListener;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;

/**
 * Root interface for Repository Tree and for Custom layout Content Provider.
 * 
 * @category Objects
 */
public interface IObjectsContentProviderFacade extends IObjectsContentProvider, IObjectChangeListener, IStructuredContentProvider, ITableLabelProvider {

	/**
	 * Disposes the provider in both of its roles. Declared here because the content provider
	 * and the label provider interfaces both declare it.
	 */
	public void dispose();
}
