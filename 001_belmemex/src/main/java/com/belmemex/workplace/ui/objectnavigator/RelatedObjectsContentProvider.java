package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.forms.swt.util.OverlayIcon;
import com.belmemex.forms.swt.util.SimpleImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IUnreadMarkChangeListener;
import com.belmemex.workplace.services.UnreadMarkEvent;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;

/**
 * Related objects content provider.
 *
 * This class provides content for related objects table.
 * 
 */
class RelatedObjectsContentProvider implements IStructuredContentProvider, ITableLabelProvider, ISortListener {
	/**
	 * Serves as content provider, label provider and sort listener for the related objects table.
	 */
	private IDynamicSpaceAdapter dynamicSpaceAdapter; 

	private TabularObjectsLayout layout;

	private TableLayout tableLayout;

	/**
	 * Maps an image from the layout to its copy with the unread marker overlay; dispose() frees
	 * those copies.
	 */
	private Map imagesMap = new HashMap();
	
    private List relatedObjects = new ArrayList();
    
    private StructuredViewer viewer;
    
    private IUnreadMarkChangeListener unreadMarkChangeListener = new IUnreadMarkChangeListener() {

		public void objectStatusChanged(final UnreadMarkEvent event) {
			// Calls on this view dynamic space only
			if (dynamicSpaceAdapter.getDynamicSpace().equals(event.getDynamicSpace()) && event.getObject() != null) {
				// asyncExec moves the refresh onto the display thread, which SWT requires for
				// widget access.
				PlatformUI.getWorkbench().getDisplay().asyncExec(
					new IObjectRunnable(event.getObject()) {
					public void run() {
						try {
							// Refresh only if the changed object is currently listed;
							// relatedObjects holds the BObjects from the last getElements call.
							if (viewer != null && relatedObjects != null && relatedObjects.contains(object)) {
								viewer.refresh();
							}
						} catch (Exception e) {}
					}
				});
			}
		}
        
       public void reload() {
        	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                	try {
		                if (viewer != null) {
		                	viewer.refresh();
		                }
                	} catch (Exception e) {}
                }
            });
        }
    };
    
    public RelatedObjectsContentProvider(IDynamicSpaceAdapter dynamicSpaceAdapter) {
    	this.dynamicSpaceAdapter = dynamicSpaceAdapter;

    	IClassDescriptor classDescriptor = dynamicSpaceAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(BObject.class);
        // Registered once per provider for the BObject class descriptor of this dynamic space.
        UnreadMarkManager.getInstance().addUnreadMarkChangeListener(classDescriptor, dynamicSpaceAdapter.getDynamicSpace(), unreadMarkChangeListener);
    }
    
	/**
	 * Set a layout to use
	 * @param layout Layout to use
	 */
	public void setLayout(TabularObjectsLayout layout) {
		this.layout = layout;
	}

    /**
     * Returns image for column
     * @param element Base element
     * @param columnIndex Column of table with image
     */
	public Image getColumnImage(Object element, int columnIndex) {
		if (this.layout == null) {
			return null;
		}
		
		Image image = layout.getRowImage(element, columnIndex);

		//-- Add unread mark to image
		if (image != null && element instanceof RelatedObject) {
            
            RelatedObject relatedObject = (RelatedObject)element;
			if (UnreadMarkManager.getInstance().hasUnreadMark(relatedObject.getObject())) {
				// Gets image with unread mark
                if (imagesMap.containsKey(image) && imagesMap.get(image) instanceof Image) {

                	image = (Image) imagesMap.get(image);
                } else {

					ImageDescriptor markDescriptor = WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("marker.gif");
                    SimpleImageDescriptor imageDescriptor = new SimpleImageDescriptor(image.getImageData());
                    // Only slot [0][0] holds the marker; the others stay null. The result is
                    // 16x16.
                    ImageDescriptor[][] overlays = new ImageDescriptor[3][1];
                    overlays[0][0] = markDescriptor;
                    Image newImage = new OverlayIcon(imageDescriptor, overlays, new Point(16, 16)).createImage();
                    imagesMap.put(image, newImage);
                    image = newImage;
                }
            }
        }
        return image;
	}

    /**
     * Get a text value for table cell
     * @param element Related object
     * @param columnIndex
     * @return Text value for table cell
     */
	public String getColumnText(Object element, int columnIndex) {
		if (this.layout == null) {
			return "";
		}

		return layout.getStringValue(element, columnIndex);
	}

	/**
	 * Gets array of related objects
	 * @param input BObject
	 * @return Array of related objects
	 */
	public Object[] getElements(Object input) {
		// Runs before the input check, so setLayout must have been called even for input that is
		// not a BObject.
		this.layout.layout.clear();
		if (!(input instanceof BObject)) {
			return null;
		}

		// Cleared on every call, so the unread listener sees only the current input's objects.
		relatedObjects.clear();
        
        List related = new ArrayList();
        BObject bObject = (BObject) input;
        IRoleDescriptor[] hostedRoles = bObject.getClassDescriptor().getHostedRoles();
        for (int i = 0; i < hostedRoles.length; i++) {
            try {
                IRoleDescriptor currentRole = null;
                // Follow the opposite end of the relation: if the hosted role is A, read objects
                // through B, and the reverse.
                if (hostedRoles[i].getRelationDescriptor().getRoleA().equals(hostedRoles[i])) {
                    currentRole = hostedRoles[i].getRelationDescriptor().getRoleB();
                } else {
                    currentRole = hostedRoles[i].getRelationDescriptor().getRoleA();
                }

                Collection relObjects;
                // A cardinality other than 0 or 1 is read as a collection. Otherwise the single
                // object is wrapped in a list; a null result is then skipped by the instanceof
                // check.
                if (currentRole.getCardinality() != 0 && currentRole.getCardinality() != 1) {
                    relObjects = bObject.getObjectsByRelation(currentRole);
                } else {
                    IObject obj = bObject.getObjectByRelation(currentRole);
                    relObjects = new ArrayList();
                    relObjects.add(obj);
                }
                
                if (relObjects != null) {
                    Iterator iObjects = relObjects.iterator();
    				while (iObjects.hasNext()) {
                        Object obj = iObjects.next();
                        if (obj instanceof BObject) {
                        	BObject relObj = (BObject) obj;
                            relatedObjects.add(relObj);                    		
                            related.add(new RelatedObject(currentRole, relObj));

    						int direction = ObjectViewerComparator.SORT_DIRECTION_ASC;
    						String field = null;
    						if (tableLayout != null) {
    							field = tableLayout.getSortField();
    							direction = tableLayout.getSortOrder();
    						}
    						
    						// With no stored sort field, sort by class full name ("_resource").
    						if (field == null || field.equals("")) {
    							field = "_resource";
    						}
    						
    						Collections.sort(related, new RelatedObjectComparator(field, direction));
                        }
                    }
                    
                }                
            } catch (Exception e) {}
        }
		// Returns RelatedObject wrappers, not the BObjects themselves.
		return related.toArray();
	}

    /**
	 * Disposes resources. Called when related objects table viewer is disposed.
	 */
	public void dispose() {
		layout.dispose();
		
		// Frees only the overlay copies made here; images from the layout are left to the layout.
		Object[] images = imagesMap.values().toArray();
		for (int i = 0; i < images.length; i++) {
			if ((images[i] instanceof Image) && !((Image) images[i]).isDisposed()) {
				// To free memory resources...
				((Image)images[i]).dispose();
			}
		}
	}

	/**
	 * Called when model or structure of table is changed. Called when related
	 * objects table viewer's input is changed.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = (StructuredViewer)viewer;
		if (dynamicSpaceAdapter != null) {
			// The table layout, with its stored sort settings, is fetched again for the dynamic
			// space on every input change.
			tableLayout = TableLayoutManager.getRelatedTableLayout(dynamicSpaceAdapter.getDynamicSpace());
		} else {
			tableLayout = null;
		}
	}

	/**
	 * No property change affects the labels.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/**
	 * Listeners are not supported.
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	/**
	 * Listeners are not supported.
	 */
	public void removeListener(ILabelProviderListener listener) {

	}

	/**
	 * Sets selected field name and sort order
	 */
	public void sort(String name, int arrowDirection) {
		// Only records the sort; the new order applies the next time getElements runs.
		if (name != null && tableLayout != null) {
			tableLayout.setSortField(name);
			tableLayout.setSortOrder(arrowDirection);
		}
	}

	/**
	 * Class for sorting related objects
	 */
	private class RelatedObjectComparator extends ObjectComparator {

	    public RelatedObjectComparator(String field) {
			super(field);
		}

	    public RelatedObjectComparator(String field, int direction) {
			super(field, direction);
		}

	    public int compare(Object item1, Object item2) {
	    	int result = 0;
	    	if (item1 instanceof RelatedObject && item2 instanceof RelatedObject){
	    		RelatedObject one = (RelatedObject)item1;
	    		RelatedObject two = (RelatedObject)item2;
				String oneValue = null;
				String twoValue = null;
	    		// "_resource", "_tag" and the role field compare strings taken from the wrapper.
	    		// Any other field goes to the superclass on the wrapped objects.
	    		if ("_resource".equals(field)) {
		    		oneValue = one.getObject().getClassDescriptor().getFullName();
					twoValue = two.getObject().getClassDescriptor().getFullName();
	    		} else if ("_tag".equals(field)) {
		    		oneValue = one.getObject().toString();
					twoValue = two.getObject().toString();
	    		} else if (BaseRelatedObjectLayout.FIELD_ROLE.equals(field)) {
					oneValue = one.getRoleDescriptor().getName();
					twoValue = two.getRoleDescriptor().getName();
	    		} else {
	    			result = super.compare(one.getObject(), two.getObject());
	    		}
				
				// Both values stay null only on the superclass path, so that result is kept. The
				// same holds if both special strings are null, which gives 0.
				if (oneValue != null || twoValue != null) {
					result = nullCompare(oneValue, twoValue);
					if (result == -2) {
						result = simpleCompare(oneValue, twoValue);
					}
					if (SORT_DIRECTION_DESC == direction) {
						result = -result;
					}
				}
			}
	    	return result;
	    }
	}
}
