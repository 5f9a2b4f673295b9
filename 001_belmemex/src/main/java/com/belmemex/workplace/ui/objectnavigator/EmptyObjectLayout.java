/*
 * Null-object IObjectLayout: no fields, every caption and text is an empty string, and every image
 * is null, so callers need no null checks. dispose and clear have nothing to release.
 */
package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.swt.graphics.Image;

/**
 * Layout without fields that shows no images and empty texts
 */
public class EmptyObjectLayout implements IObjectLayout {

    private final static String EMPTY_STRING  = new String();

    public String[] getFields() {
        return new String[0];
    }

    public String getFieldCaption(String fieldName) {
        return EMPTY_STRING;
    }

    public Image getImage(Object element, String fieldName) {
        return null;
    }

    public String getText(Object element, String fieldName) {
        return EMPTY_STRING;
    }

    public void dispose() {
    }

    public void clear() {
    }
}
