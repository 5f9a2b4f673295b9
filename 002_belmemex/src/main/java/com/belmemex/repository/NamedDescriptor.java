/*
 * Base for named repository elements: a name saved as the "name" attribute, a modified flag and a
 * list of change listeners. markModified sets the flag, reports the descriptor to the repository
 * and then calls each listener in the order it was added.
 */
package com.belmemex.repository;

import java.util.Vector;

import org.w3c.dom.Element;

public abstract class NamedDescriptor {

	protected String name;

	protected boolean modified;
		 
	private Vector modifiedListeners = new Vector();

	public abstract RepositoryDescriptor getRepositoryDescriptor();
	public abstract String getTagName();
	
	public void addModifiedListener(IModifiedListener listener) {
		modifiedListeners.add(listener);
	}

	public boolean removeModifiedListener(IModifiedListener listener) {
		return modifiedListeners.remove(listener);
	}

	public String getName(){
		return name;
	}

	public boolean isModified(){
		return modified;
	}

	/**
	 * Equality is by name only, so descriptors of different types with the same name are equal.
	 */
	public boolean equals(Object obj){
		if(obj instanceof NamedDescriptor){
			return ((NamedDescriptor)obj).getName().equals(name);
		}
		return false;
	}
	
	public abstract void checkName(String value) throws RepositoryException;

	protected void setModified(boolean value){
		modified = value;
	}

	public void setName(String value) throws RepositoryException {
		name = value;
	}

	protected void load(Element element) throws RepositoryException {
		// Goes through the overridable setName, so subclass checks and re-keying also run on load.
		setName(element.getAttribute("name"));
	}

	protected void save(Element element) throws RepositoryException {
		element.setAttribute("name", getName());
	}


	protected void markModified(NamedDescriptor descriptor){
		setModified(true);
		getRepositoryDescriptor().markModified(descriptor);
		for(int i =0; i< modifiedListeners.size(); i++) {
			((IModifiedListener)modifiedListeners.get(i)).modifiedHandler(descriptor);
		}
	}

	protected void dispose(){
	}
	
}
