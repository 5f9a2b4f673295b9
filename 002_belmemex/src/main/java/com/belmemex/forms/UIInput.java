/*
 * Binds a form input to one attribute of the form's bound object: the constructor reads the node's
 * XML attributes, resolves the source attribute descriptor and loads the current property value.
 * setValue stores edits and reports each one to the form as modified or invalid. validate runs the
 * apply listeners and then the required check, and apply writes the value back as a property.
 * Subclasses refine validation through checkValidValue and conversion through prepareValue, and
 * updateValue reloads the value from the object.
 */
package com.belmemex.forms;

import com.belmemex.forms.events.ApplyEvent;
import com.belmemex.forms.events.IApplyListener;
import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class UIInput extends UIComponent
{
	protected boolean		readOnly		= false;
	protected boolean		password;

	protected String		sourceAttributeString;

	private IAttributeDescriptor	sourceAttribute;
	private Object			value;
	private boolean			permited		= true;

	private List			applyListenerList	= new Vector();

	/**
	 * getAttributes must run before initialize, because initialize reads the sourceAttribute that
	 * getAttributes resolves; subclass overrides of both are dispatched from here.
	 */
	public UIInput( Node node, UIContainer parent )
	{
		setParent( parent );
		getAttributes( node );
		initialize();
	}

	/**
	 * Registers a listener that is invoked when the control is validated.
	 */
	public void addApplyListener( IApplyListener applyListener )
	{
		applyListenerList.add( applyListener );
	}

	/**
	 * Writes the value to the bound object's property named by the source attribute. It returns
	 * without writing when there is no object, no source attribute, or checkValidValue reports an
	 * error; apply listeners are not run here.
	 */
	public void apply()
	{
		if ( getIcebergObject() == null )
			return;

		IAttributeDescriptor descr = getSourceAttribute();
		if ( descr == null )
			return;

		Object newValue = getValue();
		String errTxt = checkValidValue( getValue() );
		if ( errTxt != null )
			return;

		getIcebergObject().setProperty( sourceAttribute.getName(), newValue );
	}

	public List getApplyListeners()
	{
		return this.applyListenerList;
	}

	@Override
	protected void getAttributes( Node node )
	{
		super.getAttributes( node );

		NamedNodeMap attrs = node.getAttributes();
		// The same name is looked up as an attribute of the class descriptor; without a class
		// descriptor sourceAttribute stays null, and getMaxLenght and getRequired then fall back
		// to 0 and false.
		sourceAttributeString = LoadNodeUtil.getStrFromNode( attrs.getNamedItem( "sourceAttribute" ) );
		IClassDescriptor cdescr = getClassDescriptor();
		if ( cdescr != null )
			if ( !sourceAttributeString.equals( "" ) )
				setSourceAttribute( cdescr.getAttributeDescriptor( sourceAttributeString ) );

		// A non-empty onApply name registers an ApplyListener bound to the form, which validate
		// later calls.
		String nm = LoadNodeUtil.getStrFromNode( attrs.getNamedItem( "onApply" ) );
		if ( !nm.equalsIgnoreCase( "" ) )
		{
			addApplyListener( new ApplyListener( getForm(), nm ) );
		}

		readOnly = LoadNodeUtil.getBoolFromNode( attrs.getNamedItem( "readOnly" ) );
		password = LoadNodeUtil.getBoolFromNode( attrs.getNamedItem( "password" ) );
	}

	/**
	 * Returns the attribute's declared length, or 0 when no source attribute is bound.
	 */
	public int getMaxLenght()
	{
		return sourceAttribute != null ? sourceAttribute.getLength() : 0;
	}

	public boolean getRequired()
	{
		return ( sourceAttribute != null ) ? sourceAttribute.isRequired() : false;
	}

	public IAttributeDescriptor getSourceAttribute()
	{
		return sourceAttribute;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	protected void initialize()
	{
		if ( getIcebergObject() != null )
		{
			try
			{
				// A failing property read is ignored, leaving value null.
				if ( sourceAttribute != null )
					setValue( getIcebergObject().getProperty( sourceAttribute.getName() ) );
			}
			catch ( Exception e )
			{
			}
		}
	}

	public boolean isPassword()
	{
		return password;
	}

	public boolean isReadOnly()
	{
		return this.readOnly;
	}

	public void removeApplyListener( IApplyListener applyListener )
	{
		applyListenerList.remove( applyListener );
	}

	public void setReadOnly( boolean readOnly )
	{
		this.readOnly = readOnly;
	}

	protected void setSourceAttribute( IAttributeDescriptor sourceAttribute )
	{
		this.sourceAttribute = sourceAttribute;
	}

	/**
	 * Empty strings count as null. Otherwise checkValidValue sees the raw argument while the
	 * stored value is what prepareValue returns. For example "" stores null and marks the control
	 * modified, but the required check further down runs only when the argument itself is null, so
	 * "" skips it.
	 */
	public void setValue( Object value )
	{
		if ( value == null || value.equals( "" ) )
		{
			this.value = null;
			getForm().markModified( this );
		}
		else
		{
			String errTxt = checkValidValue( value );

			this.value = prepareValue( value );

			if ( errTxt != null )
			{
				getForm().markInvalid( this, errTxt );
			}
			else
			{
				getForm().markModified( this );
			}
		}

		if ( value == null )
		{
			String errTxt = checkRequeredValue();
			if ( errTxt != null )
				getForm().markInvalid( this, errTxt );
		}
	}

	protected Object prepareValue( Object value )
	{
		return value;
	}

	/**
	 * Each apply listener runs in order; an exception from one marks the control invalid with its
	 * message and does not stop the rest. The required check runs after all listeners.
	 */
	public void validate()
	{
		for ( int i = 0; i < applyListenerList.size(); i++ )
		{
			try
			{
				( (IApplyListener) applyListenerList.get( i ) ).doApply( new ApplyEvent( this ) );
			}
			catch ( Exception e )
			{
				getForm().markInvalid( this, e.getMessage() );
			}
		}

		String errTxt = checkRequeredValue();
		if ( errTxt != null )
			getForm().markInvalid( this, errTxt );
	}

	public String checkValidValue( Object value )
	{
		return null;
	}

	/**
	 * Returns the localized REQUIRED_FIELD message with the attribute caption when the control is
	 * required and its value is null or empty; returns null when there is no bound object or
	 * source attribute.
	 */
	public final String checkRequeredValue()
	{
		if ( getIcebergObject() == null )
			return null;

		IAttributeDescriptor descr = getSourceAttribute();
		if ( descr == null )
			return null;

		Object newValue = getValue();
		String errTxt = null;
		if ( getRequired() )
			if ( newValue == null || LoadNodeUtil.isEmptryValue( newValue ) )
				errTxt = Message.getMessage( "REQUIRED_FIELD", getForm().getLanguageDescriptor(),
								new String[]
								{ sourceAttribute.getCaption( getForm().getLanguageDescriptor() ) } );
		return errTxt;
	}

	@Override
	public void updateValue()
	{
		if ( getIcebergObject() != null )
		{
			if ( sourceAttribute != null )
			{
				// Clearing first means a failing property read leaves the value null before the
				// parent update runs.
				value = null;
				try
				{
					setValue( getIcebergObject().getProperty( sourceAttribute.getName() ) );
				}
				catch ( Exception e )
				{
				}
			}
		}
		super.updateValue();
	}
}
