/*
 * Supplies the columns, captions, texts and icons for rows that show RelatedObject entries. init
 * must run before getImage or getText, since both use the decoration manager it stores, and it
 * fills the ordered field list that getFields returns. getImage overlays a link glyph on each
 * object's resource image and caches the result per class descriptor in imagesMap. clear, which
 * dispose calls, disposes every image cached there. getText maps a field name to a string: an
 * empty string when a related row has no value, and the field caption for any element that is not
 * a RelatedObject.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.forms.swt.util.OverlayIcon;
import com.belmemex.forms.swt.util.SimpleImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IRoleDescriptor;
import com.belmemex.workplace.services.ClassDecorationManager;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class BaseRelatedObjectLayout implements IObjectLayout {

    /**
     * Field key whose text names the role at the other end of the relation, not the role the row
     * was reached through.
     */
    public static String FIELD_ROLE = "_role"; //$NON-NLS-1$

    protected Map fields; //(String- field name, String- field human title)

    private Map imagesMap;

    private ClassDecorationManager decorationManager;

    /** Default Constructor */
    public BaseRelatedObjectLayout() {
        // Insertion order here is the column order returned by getFields: _icon, _role, _tag,
        // _resource after init.
        fields = new LinkedHashMap();
        // Holds the composed image per class descriptor, plus replaced ones that may still be shown;
        // clear disposes every image kept here.
        imagesMap = new HashMap();
    }

    /**
     * Init decoration manager and field list
     * 
     * @param decorationManager
     */
    public void init(ClassDecorationManager decorationManager) {
        this.decorationManager = decorationManager;
        // The icon column gets a caption of spaces, so its header shows no text.
        addField("_icon", "   "); //$NON-NLS-2$ 
        addField(FIELD_ROLE, WorkplacePlugin.getResourceString("RelationPane.role")); //$NON-NLS-1$ 
        addField("_tag", WorkplacePlugin.getResourceString("RelationPane.name")); //$NON-NLS-1$ //$NON-NLS-2$
        addField("_resource", WorkplacePlugin.getResourceString("RelationPane.object"));
    }

    protected void addField(String fieldName, String fieldCaption) {
        // A null name is ignored. Adding an existing name replaces its caption but keeps its
        // original column position.
        if (fieldName != null)
            fields.put(fieldName, fieldCaption);
    }

    /** @see IObjectLayout#getFields() */
    public String[] getFields() {
        String[] result = new String[fields.size()];
        // Copies the keys in insertion order; an empty layout gives a zero-length array.
        System.arraycopy(fields.keySet().toArray(), 0, result, 0, fields.size());
        return result;
    }

    /** @see IObjectLayout#getFieldCaption(String) */
    public String getFieldCaption(String fieldName) {
        // Returns null for a field name that was never added.
        return (String) fields.get(fieldName);
    }

    /** @see IObjectLayout#getImage(Object, String) */
    public Image getImage(Object theElement, String fieldName) {
        Image theImage = null;
        // Only RelatedObject elements in the _icon column get an image; every other case returns
        // null.
        if (theElement instanceof RelatedObject) {
            if ("_icon".equals(fieldName)) { //$NON-NLS-1$
                BObject object = ((RelatedObject) theElement).getObject();
                Image prevGlyph = null;
                // The image last cached for this class descriptor, if any, is the candidate for
                // reuse below.
                if (imagesMap.containsKey(object.getClassDescriptor())) {
                    Object curentImage = imagesMap.get(object.getClassDescriptor());
                    if (curentImage instanceof Image)
                        prevGlyph = (Image) curentImage;
                }

                // When the resource image is null or disposed, nothing is composed or cached, and
                // this value is what the method returns.
                theImage = decorationManager.getResourceImage(((RelatedObject) theElement).getObject());
                if (theImage != null && !theImage.isDisposed()) {

                    // Copies the pixel data into a descriptor, so the overlay is built from a
                    // snapshot of the resource image.
                    SimpleImageDescriptor linkBackingDescriptor = new SimpleImageDescriptor(theImage.getImageData());

                    ImageRegistry imagesRegistry = WorkplacePlugin.getDefault().getImageRegistry();
                    ImageDescriptor linkImageDescriptor = imagesRegistry.getDescriptor("link.gif"); //$NON-NLS-1$

                    // Only slot [2][0] holds the link glyph; the other overlay slots stay null.
                    ImageDescriptor[][] overlays = new ImageDescriptor[3][1];
                    overlays[2][0] = linkImageDescriptor;

                    // Each call creates a new 16x16 image that this layout then owns and must
                    // dispose.
                    theImage = new OverlayIcon(linkBackingDescriptor, overlays, new Point(16, 16)).createImage();

                    // reuse the cached image if the new one looks the same
                    if (theImage != null && prevGlyph != null && Arrays.equals(theImage.getImageData().data, prevGlyph.getImageData().data)) {
                        // The pixels match, so the fresh image is dropped and the cached one is
                        // returned. This keeps one image per class across repeated calls.
                        theImage.dispose();
                        theImage = prevGlyph;
                    }
                    // The replaced image is stored under itself as key, so the next descriptor
                    // entry cannot overwrite it and clear can still reach it.
                    if (prevGlyph != null && prevGlyph != theImage)
                        imagesMap.put(prevGlyph, prevGlyph);
                    // The returned image becomes the reuse candidate for the next row of the same
                    // class.
                    imagesMap.put(object.getClassDescriptor(), theImage);
                }
            } else
                theImage = null;
        } else {
            theImage = null;
        }
        return theImage;
    }

    /** @see IObjectLayout#getText(Object, String) */
    public String getText(Object theElement, String fieldName) {
        String result = null;
        if (theElement instanceof RelatedObject) {
            RelatedObject wp = (RelatedObject) theElement;
            // The icon column has no text; it and unknown field names end up as the empty string
            // below.
            if (!"_icon".equals(fieldName)) { //$NON-NLS-1$ 
                if ("_tag".equals(fieldName)) { //$NON-NLS-1$ 
                    result = wp.getObject().toString();
                } else if (FIELD_ROLE.equals(fieldName)) {
                    IRoleDescriptor rd = null;
                    // Shows the opposite role. If the row was reached through role A (for example
                    // "author"), role B's caption is used, otherwise role A's.
                    if (wp.getRoleDescriptor().getRelationDescriptor().getRoleA().equals(wp.getRoleDescriptor())) {
                        rd = wp.getRoleDescriptor().getRelationDescriptor().getRoleB();
                    } else {
                        rd = wp.getRoleDescriptor().getRelationDescriptor().getRoleA();
                    }
                    result = rd.getCaption();
                    // A blank caption such as "  " falls back to the role's name.
                    if (result == null || result.trim().equals("")) //$NON-NLS-1$
                        result = rd.getName();

                } else if ("_resource".equals(fieldName)) { //$NON-NLS-1$ 
                    result = decorationManager.getResourceType(wp.getObject());
                }

            }
            // Related rows never get null text; missing values become "".
            if (result == null)
                result = ""; //$NON-NLS-1$ 
        } else {
            // Elements that are not related rows, such as a header, get the field caption.
            result = getFieldCaption(fieldName);
        }
        return result;
    }

    /** @see IObjectLayout#dispose() */
    public void dispose() {
        clear();
    }

    public void clear() {
        // Copies the values to an array before disposing, and skips images that are already
        // disposed.
        Object[] images = imagesMap.values().toArray();
        for (int i = 0; i < images.length; i++) {
            if (images[i] instanceof Image) {
                if (!((Image) images[i]).isDisposed()) {
                    ((Image) images[i]).dispose();
                }
            }
        }
        // After emptying, later getImage calls build and cache fresh images.
        imagesMap.clear();
    }
}
