/*
 * Adapts a single object to the IFormDataController interface so a form can show it on its own.
 * Every index and selection resolves to that object, creating and navigating are switched off, and
 * saving calls the object's own store. Custom options live in a map held by each instance.
 */
package com.belmemex.workplace.ui;

import com.belmemex.forms.IFormDataController;
import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IFormDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;

public class SimpleFormDataController implements IFormDataController{

	IConnection connection;
	IFormDescriptor formDescriptor;
	IObject icebergObject;
	private Map customOptions;
	
	public SimpleFormDataController(IConnection connection,
			IFormDescriptor formDescriptor, AObject icebergObject) {
		super();
		this.connection = connection;
		this.formDescriptor = formDescriptor;
		this.icebergObject = icebergObject;
		// Options start empty, so getCustomOption returns null for any key never set, and setting
		// a key again replaces its value.
		customOptions = new HashMap();
	}

	public void dispose() {
	}

	public boolean canCreateNew() {
		return false;
	}

	public boolean canNavigate() {
		return false;
	}

	public IObject createNew() {
		return null;
	}

	public IConnection getConnection() {
		return connection;
	}

	public Object getCustomOption(String key) {
		return customOptions.get(key);
	}

	public IObject getCurrentObject() {
		return icebergObject;
	}

	public IFormDescriptor getFormDescriptor() {
		return formDescriptor;
	}

	public int getFormStyle() {
		return SWT.APPLICATION_MODAL;
	}

	public int getObjectIndex(IObject obj) {
		return 0;
	}

	public int getObjectsCount() {
		return 1;
	}

	/**
	 * The index is ignored, which matches getObjectsCount of 1 and getObjectIndex of 0.
	 */
	public IObject getObject(int index) {
		return icebergObject;
	}

	public IObject getSelectedObject() {
		return icebergObject;
	}

	public void selectObject(IObject object) {
	}

	public void setCustomOption(String key, Object value) {
		customOptions.put(key, value);
	}

	public void store() {
		icebergObject.store();
	}
}
