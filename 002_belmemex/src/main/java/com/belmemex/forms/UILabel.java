/*
 * Builds a label from a form node: the caption attribute becomes a multilingual caption tied to
 * the form language and, when resolvable, to the repository and the named source attribute.
 * isRequired lets the label reflect whether the field it describes is required.
 */
package com.belmemex.forms;

import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UILabel extends UIComponent
{
	private MLCaption				caption;
	private IAttributeDescriptor	sourceAttribute;
	private String					sourceAttributeString	= null;

	public UILabel( Node node, UIContainer parent )
	{
		super();
		setParent( parent );
		getAttributes( node );
	}

	@Override
	protected void getAttributes( Node node )
	{
		super.getAttributes( node );

		NamedNodeMap attrs = node.getAttributes();
		IClassDescriptor cdescr = getClassDescriptor();

		String txt = LoadNodeUtil.getStrFromNode( attrs.getNamedItem( "caption" ) );
		MLCaption ml = new MLCaption();
		ml.setCaption( txt );
		ml.setLanguaugeDescriptor( getLanguageDescriptor() );
		if ( cdescr != null )
			ml.setRepositoryDescriptor( cdescr.getRepositoryDescriptor() );
		
		setCaption( ml );
		
		txt = LoadNodeUtil.getStrFromNode( attrs.getNamedItem( "sourceAttribute" ) );
		// sourceAttributeString is kept even when the descriptor lookup fails, which lets
		// isRequired fall back to a selection area; without a class descriptor neither field is
		// set.
		if ( cdescr != null )
		{
			if ( !LoadNodeUtil.isEmptyString( txt ) )
			{
				IAttributeDescriptor sda = cdescr.getAttributeDescriptor( txt );
				setSourceAttribute( sda );
				sourceAttributeString = txt;
				if ( sda != null )
				{
					ml.setSourceAttribute( sda );
				}
			}
		}

	}

	public MLCaption getCaption()
	{
		return this.caption;
	}

	public IAttributeDescriptor getSourceAttribute()
	{
		return this.sourceAttribute;
	}

	protected void initialize()
	{
	}

	/**
	 * A resolved attribute decides directly; otherwise the stored name is matched against the
	 * form's selection areas, and that area's getRequired decides. With neither, this returns
	 * false.
	 */
	public boolean isRequired()
	{
		boolean result = false;
		if ( sourceAttribute != null )
		{
			result = sourceAttribute.isRequired();
		}
		else if ( sourceAttributeString != null )
		{
			UISelectionArea input = getForm().findSelectionArea( sourceAttributeString );
			if ( input != null )
				result = input.getRequired();
		}
		return result;
	}

	public void setCaption( MLCaption caption )
	{
		this.caption = caption;
	}

	private void setSourceAttribute( IAttributeDescriptor sourceAttribute )
	{
		this.sourceAttribute = sourceAttribute;
	}
}
