/*
 * A tab page that is built and captioned exactly like a panel.
 */
package com.belmemex.forms;

import org.w3c.dom.Element;

public class UITabItem extends UIPanel
{
	public UITabItem( Element element, UIContainer parent )
	{
		super( element, parent );
	}
}
