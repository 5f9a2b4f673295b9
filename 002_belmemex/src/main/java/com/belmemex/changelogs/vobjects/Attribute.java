/*
 * Named, numbered attribute record that can point back to the Clazz it belongs to.
 */
package com.belmemex.changelogs.vobjects;

public class Attribute extends NamedIdentificator {

	private static final long serialVersionUID = 4603176697998882918L;
	private String value = "";
	private Clazz clazz = null;

	public Attribute(Integer id) {
		super(id);
	}

	public void setClazz(Clazz clazz) {
		this.clazz = clazz;
	}

	public Clazz getClazz() {
		return clazz;
	}

}
