/*
 * Checked exception that carries a full path string and a separate part string; the constructor
 * stores both, and they can only be read afterwards through the getters.
 */
package com.belmemex.workplace.ui.exceptions;

public class FilePathDisallowedSymbolsException extends Exception{

	private static final long serialVersionUID = 4363705814858587935L;
	
	private String fullPath = "";
	private String part = "";
	
	public FilePathDisallowedSymbolsException(String fullPath, String part) {
		super();
		this.fullPath = fullPath;
		this.part = part;
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getPart() {
		return part;
	}
	
}
