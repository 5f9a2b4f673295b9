/*
 * Supplies a viewer with every class descriptor derived from BObject's descriptor. Each is
 * labelled with its caption from the connection's resource factory and with an icon built from the
 * descriptor's 16-pixel image bytes. The class list and icons are built once, on the first
 * IConnection input, and dispose releases the images created.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class ResourceContentProvider extends LabelProvider implements IStructuredContentProvider {

	private IConnection connection;
	private IClassDescriptor[] classes;
	private Map classIcons = new HashMap();
		
	public Object[] getElements(Object inputElement) {
		return (classes==null)?new Object[0]:classes;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Once a connection is held, later inputs are ignored, so the class list stays the one
		// loaded first.
		if (newInput instanceof IConnection && this.connection==null) {
			this.connection = (IConnection) newInput;
			IClassDescriptor classDescriptor = this.connection.getRepositoryDescriptor().getClassDescriptor(BObject.class);
			this.classes = this.connection.getRepositoryDescriptor().getDeepDerivedClasses(classDescriptor);
			for (int i=0; i< this.classes.length; i++) {
				IImageDescriptor imageDescriptor = classes[i].getIcon16();
				// A class with no image or an empty byte array gets no map entry, so getImage
				// returns null for it.
				if (imageDescriptor!=null && imageDescriptor.getImage()!=null && imageDescriptor.getImage().length>0) {
					Image image = (new ByteImageDescriptor(imageDescriptor.getImage())).createImage();					
					this.classIcons.put(classes[i], image);
				}				
			}			
		}
	}

	
	public String getText(Object element) {
		// An IConnection input must have been set first, and the element must be an
		// IClassDescriptor.
		return connection.getResourceFactory().getCaption((IClassDescriptor) element);
	}

	
	public Image getImage(Object element) {
		return (Image) classIcons.get(element);
	}
	
	
	public void dispose() {
		for(Iterator iter = classIcons.values().iterator(); iter.hasNext(); ) {
			Image image = (Image)iter.next();
			image.dispose();
		}
	}

}
