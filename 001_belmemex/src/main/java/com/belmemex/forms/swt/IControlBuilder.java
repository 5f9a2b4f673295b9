package com.belmemex.forms.swt;

import org.eclipse.swt.widgets.Composite;

/**
 * Represents a control builder of custom type like UI elements. 
 * 
 *
 */
public interface IControlBuilder {
	
	/**
	 * Initialize and add new elements to the given {@link Composite}.
	 * 
	 * @param parent Multiple control container, where control will be allocated. 
	 * @return The Composite, where the control was added.
	 */
	public Composite buildControl(Composite parent);

}
