/*
 * Records an import by name and version, kept in the "name" and "version" attributes; the
 * one-argument constructor uses "?" as the version.
 */
package com.belmemex.repository;

import org.w3c.dom.Element;

public class ImportDescriptor {
	protected String name;
	protected String version;

	public ImportDescriptor(){
	}

	public ImportDescriptor(String name){
		this(name, "?");
	}

	public ImportDescriptor(String name, String version){
		this.name = name;
		this.version = version;
	}

	public String getName(){
		return name;
	}

	public String getVersion(){
		return version;
	}

	public void setName(String value){
		name = value;
	}

	public void setVersion(String value){
		version = value;
	}

	protected void load(Element element) throws RepositoryException {
		setName(element.getAttribute("name"));
		setVersion(element.getAttribute("version"));
	}

	protected void save(Element element) throws RepositoryException {
		element.setAttribute("name", getName());
		element.setAttribute("version", getVersion());
	}

	/**
	 * Only names are compared, so ("x","1") equals ("x","2"); hashCode also uses only the name,
	 * which keeps the two consistent.
	 */
	public boolean equals(Object obj){
		boolean result = false;
		if(obj instanceof ImportDescriptor){
			result = ((ImportDescriptor)obj).getName().equals(getName());
		}
		return result;
	}

	public int hashCode(){
		return name.hashCode();
	}
}
