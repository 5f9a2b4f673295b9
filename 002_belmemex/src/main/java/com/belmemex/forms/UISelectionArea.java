/*
 * Input that picks a related object by name instead of a plain property: sourceAttribute names a
 * relation and a role, the available objects come from registered listeners or a default query
 * over the role's class, and the value held is the chosen object's name property. apply looks that
 * name up again among freshly loaded values and sets the relation on the bound object. validate
 * reports a missing required choice to the form as an exception.
 */
package com.belmemex.forms;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.events.ApplyEvent;
import com.belmemex.forms.events.IApplyListener;
import com.belmemex.forms.events.ISelectionAreaListener;
import com.belmemex.forms.events.UIInputEvent;
import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.OqlQuery;
import com.belmemex.repository.runtime.IRelationDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UISelectionArea extends UIInput
{
	/**
	 * Default loader: it queries every object of the role's class. Any failure, including an
	 * unresolved role, is logged and rethrown.
	 */
	private static class SelectionAreaLoadValues implements ISelectionAreaListener
	{
		public void onLoadValues( UIInputEvent event )
		{
			// The event carries the selection area itself, and the loaded collection is handed
			// back through setValues.
			UISelectionArea area = (UISelectionArea) event.getInput();
			UIForm form = area.getForm();
			Collection coll = null;
			try
			{
				OqlQuery qq = form.getConnection()
				        .createOqlQuery( area.getSourceRole().getClassDescriptor(), null );
				coll = form.getConnection().getCollectionByOql( qq, null );
			}
			catch ( Exception e )
			{
				log.error( area.getName() + ": cannot load values: " + e );
				throw new RuntimeException( e );
			}
			area.setValues( coll );
		}
	}

	private static final Log	log			= LogService.getLog( UISelectionArea.class );

	/**
	 * Holds whatever the latest loader passed to setValues; getAvialValues returns it.
	 */
	private Collection			values		= null;
	private Collection			listeners	= new ArrayList();

	private IRoleDescriptor		sourceRole;
	private IRelationDescriptor	sourceRelation;

	/**
	 * UIInput's constructor calls the overridden getAttributes and initialize before this class's
	 * field initializers run, so listeners and values are only set after those calls;
	 * sourceRelation and sourceRole have no initializer, so what getAttributes assigns to them
	 * survives.
	 */
	public UISelectionArea( Node node, UIContainer parent )
	{
		super( node, parent );
	}

	public void addListener( ISelectionAreaListener listener )
	{
		listeners.add( listener );
	}

	@Override
	protected void getAttributes( Node node )
	{
		// UIInput also tries the same string as a plain attribute of the class descriptor.
		super.getAttributes( node );
		NamedNodeMap attrs = node.getAttributes();
		String txt = LoadNodeUtil.getStrFromNode( attrs.getNamedItem( "sourceAttribute" ) );

		// sourceAttribute must have the form "relation.role". A missing token, an unknown relation
		// or an unknown role throws, and the exception is logged. sourceRelation or sourceRole
		// is then left null, apply only logs, and getRequired returns false.
		try
		{
			// sourceAttribute has the form "relation.role"
			StringTokenizer stk = new StringTokenizer( txt, "." );
			String relationName = stk.nextToken();
			String roleName = stk.nextToken();

			sourceRelation = getForm().getConnection().getRepositoryDescriptor()
			        .getRelation( relationName );
			sourceRole = sourceRelation.getRole( roleName );

			log.info( "Rel: " + sourceRelation.getName() );
			log.info( "Role: " + sourceRole.getClassDescriptor().getFullName() );
		}
		catch ( Exception e )
		{
			log.error( getName() + ": cannot resolve sourceAttribute '" + txt + "': " + e );
		}
	}

	/**
	 * Each call reloads the available values; objects are compared by their name property and,
	 * with duplicates, the last match in iteration order is returned.
	 */
	private AObject findObject( String name )
	{
		AObject res = null;
		Collection coll = getAvialValues();
		Iterator itr = coll.iterator();
		while ( itr.hasNext() )
		{
			AObject obj = (AObject) itr.next();
			if ( obj.getProperty( "name" ).equals( name ) )
			{
				res = obj;
			}
		}
		return res;
	}

	/**
	 * Each listener is expected to store its result through setValues; after all have run,
	 * whatever values holds is returned, so a listener that stores nothing leaves the previous
	 * collection. The default loader is used only when no listener is registered.
	 */
	public Collection getAvialValues()
	{
		UIInputEvent event = new UIInputEvent( this );
		if ( !listeners.isEmpty() )
		{
			Iterator itr = listeners.iterator();
			while ( itr.hasNext() )
			{
				ISelectionAreaListener listener = (ISelectionAreaListener) itr.next();
				listener.onLoadValues( event );
			}
		}
		else
		{
			SelectionAreaLoadValues handler = new SelectionAreaLoadValues();
			handler.onLoadValues( event );
		}
		return values;
	}

	/**
	 * The argument must be a String name. The name is held while the available values load, so a
	 * failing load leaves it in place; it stays only when a matching object exists among the
	 * available values. An unknown name leaves null.
	 */
	public void setValue( Object value )
	{
		String nn = ((String) value);
		// Each super.setValue call reports to the form again, so the form sees this interim name
		// and then the final name or null.
		super.setValue( nn );
		System.out.println( "Trying to set object: " + nn );
		if ( LoadNodeUtil.isEmptyString( nn ) )
		{
			super.setValue( null );
		}
		else
		{
			AObject tmp = findObject( nn );
			if ( tmp != null )
			{
				super.setValue( tmp.getProperty( "name" ) );
			}
			else
			{
				super.setValue( null );
			}
		}
	}

	public void apply()
	{
		if ( getIcebergObject() == null || sourceRelation == null || sourceRole == null )
		{
			log.error( getName() + ": something wrong" );
			log.error( getName() + ": Object :" + getIcebergObject() );
			log.error( getName() + ": sourceRelation :" + sourceRelation );
			log.error( getName() + ": sourceRole :" + sourceRole );
			return;
		}

		String errTxt = checkValidValue( getValue() );
		if ( errTxt != null )
			return;

		Object newValue = getValue();
		if ( newValue != null )
		{
			String nn = (String) newValue;
			// findObject runs a fresh load, so the object is looked up among current values; a
			// name no longer present sets the relation to null.
			getIcebergObject().setObjectByRelation( sourceRelation.getName(),
							sourceRole.getName(), findObject( nn ) );
		}
		else
		{
			getIcebergObject()
			        .setObjectByRelation( sourceRelation.getName(), sourceRole.getName(), null );
		}
	}

	public void validate()
	{
		// Unlike UIInput.validate, an exception from a listener propagates and stops validation.
		List l = getApplyListeners();
		for ( int i = 0; i < l.size(); i++ )
		{
			( (IApplyListener) l.get( i ) ).doApply( new ApplyEvent( this ) );
		}

		if ( getIcebergObject() != null && sourceRelation != null && sourceRole != null )
		{
			String errTxt = checkValidValue( getValue() );
			if ( errTxt != null )
				return;

			Object newValue = getValue();
			// A missing required choice is added to the form as an exception captioned with the
			// relation, not reported through markInvalid.
			if ( newValue == null && getRequired() )
			{
				UIFormException e = new UIFormException( sourceRelation.getCaption() + " : " );
				getForm().addException( e );
			}
		}
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		System.out.println( getName() + ": Initializing " );
		if ( getIcebergObject() != null )
		{
			try
			{
				// The related object's name is fed through setValue; a missing related object or
				// unresolved relation throws and is only printed.
				setValue( getIcebergObject().getObjectByRelation( sourceRelation.getName(),
								sourceRole.getName() ).getProperty( "name" ) );
			}
			catch ( Exception e )
			{
				System.out.println( getName() + ": Error initializing control!" );
			}
		}
	}

	@Override
	public boolean getRequired()
	{
		// True only when the role's cardinality is 0; without a resolved role the area is never
		// required.
		boolean res = false;
		if ( sourceRole != null )
			res = ( sourceRole.getCardinality() == 0 );
		return res;
	}

	public String getRelationAttribute()
	{
		// Rebuilds the "relation.role" string from the resolved descriptors; both must be
		// resolved.
		return sourceRelation.getName() + "." + sourceRole.getName();
	}

	public void setValues( Collection collection )
	{
		values = collection;
	}

	/**
	 * Package-private so the default loader can reach the role's class descriptor.
	 */
	IRoleDescriptor getSourceRole()
	{
		return sourceRole;
	}
}
