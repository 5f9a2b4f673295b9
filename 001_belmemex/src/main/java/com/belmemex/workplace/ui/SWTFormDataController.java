/*
 * Supplies a business form with its object, connection and object list, drawing them from an
 * objects content provider. The first two constructors register the controller as a selection
 * listener on that provider. While canNavigate holds, currentObject then follows the navigator
 * selection, until dispose removes the listener. The folder constructor has no provider and takes
 * the connection from the folder instead. store() links a new object that has no folder to the
 * provider, or marks an existing one as externally modified, before saving.
 */
package com.belmemex.workplace.ui;

import com.belmemex.database.Personal;
import com.belmemex.forms.IFormDataController;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Implementation of Eclipse specific data controller.
 */
public class SWTFormDataController implements IFormDataController, ISelectionChangedListener {

	/**
	 * The object the form shows, set by a constructor, by createNew, by a selection change, or
	 * lazily from the selection in getCurrentObject.
	 */
	private IObject currentObject;

	private IObjectsContentProvider objectsContentProvider;
	
	private IFormDescriptor formDescriptor;

	private int style = 0;
	
	/**
	 * Named options the form stores and reads back. Setting the same name again replaces the
	 * value, and a name never set gives null.
	 */
	private Map customOptions;

	private Folder folder;
	
	public SWTFormDataController(IFormDescriptor aFormDescriptor,
		IObjectsContentProvider aObjectsContentProvider) {
		super();
		this.objectsContentProvider = aObjectsContentProvider;
		this.formDescriptor = aFormDescriptor;
		customOptions = new HashMap();
		// Only dispose undoes this registration, so a controller that is never disposed keeps
		// receiving selection events.
		aObjectsContentProvider.addSelectionListener(this);
	}

	public SWTFormDataController(IFormDescriptor aFormDescriptor,
			IObjectsContentProvider aObjectsContentProvider, BObject aCurrentObject) {
		
		this(aFormDescriptor, aObjectsContentProvider);
		this.currentObject = aCurrentObject;
	}
	
