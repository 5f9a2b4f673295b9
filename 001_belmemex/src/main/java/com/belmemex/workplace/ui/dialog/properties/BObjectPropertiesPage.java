/*
 * Supplies the size, location and icon rules for a page over BObject selections. Size is the
 * object's stored byte size, location lists the folders that hold it, and a default icon replaces
 * a class icon that cannot be built.
 */
package com.belmemex.workplace.ui.dialog.properties;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;

import java.util.Iterator;

import org.eclipse.swt.graphics.Image;

public class BObjectPropertiesPage extends AObjectPropertiesPage {

    @Override
    protected Image getObjectImage(IObject object) {
        BObject oObject = (BObject)object;
        Image image = null;
        try {
            image = super.getObjectImage(oObject);
        }
        catch(Exception e) {
            // Any exception while building the class icon leads to object.gif instead.
            image = getDefaultImage ("object.gif"); //$NON-NLS-1$
        }
        return image;
    }

    @Override
    protected long computeSize(IObject object) {
        BObject bobject = (BObject)object;
        // A null size counts as 0 bytes.
        return bobject.getSize() != null ? bobject.getSize().intValue() : 0;
    }

    @Override
    protected String getLocation(IObject object) {
        BObject bobject = (BObject)object;
        String docstoradeLocation = ""; //$NON-NLS-1$
        // Joins the full paths of all non-null folders with "; ", so folders /A and /B give "/A;
        // /B". An object in no folder gives an empty location.
        for (Iterator iter = bobject.getFolders().iterator(); iter
                .hasNext();) {
            Folder folder = (Folder) iter.next();
            if (folder != null) {
                if (!docstoradeLocation.equals("")) //$NON-NLS-1$
                    docstoradeLocation += "; "; //$NON-NLS-1$
                docstoradeLocation += folder.getFullPath();
            }

        }
        return docstoradeLocation;
    }
}
