package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;

/**
 * @category Objects
 */
public interface IObjectsContentProvider extends IContentModifier {

	/**
	 * Get dynamic space adapter.
	 * @return Dynamic space adapter associated with this viewer.  
	 */
	public IDynamicSpaceAdapter getDynamicSpaceAdapter();
	
	/**
	 * Get Class type contained by this Content Provider.
	 * @return Class type contained by this Content Provider.
	 */
	public IClassDescriptor getClassDescriptor();

	/**
	 * Get a list of elements contained by this Content Provider.
	 * @return Elements of this Content Provider.
	 */
	public List getElements();
	
	/**
	 * Get a list of selected elements.
	 * @return List of objects BObject.
	 */
	public List getSelectedElements();
	
	/**
	 * Set selected elements.
	 * @param selectedElements List of objects BObject.
	 */
	public void setSelectedElements(List selectedElements);
	
	/**
	 * Add a selection changed listener.
	 * @param listener Selection changed listener to be registered.
	 */
	public void addSelectionListener(ISelectionChangedListener listener);
	
	/**
	 * Remove a selection changed listener.
	 * @param listener Selection changed listener to be removed.
	 */
	public void removeSelectionListener(ISelectionChangedListener listener);
	
	/**
	 * Reload this content provider.
	 */
	public void reload();

}
