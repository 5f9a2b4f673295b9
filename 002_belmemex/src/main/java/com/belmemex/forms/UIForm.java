package com.belmemex.forms;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.repository.RepositoryException;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.repository.runtime.ILanguageDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Common ancestor of all forms.
 */
public class UIForm extends UIContainer implements EntityResolver {

    private static final Log log = LogService.getLog( UIForm.class );

    /* States of form */
    public final static int FORM_NORMAL_STATE = 0;
    /**
     * In FORM_ERROR_STATE, apply, executeCommand, validate and save do nothing until the state is
     * reset to normal.
     */
    public final static int FORM_ERROR_STATE = 1;

    // *********************************************************************************
    // ------------------------------------ Properties ---------------------------------
    // *********************************************************************************
    private IFormDataController controller;
    private List formChangeListeners;
    private List modifyDataListeners;
    private MLCaption caption;
    private HashMap controls;
    private List exceptionList;
    private String objectBean;
    private Properties props;
    private int state;
    private String message;
    private Map eventsMap;
    private boolean modified = false;

    /**
     * Collection of invalid input components
     */
    private Map invalidComponents;
    private boolean hasButtonBar = true;

    /**
     * While true, markModified and markInvalid only set the modified flag. Listeners are not
     * called and the state is unchanged; updateValue sets it while reloading values.
     */
    private boolean blockNotification = false;

    /**
     * Constructor for child class
     */
    public UIForm() {
        // Set default size of form
        setWidth( 400 );
        // Collections and controls are created only by setFormDataController, so a form built with
        // this constructor needs that call before listeners, controls or exceptions are used.
        setHeight( 300 );
    }

    /**
     * Constructor for UIForm
     * 
     * @param controller
     *            data controller connected to the Form.
     */
    public UIForm( IFormDataController controller ) {
        setFormDataController( controller );
    }

    /**
     * Replaces every collection and rebuilds the controls. Calling it again drops registered
     * listeners, collected exceptions and recorded invalid components.
     */
    public void setFormDataController( IFormDataController controller ) {
        this.controller = controller;
        items = new HashSet();
        controls = new HashMap();
        this.exceptionList = new Vector();
        formChangeListeners = new Vector();
        modifyDataListeners = new Vector();
        invalidComponents = new HashMap();
        this.props = new Properties();
        setFormState( FORM_NORMAL_STATE );
        // Must follow the assignment of the controller: the form body is read through
        // getFormDescriptor(), which goes through the controller.
        createControls();
    }

    /**
     * Sets form change listener to form
     * 
     * @param listener
     *            interface for form listeners
     */
    public void addFormChangeListener( IUIFormChangeListener listener ) {
        this.formChangeListeners.add( listener );
    }

    /**
     * Add listener for component modify data
     * 
     * @param listener
     */
    public void addModifyDataListener( IModifyDataListener listener ) {
        modifyDataListeners.add( listener );
    }

    /**
     * Adds exception to form
     * 
     * @param exception
     *            Exception to connect with form
     */
    public void addException( Exception exception ) {
        this.exceptionList.add( exception );
    }

    /**
     * Retrieving data from UI for every input component and applies it
     */
    public void apply() {
        if ( state == FORM_NORMAL_STATE ) {
            // The loop walks a copy of the keys, so changes to controls made while inputs apply
            // their data do not disturb it.
            Iterator it = ( new HashSet( controls.keySet() ) ).iterator();
            while ( it.hasNext() ) {
                String key = ( String ) it.next();
                Object obj = controls.get( key );
                if ( obj instanceof UIInput ) {
                    UIInput edit = ( UIInput ) obj;
                    edit.apply();
                }
            }
        }
    }

