/*
 * Keeps a map from class descriptors to IClassDecorator objects and answers UI questions for a
 * BObject by finding the decorator for its class descriptor: type label, images, colour, cursor
 * and property text. The lookup is delegated to the repository descriptor's
 * findObjectByClassDescriptor, which receives the whole map together with the descriptor. A
 * BObjectClassDecorator is registered for the BObject descriptor at construction, and other
 * decorators are added through setClassDecorator. dispose passes on to each registered decorator.
 */
package com.belmemex.workplace.services;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;

/**
 * This class holds decorators for specific model classes. It has decorator for basic model class.
 * Specific decorators can be additionally registered for each such class,
 * and will be chosen, when calling class's decoration methods.
 *
 */
public class ClassDecorationManager {

    private IRepositoryDescriptor repositoryDescriptor;
    /**
     * Raw map keyed by IClassDescriptor. A second setClassDecorator call for the same key replaces
     * the earlier decorator.
     */
    private Map decorators = new HashMap(); // map<IClassDescriptor, IClassDecorator>

    /**
     * Package-private, so instances are created only from this package. The BObject decorator is
     * put into the map before any lookup can run.
     */
    ClassDecorationManager(IRepositoryDescriptor repositoryDescriptor) {
        this.repositoryDescriptor = repositoryDescriptor;
        setClassDecorator(
                repositoryDescriptor.getClassDescriptor(BObject.class), new BObjectClassDecorator());
    }

    public void setClassDecorator(IClassDescriptor id, IClassDecorator decorator) {
        decorators.put(id, decorator);
    }

    public String getResourceType(BObject obj) {
        IClassDecorator decorator = (IClassDecorator) repositoryDescriptor.findObjectByClassDescriptor(decorators, obj.getClassDescriptor());
        // When no decorator is found the result is an empty string, not null.
        String retVal = new String();
        if (decorator != null) {
            retVal = decorator.getResourceType(obj);
        }
        return retVal;
    }

    public Image getResourceImage(BObject obj) {
        IClassDecorator decorator = (IClassDecorator) repositoryDescriptor.findObjectByClassDescriptor(decorators, obj.getClassDescriptor());
        // Null when no decorator is found; callers of the image, colour and cursor getters have to
        // handle null.
        Image retVal = null;
        if (decorator != null) {
            retVal = decorator.getResourceImage(obj);
        }
        return retVal;
    }

    public Color getResourceForegroudColor(BObject obj) {
        IClassDecorator decorator = (IClassDecorator) repositoryDescriptor.findObjectByClassDescriptor(decorators, obj.getClassDescriptor());
        Color retVal = null;
        if (decorator != null) {
            // The colour depends on the decorator alone; obj is only used to find that decorator.
            retVal = decorator.getForegroundColor();
        }
        return retVal;
    }

    public Image getResourceImage32(BObject obj) {
        IClassDecorator decorator = (IClassDecorator) repositoryDescriptor.findObjectByClassDescriptor(decorators, obj.getClassDescriptor());
        Image retVal = null;
        if (decorator != null) {
            retVal = decorator.getResourceImage32(obj);
        }
        return retVal;
    }

    public String getPropertyValue(String propertyName, BObject obj) {
        IClassDecorator decorator = (IClassDecorator) repositoryDescriptor.findObjectByClassDescriptor(decorators, obj.getClassDescriptor());
        String retVal = new String();
        if (decorator != null) {
            retVal = decorator.getPropertyValue(propertyName, obj);
        }
        return retVal;
    }

    /**
     * Goes through the repository lookup rather than decorators.get, the same way the per-object
     * getters find their decorator.
     */
    public IClassDecorator getDecorator(IClassDescriptor id) {
        return (IClassDecorator) repositoryDescriptor.findObjectByClassDescriptor(decorators, id);
    }

    public void dispose() {
        // Copies the values to an array before iterating. The instanceof check skips any value in
        // the raw map that is not a decorator. Entries stay in the map after they are disposed.
        Object[] decors = decorators.values().toArray();
        for (int i = 0; i < decors.length; i++) {
            if (decors[i] instanceof IClassDecorator) {
                ((IClassDecorator) decors[i]).dispose();
            }
        }
    }

    public Cursor getResourceCursor(BObject obj) {
        IClassDecorator decorator = (IClassDecorator) repositoryDescriptor.findObjectByClassDescriptor(decorators, obj.getClassDescriptor());
        Cursor retVal = null;
        if (decorator != null) {
            // Like the colour, the cursor comes from the decorator and not from obj itself.
            retVal = decorator.getCursor();
        }
        return retVal;

    }

}
