/*
 * Acts as a form data controller over exactly one object of a workspace connection. open() builds
 * the class's first form from the form class that its descriptor names, then attaches the
 * controller so the form can reach the object and its connection. The navigation methods all
 * report that single object, so a form cannot create or move between records. Saving a form ends
 * in store(), which stores the object. Custom options are kept in a map that is private to each
 * controller.
 */
package com.belmemex.models.standard;

import com.belmemex.forms.IFormDataController;
import com.belmemex.forms.UIForm;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands where the workplace's form data controller sits (SWTFormDataController): one object of a
 * workspace connection, stored by store(); open() builds the class's first form the way
 * SWTFormFactory does, from the form class the model names.
 */
class ObjectFormController implements IFormDataController {

	private final IConnection connection;
	private final IFormDescriptor formDescriptor;
	private final IObject object;
	private final Map<String, Object> options = new HashMap<String, Object>();

	private ObjectFormController(IConnection connection, IObject object) {
		this.connection = connection;
		this.object = object;
		IClassDescriptor cd = object.getClassDescriptor();
		// This always takes the first form; a class with no forms would throw
		// ArrayIndexOutOfBoundsException here.
		this.formDescriptor = cd.getForms()[0];
	}

	static UIForm open(IConnection connection, IObject object) throws Exception {
		ObjectFormController controller = new ObjectFormController(connection, object);
		// newInstance needs a public no-argument constructor on the form class; the form then
		// reaches its object only through this controller.
		UIForm form = (UIForm) controller.formDescriptor.getFormClass().newInstance();
		form.setFormDataController(controller);
		return form;
	}

	public void dispose() {
	}

	/**
	 * The controller holds one existing object, so creating and navigating are refused.
	 */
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
		return options.get(key);
	}

	public void setCustomOption(String key, Object value) {
		options.put(key, value);
	}

	public IObject getCurrentObject() {
		return object;
	}

	public IObject getSelectedObject() {
		return object;
	}

	/**
	 * Every index maps to the one object, which is consistent with getObjectsCount returning 1 and
	 * getObjectIndex returning 0.
	 */
	public IObject getObject(int index) {
		return object;
	}

	public int getObjectIndex(IObject obj) {
		return 0;
	}

	public int getObjectsCount() {
		return 1;
	}

	public int getFormStyle() {
		return 0;
	}

	public IFormDescriptor getFormDescriptor() {
		return formDescriptor;
	}

	public void selectObject(IObject object) {
	}

	/**
	 * A form's save reaches the store through this call, using store() rather than storeSync().
	 */
	public void store() {
		object.store();
	}
}
