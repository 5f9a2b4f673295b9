package com.belmemex.workplace.ui;

import java.util.ResourceBundle;

/**
 * Gives access to the localised values of a resource bundle.
 */
public interface IBundlePropertiesGetter {

    /**
     * Returns the value of the key in the getter's own bundle.
     * @param key the key of the message
     * @return the value, or the key itself if it is not found
     */
    String getBundleProperty(String key);

    /**
     * Returns the value of the key in the given bundle.
     * @param externBundle the bundle to look the key up in
     * @param key the key of the message
     * @return the value, or the key itself if it is not found
     */
    String getBundleProperty(ResourceBundle externBundle, String key);

}
