package com.belmemex.forms;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *  Class image for UIForm
 * 
 */
public class UIImage extends UIInput {

    /**
     * Constructor - creates new UIImage
     */
    public UIImage(Node node, UIContainer parent) {
        super(node, parent);

    }

    /**
     * Setting final attributes for form
     * 
     * @param node -
     *            node for formDescriptor
     */
    protected void getAttributes(Node node) {
        super.getAttributes(node);
        NamedNodeMap attrs = node.getAttributes();
    }

    /**
     * Setting value of image
     * 
     * @param newValue -
     *            value for image - can be <code>byte[]</code> or <code>null</code>
     */
    public void setValue(Object newValue) {
        // Only a byte[] is stored; any other value, including null, clears the image.
        if (newValue == null) {
            super.setValue(null);
        } else {
            if (newValue instanceof byte[]) {
                super.setValue(newValue);
            } else {
                super.setValue(null);
            }
        }

    }

    /**
     * Checking value of image - actually it does nothing and always returns true
     */
    private boolean checkValue(Object value) {
        return true;
    }

    /**
     * Clears value of UIImage object
     */
    public void clear() {
        try {
            // Exceptions from clearing are swallowed, so clear() never throws.
            super.setValue(null);
        } catch (Exception e) {
        }
    }

    /**
     * Return value of UIImage as Array of bytes
     * 
     * @return - Array of bytes - if value of image it is an array of byte or <code>null</code> otherwise
     */
    public byte[] getValueImage() {
        // Null unless the stored value is a byte[]. The array itself is returned, so changes to it
        // affect the stored value.
        byte[] res = (byte[]) null;
        Object obj = super.getValue();

        if (obj instanceof byte[]) {
            res = (byte[]) super.getValue();
        }

        return res;
    }
}
