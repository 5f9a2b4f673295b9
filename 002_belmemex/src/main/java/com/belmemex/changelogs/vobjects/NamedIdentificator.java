package com.belmemex.changelogs.vobjects;

/**
 * Change log value object that also has a name (class name, attribute name, handler class
 * name...).
 */
public abstract class NamedIdentificator extends Identificator {

	private static final long serialVersionUID = 1L;
	private String name = null;

	public NamedIdentificator(Integer id) {
		super(id);
	}

	/**
	 * A not yet stored object (id -1) known by its name.
	 */
	public NamedIdentificator(String name) {
		super(-1);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