    /**
     * Binds all components to members of form by Filed name
     */
    private void bindControls() {
        try {
            // Only fields declared by the runtime class itself are bound, not inherited ones. A
            // field whose name matches a control name receives that control. One failing
            // assignment ends the loop for all remaining fields, because the try encloses it.
            Field[] fields = getClass().getDeclaredFields();
            // Control in controls of the container
            for ( int i = 0; i < fields.length; i++ ) {
                Field field = fields[ i ];
                String name = field.getName();
                if ( controls.containsKey( name ) ) {
                    UIComponent control = ( UIComponent ) controls.get( name );
                    if ( !field.isAccessible() ) {
                        // Needed for private fields in subclasses; without it field.set throws
                        // IllegalAccessException.
                        field.setAccessible( true );
                    }
                    field.set( this, control );
                }
            }
        } catch ( Exception e ) {
            log.error( "bindControls()", e );
        }
    }

    /**
     * Method that fired when user press Cancel button. It fires method beforeCancelHandle() of all listeners, then
     * fires afterCancelHandle() of the listeners.
     * 
     * @see com.belmemex.forms.UIForm#addFormChangeListener(IUIFormChangeListener listener)
     */
    public void cancel() {
        int i;
        // Every listener's before handler runs before any listener's after handler.
        for ( i = 0; i < formChangeListeners.size(); i++ ) {
            ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).beforeCancelHandle();
        }
        for ( i = 0; i < formChangeListeners.size(); i++ ) {
            ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).afterCancelHandle();
        }
    }

    /**
     * Method that fired when form is closed. It fires method beforeCloseHandle() of all form change listeners, then
     * fires method afterCloseHandle() of all listeners
     */
    public void close() {
        int i;
        for ( i = 0; i < formChangeListeners.size(); i++ ) {
            ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).beforeCloseHandle();
        }
        for ( i = 0; i < formChangeListeners.size(); i++ ) {
            ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).afterCloseHandle();
        }
    }

    /**
     * Creates all controls defined in xml
     */
    private void createControls() {
        // Parse the form description and create all controls described in it
        try {
        	DocumentBuilder parser = null;
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	parser = factory.newDocumentBuilder();
        	// Any external entity, such as the DOCTYPE's DTD, is resolved by resolveEntity below
        	// to the bundled form.dtd.
        	parser.setEntityResolver( this );
        	
            // The body goes through a String and back to bytes with the platform default charset
            // before parsing.
            ByteArrayInputStream stream = new ByteArrayInputStream( new String( getFormDescriptor().getBody() ).getBytes() );
            Document doc = parser.parse( stream );
            Element root = doc.getDocumentElement();
            createControls( root );
        } catch ( SAXException e ) {
            // Parse and descriptor failures stop the form from being set up, since it would have
            // no controls and no bound fields.
            throw new IllegalStateException( "Exception in createControls(): " + e.toString(), e );
        } catch ( IOException e ) {
            throw new IllegalStateException( "Exception in createControls(): " + e.toString(), e );
        } catch ( ParserConfigurationException e ) {
            throw new IllegalStateException( "Exception in createControls(): " + e.toString(), e );
        } catch ( RepositoryException e ) {
            throw new IllegalStateException( "Exception in createControls(): " + e.toString(), e );
        }
    }

    /**
     * Creates all controls described in XML recursively
     * 
     * @param parent
     *            element from which new controls have to create
     */
    protected void createControls( Element parent ) {
        // The order matters: the superclass creates the controls, then form attributes are read,
        // then the map is copied, and binding runs last because it looks names up in controls.
        super.createControls( parent );

        // Reading form attributes
        getAttributes( parent );
        controls.putAll( getControlsMap() );

        // BINDING
        bindControls();
    }

    /**
     * Executes command when any event fired from any button
     * 
     * @param componentName
     *            name of fired component
     */
    public void executeCommand( String componentName ) {
        if ( state == FORM_NORMAL_STATE ) {
            Object obj = controls.get( componentName );
            if ( obj instanceof UICommand ) {
                UICommand command = ( UICommand ) obj;
                try {
                    command.execute();
                } catch ( java.lang.NoSuchMethodException e ) {
                    log.error( "executeCommand()", e );
                } catch ( UIFormException e ) {
                    addException( e );
                }
            } else {
                // Also reached when the name belongs to a control that is not a UICommand.
                System.err.println( "Execute: command '" + componentName + "' not found" );
            }
        }
    }

    /**
     * Search for selection areas that have relation attribute equal relationName
     * 
     * @param relationName
     *            name of relation
     * @return last matching selection area or null
     */
    public UISelectionArea findSelectionArea( String relationName ) {
        // The loop continues after a match, so when several selection areas share the relation,
        // the last one found is returned.
        UISelectionArea res = null;
        Collection componentCollection = getControlsMap().values();
        Iterator it = componentCollection.iterator();

        while ( it.hasNext() ) {

            Object obj = it.next();
            if ( obj != null ) {
                if ( obj instanceof UISelectionArea ) {
                    if ( ( ( UISelectionArea ) obj ).getRelationAttribute().equals( relationName ) ) {
                        res = ( UISelectionArea ) obj;
                        continue;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns event binded to key
     * 
     * @param key
     *            key that binded to event
     * @return string name of event
     */
    protected String getEventName( String key ) {
        // Returns null for keys other than onSave, beforeShow and beforeCancel; those three are
        // present with whatever LoadNodeUtil returned for them.
        return ( String ) eventsMap.get( key );
    }

    /**
     * Finds all attributes of Form and initializes all properties of UIForm
     * 
     * @param node
     *            Dom node containing Form
     */
    protected void getAttributes( Node node ) {
        super.getAttributes( node );

        // Retrieving atributes
        NamedNodeMap attrs = node.getAttributes();
        Node n = null;
        Node nEvent = null;
        // Adding event to eventslist
        eventsMap = new HashMap();

        // A missing hasButtonBar attribute means the form shows a button bar.
        boolean hasButtonBar = LoadNodeUtil.getBoolFromNode( attrs.getNamedItem( "hasButtonBar" ), true );
        setHasButtonBar( hasButtonBar );

        nEvent = attrs.getNamedItem( "onSave" );
        String onSaveXML = LoadNodeUtil.getStrFromNode( nEvent );
        eventsMap.put( "onSave", onSaveXML );

        // -----------------------------------------
        // for complex object
        // -----------------------------------------
        nEvent = attrs.getNamedItem( "beforeShow" );
        String beforeShowXML = LoadNodeUtil.getStrFromNode( nEvent );
        eventsMap.put( "beforeShow", beforeShowXML );

        nEvent = attrs.getNamedItem( "beforeCancel" );
        String beforeCancelXML = LoadNodeUtil.getStrFromNode( nEvent );
        eventsMap.put( "beforeCancel", beforeCancelXML );

        // SetFormChangeListner
        addFormChangeListener( new FormChangeListener( this ) );

        // Caption is set only if it is not empty
        n = attrs.getNamedItem( "caption" );
        String captureStr = LoadNodeUtil.getStrFromNode( n );
        MLCaption cap = new MLCaption();
        cap.setCaption( captureStr );
        cap.setLanguaugeDescriptor( getLanguageDescriptor() );
        cap.setRepositoryDescriptor( getFormDescriptor().getClassDescriptor().getRepositoryDescriptor() );
        // An empty caption attribute leaves the previous caption in place, which is null on a new
        // form.
        if ( !LoadNodeUtil.isEmptyString( captureStr ) ) {
            cap.setCaption( captureStr );
            setCaption( cap );
        }
        FormChangeListener listener = new FormChangeListener( this );
    }

    /**
     * Returns caption for border of form
     * 
     * @return caption for border
     */
    public MLCaption getCaption() {
        return caption;
    }

    public IConnection getConnection() {
        return getFormDataController().getConnection();
    }

    /**
     * Finds control by its name
     * 
     * @param name
     *            name of the control
     * @return component with that name or null if component is not found
     */
    public UIComponent getControl( String name ) {
        // Matches by getName(), not by map key. As in findSelectionArea, the last match wins.
        UIComponent res = null;
        Collection componentCollection = getControlsMap().values();
        Iterator it = componentCollection.iterator();

        while ( it.hasNext() ) {

            Object obj = it.next();
            if ( obj != null ) {
                if ( obj instanceof UIComponent ) {
                    if ( ( ( UIComponent ) obj ).getName().equals( name ) ) {
                        res = ( UIComponent ) obj;
                        continue;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Access method that returns controls
     */
    public Iterator getControls() {
        return getControlsMap().values().iterator();
    }

    public Collection getControlsCollection() {
        return getControlsMap().values();
    }

    /**
     * Returns list of exceptions
     */
    public List getExceptionList() {
        return this.exceptionList;
    }

    /**
     * Returns name of complex object connected to the Form
     * 
     * @return name of complex object bean
     */
    public String getFormBean() {
        return objectBean;
    }

    public IFormDescriptor getFormDescriptor() {
        return getFormDataController().getFormDescriptor();
    }

    /**
     * @return Returns the state.
     */
    public int getFormState() {
        return state;
    }

    /**
     * Null when no data controller is set, so callers such as isSampleTask may receive null.
     */
    public IObject getIcebergObject() {
        if ( getFormDataController() != null ) {
            return getFormDataController().getCurrentObject();
        }
        return null;
    }

    public ILanguageDescriptor getLanguageDescriptor() {
        return getConnection().getLanguageDescriptor();
    }

    /**
     * Returns formProperty
     * 
     * @return Property with selected key
     */
    public String getProperty( String key ) {
        return props.getProperty( key );
    }

    public boolean hasDefaultCommand() {
        boolean ret = false;
        Collection componentCollection = getControlsMap().values();
        Iterator it = componentCollection.iterator();

        while ( it.hasNext() ) {

            Object obj = it.next();
            if ( obj != null ) {
                if ( obj instanceof UICommand ) {
                    if ( ( ( UICommand ) obj ).isDefault() ) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    protected void initialize() {
    }

    /**
     * @return Returns the readOnly.
     */
    public boolean isReadOnly() {
        // The readOnly value comes only from props, set through setProperty; LoadNodeUtil.isTrue
        // decides how the string is read.
        return LoadNodeUtil.isTrue( getProperty( "readOnly" ) );
    }

    /**
     * Removes FormChangeListener
     * 
     * @param listener
     *            FormChangeListener object that needed to be removed from listeners list.
     */
    public void removeFormChangeListener( IUIFormChangeListener listener ) {
        this.formChangeListeners.remove( listener );
    }

    /**
     * removes listener for component modify data
     * 
     * @param listener
     */
    public void removeModifyDataListener( IModifyDataListener listener ) {
        modifyDataListeners.remove( listener );
    }

    /**
     * Removes all exceptions from UIForm
     */
    public void resetExceptions() {
        exceptionList.clear();
    }

    /**
     * Validates the form, calls apply() and stores the data through the controller
     */
    public void save() {
        // Clearing first means only exceptions raised by this validation can move the form into
        // the error state. If the form is already in error state, validate does nothing and no
        // save happens.
        exceptionList.clear();
        validate();
        if ( state == FORM_NORMAL_STATE ) {
            // before save handle
            int i;
            for ( i = 0; i < formChangeListeners.size(); i++ ) {
                ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).beforeSaveHandle();
            }

            // Gather all information from UI
            apply();

            // Save data from object
            if ( state == FORM_NORMAL_STATE ) {
                try {
                    // For objects whose class name ends in ".Task", dependent tasks are shifted to
                    // the due date before storing. This only happens if a control named
                    // dueDateControl exists.
                    if ( getIcebergObject() instanceof BObject && getIcebergObject().getClass().getName().endsWith( ".Task" ) ) {
                        UIComponent ctrl = getControl( "dueDateControl" );
                        if ( ctrl != null && ctrl instanceof UIInput ) {
                            // A value that is not a Date throws here, is logged by the catch
                            // below, and store() is then not reached.
                            Date date = ( Date ) ( ( UIInput ) ctrl ).getValue();
                            TaskUtils.shiftDependantTasks( getIcebergObject(), date );
                        }
                    }

                    controller.store();
                } catch ( Exception ex ) {
                    // Store failures are logged and recorded; the after-save handlers do not run
                    // and modified stays set.
                    log.error( "save()", ex );
                    addException( ex );
                    return;
                }
                // after save handle
                for ( i = 0; i < formChangeListeners.size(); i++ ) {
                    ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).afterSaveHandle();
                }
                modified = false;
            }
        }
    }

    public String getMessage() {
        // Never returns null; an unset message reads as an empty string.
        if ( message == null )
            return "";
        else
            return message;
    }

    public void setMessage( String string ) {
        message = string;
    }

    /**
     * Sets the descriptive form property's caption
     * 
     * @param caption
     *            to be used as form caption
     */
    public void setCaption( MLCaption caption ) {
        this.caption = caption;
    }

    /**
     * Sets for this form name of java form's bean
     * 
     * @param objectBean
     *            name of java's complex object bean
     */
    public void setFormBean( String objectBean ) {
        this.objectBean = objectBean;
    }

    public void setFormState( int i ) {
        state = i;
    }

    /**
     * Sets property
     * 
     * @param key
     *            Key for property
     * @param value
     *            Value of the property
     */
    public void setProperty( String key, String value ) {
        props.setProperty( key, value );
    }

    private boolean isSampleTask() {
        boolean ret = false;
        IObject iObject = getIcebergObject();
        if ( TaskUtils.isTask( iObject ) && TaskUtils.isSampleTask( iObject ) ) {
            ret = true;
        }
        return ret;
    }

    /**
     * Method that fired when form is showing. If the form is in FORM_NORMAL_STATE or shows a sample task, it fires
     * method beforeShowHandle() of all listeners, applies permissions and fires method afterShowHandle() of listeners
     * 
     * @see com.belmemex.forms.UIForm#addFormChangeListener(IUIFormChangeListener listener)
     * @see com.belmemex.forms.UIForm#FORM_NORMAL_STATE
     */
    public void show() {
        // A sample task is shown even when the form is in error state.
        if ( state == FORM_NORMAL_STATE || isSampleTask() ) {
            int i;
            for ( i = 0; i < formChangeListeners.size(); i++ ) {
                ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).beforeShowHandle();
            }

            // Permissions are applied after all before-show handlers and before any after-show
            // handler.
            applyPermission();

            for ( i = 0; i < formChangeListeners.size(); i++ ) {
                ( ( IUIFormChangeListener ) formChangeListeners.get( i ) ).afterShowHandle();
            }
        }
    }

    public String toString() {
        String string = super.toString();
        try {
            string += ", Class:" + this.getFormDescriptor().getClassDescriptor().getFullName() + "(" + this.getClass().getName() + ")]";
        } catch ( Exception e ) {
            // Fallback used when the descriptor chain cannot be read, for example when there is no
            // controller.
            string += ", Class:" + this.getClass().getName() + "]";
        }
        return string;
    }

    /**
     * Starts validation process of child components. Retrieving error list from objects by error tokens
     * 
     */
    public void validate() {
        if ( state == FORM_NORMAL_STATE ) {
            // Validate UI parts
            Iterator it = controls.keySet().iterator();

            while ( it.hasNext() ) {
                String key = ( String ) it.next();
                Object obj = controls.get( key );
                if ( obj instanceof UIInput ) {
                    ( ( UIInput ) obj ).validate();
                }
            }
            // switch to error state if any exceptions were collected
            if ( exceptionList.size() >= 1 ) {
                // Inputs report failures into exceptionList during their validate calls; one entry
                // is enough to block the save.
                setFormState( FORM_ERROR_STATE );
            }
        }
    }

    /**
     * modified is set even while notifications are blocked.
     */
    protected void markModified( UIComponent component ) {
        modified = true;
        if ( !blockNotification ) {
            // updateState may clear the error state, so listeners are notified only if the form is
            // normal afterwards. A listener that throws is skipped and the rest are still called.
            updateState( component );
            if ( getFormState() == FORM_NORMAL_STATE ) {
                for ( int i = 0; i < modifyDataListeners.size(); i++ ) {
                    try {
                        IModifyDataListener listener = ( IModifyDataListener ) modifyDataListeners.get( i );
                        if ( listener != null ) {
                            listener.modifyValue( component );
                        }
                    } catch ( Exception ex ) {
                    }
                }
            }
        }
    }

    /**
     * Rechecks every recorded invalid component except the one just changed. The changed one is
     * dropped from the record and treated as valid. The first component still failing stops the
     * scan and keeps the error state. Otherwise, and always when the form was normal, the state
     * becomes normal.
     */
    protected void updateState( UIComponent component ) {
        boolean invalidData = false;
        if ( state == FORM_ERROR_STATE ) {
            // A copy is iterated because entries are removed during the loop.
            Object[] invComponents = invalidComponents.values().toArray();
            for ( int i = 0; i < invComponents.length; i++ ) {
                UIComponent invComp = ( UIComponent ) invComponents[ i ];
                if ( !invComp.equals( component ) ) {
                    if ( invComp instanceof UIInput ) {
                        String requiredMessage = ( ( UIInput ) invComp ).checkRequeredValue();

                        if ( requiredMessage != null ) {
                            markInvalid( invComp, requiredMessage );
                            invalidData = true;
                            break;
                        } else {

                            Object value = ( ( UIInput ) invComp ).getValue();
                            // Null or empty values pass once the required check has passed; only
                            // non-empty values get the type check.
                            if ( value != null && !value.equals( "" ) ) {
                                String validMessage = ( ( UIInput ) invComp ).checkValidValue( value );
                                if ( validMessage != null ) {
                                    markInvalid( invComp, validMessage );
                                    invalidData = true;
                                    break;
                                } else {
                                    // invComp marked valid
                                    invalidComponents.remove( invComp );
                                }
                            } else {
                                // invComp marked valid
                                invalidComponents.remove( invComp );
                            }
                        }
                    }
                } else {
                    // invComp marked valid
                    invalidComponents.remove( invComp );
                }
            }
        }
        if ( invalidData ) {
            setFormState( FORM_ERROR_STATE );
        } else {
            setFormState( FORM_NORMAL_STATE );
        }
    }

    protected void markInvalid( UIComponent component, String invalidationMessage ) {
        modified = true;
        if ( !blockNotification ) {
            setFormState( FORM_ERROR_STATE );
            if ( invalidationMessage != null ) {
                // Keyed by the component itself, so the map works as a set and repeated marks keep
                // one entry.
                invalidComponents.put( component, component );
                for ( int i = 0; i < modifyDataListeners.size(); i++ ) {
                    IModifyDataListener listener = ( IModifyDataListener ) modifyDataListeners.get( i );
                    if ( listener != null ) {
                        listener.invalidValue( component, invalidationMessage );
                    }
                }
            }
        }
    }

    public boolean hasButtonBar() {
        return hasButtonBar;
    }

    public void setHasButtonBar( boolean hasButtonBar ) {
        this.hasButtonBar = hasButtonBar;
    }

    public IFormDataController getFormDataController() {
        return controller;
    }

    public void createNew() {
        // The state is reset to normal even when the controller refuses to create a new object.
        if ( controller.canCreateNew() ) {
            controller.createNew();
            updateValue();
        }
        //reset form state to normal
        setFormState( FORM_NORMAL_STATE );
    }

    public void updateValue() {
        // Blocks modify and invalid notifications while the superclass reloads the values. The
        // listeners then get one reload call instead.
        setBlockNotification( true );
        super.updateValue();
        exceptionList.clear();

        setFormState( FORM_NORMAL_STATE );
        for ( int i = 0; i < modifyDataListeners.size(); i++ ) {
            IModifyDataListener listener = ( IModifyDataListener ) modifyDataListeners.get( i );
            if ( listener != null ) {
                listener.reload();
            }
        }

        setBlockNotification( false );
        modified = false;
    }

    protected boolean isBlockNotification() {
        return blockNotification;
    }

    protected void setBlockNotification( boolean blockNotification ) {
        this.blockNotification = blockNotification;
    }

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// Always returns form.dtd, whatever ids are requested. getClass() is the runtime form
		// class, so the resource is looked up relative to that subclass's package.
		return new InputSource(getClass().getResourceAsStream("form.dtd"));	
	}
}
