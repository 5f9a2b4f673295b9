/*
 * Container built from an element: it reads the caption attribute into a multilingual caption,
 * then creates the child controls from the element's children.
 */
package com.belmemex.forms;

import com.belmemex.forms.util.LoadNodeUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UIPanel extends UIContainer
{
	protected MLCaption	caption;

	public UIPanel( Element element, UIContainer parent )
	{
		super();
		setParent( parent );

		// Attributes are read before the children are created.
		getAttributes( element );
		createControls( element );
	}

	@Override
	protected void getAttributes( Node node )
	{
		super.getAttributes( node );

		// Unlike a label, the caption gets no language or repository descriptor here.
		NamedNodeMap attrs = node.getAttributes();
		String txt = LoadNodeUtil.getStrFromNode( attrs.getNamedItem( "caption" ) );
		MLCaption ml = new MLCaption();
		ml.setCaption( txt );

		setCaption( ml );
	}

	public MLCaption getCaption()
	{
		return this.caption;
	}

	protected void initialize()
	{
	}

	public void setCaption( MLCaption caption )
	{
		this.caption = caption;
	}

	@Override
	public String toString()
	{
		String txt = super.toString();
		// caption is set in getAttributes during construction, so it is non-null here once
		// constructed.
		txt += ",Caption:" + getCaption().toString();
		txt += "]";
		return txt;
	}
}
