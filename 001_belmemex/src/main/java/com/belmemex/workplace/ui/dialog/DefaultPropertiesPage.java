/*
 * Builds an SWT panel that describes the current selection and fills it in from a structured
 * selection. The panel has an icon and name title row, then caption/value rows for type, location,
 * creator and dates. createPageArea must run before setSelection or dispose, since both use the
 * widgets it creates. setSelection branches on size: one BObject shows every detail row, one other
 * object shows only name, a generic icon and its Java class name, and several objects show a count
 * caption plus a shared type or a multiple-types caption. The icon label owns its Image:
 * setIconImage disposes the image it replaces, and dispose frees the last one together with the
 * panel.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DefaultPropertiesPage implements IPropertiesPage {
	/**
	 * Holds the selection last passed to setSelection.
	 */
	IStructuredSelection selection;
	private Label iconLabel;
	private CLabel  nameLabel;
	private Composite composite;
	private CLabel  typeLabel;
	private CLabel  creatorLabel;
	private CLabel  creatorCaptionLabel;
	private CLabel  creationDateCaptionLabel;
	private CLabel  creationDateLabel;
	private CLabel  modifierCaptionLabel;
	private CLabel  modifierLabel;
	private CLabel  modificationDateCaptionLabel;
	private CLabel  modificationDateLabel;
	private CLabel  locationLabel;
	private CLabel  locationCaptionLabel;
	
	public DefaultPropertiesPage() {
		super();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void init(IDynamicSpaceAdapter dsAdapter) {		
	}

	/**
	 * {@inheritDoc}
	 */
	public Control createPageArea(Composite parent) {
		// Kept as a field so dispose can release the whole widget tree in one call.
		composite = new Composite(parent,SWT.NONE);

		GridLayout gl = new GridLayout();
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		gl.verticalSpacing = 5;
		gl.horizontalSpacing = 5;		
		composite.setLayout(gl);
		
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite titleBar = new Composite(composite, SWT.NONE);
		
		gl = new GridLayout();
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		gl.verticalSpacing = 5;
		gl.horizontalSpacing = 5;
		// Two columns place the icon to the left of the name.
		gl.numColumns = 2;
		titleBar.setLayout(gl);
		
		titleBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		iconLabel = new Label(titleBar,SWT.NONE);
		nameLabel = new CLabel(titleBar,SWT.NONE);
		
		Label separator = new Label(composite,SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite detailsBar = new Composite(composite,SWT.NONE);
		gl = new GridLayout();
		gl.marginHeight = 5;
		gl.marginWidth = 5;
		gl.verticalSpacing = 5;
		gl.horizontalSpacing = 5;
		// Two columns pair each caption with the value label created right after it. Rows must be
		// added caption first, then value, because one extra widget would shift every later pair.
		gl.numColumns = 2;
		detailsBar.setLayout(gl);
		detailsBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label typeCaptionLabel = new Label(detailsBar,SWT.NONE);
		typeCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.type.label"));
		typeLabel = new CLabel(detailsBar, SWT.NONE);
		
		locationCaptionLabel = new CLabel(detailsBar,SWT.NONE);
		locationCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.location.label"));
		locationLabel = new CLabel(detailsBar,SWT.NONE);		
		// Only the location value stretches horizontally, since it may hold several joined folder
		// paths.
		locationLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		creatorCaptionLabel = new CLabel(detailsBar,SWT.NONE);
		creatorCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.creator.label"));
		creatorLabel = new CLabel(detailsBar,SWT.NONE);
		
		creationDateCaptionLabel = new CLabel(detailsBar,SWT.NONE);
		creationDateCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.creationdate.label"));
		creationDateLabel = new CLabel(detailsBar,SWT.NONE);
		
		modifierCaptionLabel = new CLabel(detailsBar,SWT.NONE);
		modifierCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.modifier.label"));
		modifierLabel = new CLabel(detailsBar,SWT.NONE);
		
		modificationDateCaptionLabel = new CLabel(detailsBar,SWT.NONE);
		modificationDateCaptionLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.modificationdate.label"));
		modificationDateLabel = new CLabel(detailsBar,SWT.NONE);

		return composite;
	}


	/**
	 * {@inheritDoc}
	 */
	public void setSelection(IStructuredSelection selection) {
		try { 
			this.selection=selection;
			// An empty selection changes nothing, so the labels keep their previous contents.
			if (selection.size()>0) {			
			    // Detail rows are hidden for multi-selections; for a single element the next check
			    // narrows this to BObjects.
			    setDetailsVisible(selection.size()==1);

			    if (selection.size()==1) {
			    	Object firstObject=selection.getFirstElement();

			    	setDetailsVisible(firstObject instanceof BObject); 

			    	if (firstObject instanceof BObject) {
			    		BObject obj = (BObject)firstObject;
			    		nameLabel.setText(obj.toString());

			    		try {
			    			// The icon is built from the class descriptor's 32-pixel image bytes.
			    			// Any exception in this chain, including a null along it, falls back
			    			// to the registry's object.gif.
			    			setIconImage(new ByteImageDescriptor(obj.getClassDescriptor().getIcon32().getImage()).createImage());
			    		} catch (Exception e) {
			    			setIconImage(WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("object.gif").createImage());
			    		}

			    		// Folder paths are joined with "; " and null folders are skipped, so
			    		// folders at /a and /b give "/a; /b". No folders gives empty text.
			    		String locations="";

			    		Collection folders=obj.getFolders();
			    		for(Iterator iter=folders.iterator();iter.hasNext();) {
			    			Folder folder = (Folder)iter.next();
			    			if (folder!=null) {
			    				if (!locations.equals("")) {
			    					locations=locations + "; ";
			    				}
			    				locations=locations + folder.getFullPath();
			    			}
			    		}

						locationLabel.setText(locations);        		
			    		
			    		typeLabel.setText(obj.getClassDescriptor().getCaption());
			    		creatorLabel.setText(obj.getCreatedByUserName());
			    		// Uses the default locale's date-time style.
			    		creationDateLabel.setText(SimpleDateFormat.getDateTimeInstance().format(obj.getCreationTime()));
			    		modifierLabel.setText(obj.getModifiedByUserName());
			    		modificationDateLabel.setText(SimpleDateFormat.getDateTimeInstance().format(obj.getModificationTime()));
			    	} else {
			    		// Detail rows were hidden above, so only name, icon and the Java class
			    		// name describe this element.
			    		nameLabel.setText(firstObject.toString());
			    		setIconImage(WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("object.gif").createImage());
			    		typeLabel.setText(firstObject.getClass().getName());
			    	}

			    } else {
			    	String objectCaption = WorkplacePlugin.getResourceString("DefaultPropertiesPage.objects.caption");									    	
			    	try {
			    		// The resource text is a MessageFormat pattern with the count as argument
			    		// 0, so a pattern "{0} objects" with 3 selected gives "3 objects". If
			    		// formatting throws, the raw pattern is shown.
			    		objectCaption = MessageFormat.format(objectCaption,new Object[] {new Integer(selection.size())});
			    	} catch (Exception ex) {
			    		
			    	}
			    	nameLabel.setText(objectCaption);
			    	setIconImage(WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("objects.gif").createImage());

			    	Object[] objects = selection.toArray();

			    	boolean identicTypes = true;
			    	IClassDescriptor classDescriptor = null;

			    	if (selection.getFirstElement() instanceof AObject) {
			    		classDescriptor = ((AObject)selection.getFirstElement()).getClassDescriptor(); 
			    		// Every later element is compared with the first element's descriptor. One
			    		// non-AObject or one differing descriptor clears the flag, and later
			    		// matches never set it again.
			    		for (int i=1;i<objects.length;i++) {
			    			if (!(objects[i] instanceof AObject) || !((AObject)objects[i]).getClassDescriptor().equals(classDescriptor)) {
			    				identicTypes = false; 			    				
			    			}
			    		}
			    	} else {
			    		// A first element that is not an AObject always yields the multiple-types
			    		// caption.
			    		identicTypes = false;
			    	}

			    	if (identicTypes && classDescriptor!=null) {
			    		typeLabel.setText(classDescriptor.getCaption());	
			    	} else {
			    		typeLabel.setText(WorkplacePlugin.getResourceString("DefaultPropertiesPage.multipletypes.caption"));
			    	}
			    }
			}
		} catch (Throwable ex) {
			throw ex;
		} 
	}	
	
	/**
	 * Each call passes a newly created Image that the label then owns. The old one is disposed
	 * unless it is the same instance or already disposed, so repeated selections do not accumulate
	 * images.
	 */
	private void setIconImage(Image image) {
		Image old = iconLabel.getImage();
		iconLabel.setImage(image);
		if (old!=null && old!=image && !old.isDisposed()) {
			old.dispose();
		}
	}

	/**
	 * Zeigt die Details (Extensionfelder) an oder versteckt sie.
	 * @param visible Wahrheitswert
	 */
	private void setDetailsVisible(boolean visible) {
		try {
			// The type row is not toggled, so it stays visible for every selection.
			locationLabel.setVisible(visible);
			locationCaptionLabel.setVisible(visible);
			creationDateCaptionLabel.setVisible(visible);
			creationDateLabel.setVisible(visible);
			creatorCaptionLabel.setVisible(visible);
			creatorLabel.setVisible(visible);
			modificationDateCaptionLabel.setVisible(visible);
			modificationDateLabel.setVisible(visible);
			modifierCaptionLabel.setVisible(visible);
			modifierLabel.setVisible(visible);
		} catch (Throwable ex) {
			throw ex;
		} 
	}	

	
	/**
	 * Gibt das Symbol und die Seitenfläche frei.
	 */
	public void dispose() {
		try {
			// The label is checked first because reading from a disposed SWT widget throws. The
			// icon is disposed explicitly, since disposing the composite frees widgets but not
			// images set on them.
			if (iconLabel!=null && !iconLabel.isDisposed()) {
				Image icon = iconLabel.getImage();
				if (icon!=null && !icon.isDisposed()) {
					icon.dispose();
				}
			}
						
			if (composite!=null && !composite.isDisposed()) {
				composite.dispose();
			}
		} catch (Throwable ex) {
			throw ex;
		} 
	}
	
}
