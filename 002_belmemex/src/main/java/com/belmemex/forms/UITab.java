/*
 * Tab container whose only children are tab items: createControls replaces the inherited child
 * creation and wraps each child element named tabItem in a UITabItem.
 */
package com.belmemex.forms;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UITab extends UIContainer
{
	public UITab( Element element, UIContainer parent )
	{
		super();
		setParent( parent );

		getAttributes( element );
		createControls( element );
	}

	@Override
	protected void getAttributes( Node node )
	{
		super.getAttributes( node );
	}

	protected void initialize()
	{
	}

	@Override
	protected void createControls( Element element )
	{
		// Clearing first keeps repeated calls from duplicating items; text nodes and elements with
		// other names are skipped, and the name match ignores case.
		items.clear();
		NodeList nl = element.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ )
		{
			Node n = nl.item( i );
			if ( n instanceof Element )
			{
				Element e = (Element) n;
				String name = e.getNodeName();
				if ( name != null )
					if ( name.equalsIgnoreCase( "tabItem" ) )
						addChild( new UITabItem( e, this ) );
			}
		}
	}

	@Override
	public String toString()
	{
		String txt = super.toString();
		txt += ",:" + this.name;
		txt += "]";
		return txt;
	}
}