	/**
	 * This constructor registers no content provider and no listener, so getConnection uses the
	 * folder.
	 */
	public SWTFormDataController(IFormDescriptor aFormDescriptor,
			Folder aFolder, BObject aCurrentObject) {
		
		super();
		this.formDescriptor = aFormDescriptor;
		customOptions = new HashMap();
		this.currentObject = aCurrentObject;
		folder = aFolder;
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#getCustomOption(java.lang.String)
	 */
	public Object getCustomOption(String aName) {
		return customOptions.get(aName);
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#setCustomOption(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setCustomOption(String aName, Object aValue) {
		customOptions.put(aName, aValue);
	}
	
	/*
	 * @see com.belmemex.forms.IFormDataController#canCreateNew()
	 */
	public boolean canCreateNew() {
		
		if (objectsContentProvider == null) return false;
		
		// Creation needs a provider whose class descriptor exists and differs from the
		// repository's BObject descriptor; a navigator on the base class, or on no class, cannot
		// create. canNavigate applies the same test.
		return (objectsContentProvider.getClassDescriptor() != null
		&& !objectsContentProvider.getClassDescriptor().equals(
			objectsContentProvider.getDynamicSpaceAdapter().getConnection().getRepositoryDescriptor()
			.getClassDescriptor(BObject.class)));
	}

	/*
	 * @see com.belmemex.forms.IFormDataController#canNavigate()
	 */
	public boolean canNavigate() {

		if (objectsContentProvider == null) return false;

		return (objectsContentProvider.getClassDescriptor() != null && !objectsContentProvider
				.getClassDescriptor().equals(
						objectsContentProvider.getDynamicSpaceAdapter().getConnection().getRepositoryDescriptor().getClassDescriptor(BObject.class)));
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#createNew()
	 */
	public IObject createNew() {
		if (canCreateNew()) {
			// The new instance replaces currentObject, so the form switches to it, but it is not
			// stored here.
			currentObject = (BObject) objectsContentProvider
					.getDynamicSpaceAdapter().getConnection().newObjectInstance(
							objectsContentProvider.getClassDescriptor());
			return currentObject;
		} else {
			return null;
		}
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#getConnection()
	 */
	public IConnection getConnection() {
		if (objectsContentProvider == null) {
			return folder.getConnection();
		} else
		return objectsContentProvider.getDynamicSpaceAdapter().getConnection();
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#getCurrentObject()
	 */
	public IObject getCurrentObject() {
		// With no current object, the first selected element is taken and kept; with an empty
		// selection the result stays null.
		if (currentObject == null) {
			List selected = objectsContentProvider.getSelectedElements();
			if (selected != null && selected.size() > 0) {
				currentObject = (BObject) selected.get(0);
			}
		}

		return currentObject;
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#getFormDescriptor()
	 */
	public IFormDescriptor getFormDescriptor() {
		return formDescriptor;
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#getFormStyle()
	 */
	public int getFormStyle() {
		return style;
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#getObject(int)
	 */
	public IObject getObject(int aObjectIndex) {
		IObject theObject = null;
		// An index at or past the size gives null instead of throwing; with 3 elements, index 3
		// returns null.
		if (objectsContentProvider.getElements().size() > aObjectIndex) {
			theObject = (IObject) objectsContentProvider.getElements().get(
					aObjectIndex);
		}
		return theObject;
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#getObjectIndex(com.belmemex.objectmanager.IObject)
	 */
	public int getObjectIndex(IObject aObject) {
		int theResult = objectsContentProvider.getElements().indexOf(aObject);
		// An object not in the list maps to 0, the same index as the first element.
		if (theResult < 0) {
			theResult = 0;
		}
		return theResult;
	}

	public int getObjectsCount() {
		return objectsContentProvider.getElements().size();
	}

	public IObject getSelectedObject() {
		IObject theObject = null;
		List theSelection = objectsContentProvider.getSelectedElements();
		if (theSelection != null && theSelection.size() > 0) {
			theObject = (IObject) theSelection.get(0);
		}
		return theObject;
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#selectObject(com.belmemex.objectmanager.IObject)
	 */
	public void selectObject(IObject aObject) {
		List selection = new ArrayList();
		selection.add(aObject);
		objectsContentProvider.setSelectedElements(selection);
	}

	/**
	 * @see com.belmemex.forms.IFormDataController#setFormStyle(int)
	 */
	public void setFormStyle(int aStyle) {
		style = aStyle;
	}

	/*
	 * @see com.belmemex.forms.IFormDataController#store()
	 */
	public void store() {
		
		// A new BObject that belongs to no folder is linked through the content provider before it
		// is saved.
		if (!currentObject.isPersistent() && currentObject instanceof BObject){
			Collection folders = ((BObject)currentObject).getFolders();
			if (folders == null || folders.size() <= 0)
			    objectsContentProvider.linkObject((BObject) currentObject);
		} else {
			BObject obj = (BObject) currentObject;
			User createdBy = obj.getCreatedBy();
			// An existing object is marked externally modified unless it is already marked or was
			// created by the current account from Personal. The flag is set before store(), so it
			// is saved with the object.
			if (obj.isExternallyModified() ||
				   (createdBy != null && createdBy.getAccountId().equals(Personal.getAccount().getAccountId())) )
			{
				// already marked, or modified by its creator
			} else {
				obj.setExternallyModified(new Boolean(true));
			}
				
		}
		
		currentObject.store();
	}

	public void dispose() {
		if (objectsContentProvider != null) {
			objectsContentProvider.removeSelectionListener(this);
		}
	}

	/*
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent aEvent) {
		// The selection is followed only when the form can navigate. An empty selection clears
		// currentObject, so getCurrentObject later falls back to the provider's selection.
		if (canNavigate()) {
			if (!aEvent.getSelection().isEmpty()) {
				currentObject = (BObject) ((IStructuredSelection)aEvent.getSelection()).getFirstElement();
			} else currentObject = null;
		}
	}

}
