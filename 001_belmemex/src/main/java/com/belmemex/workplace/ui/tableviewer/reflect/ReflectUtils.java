/*
 * Creates a property getter whose bundle name is the class's canonical name. If construction
 * throws MissingResourceException, the stack trace is printed and null is returned.
 */
package com.belmemex.workplace.ui.tableviewer.reflect;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

import java.util.MissingResourceException;

public class ReflectUtils {

	public static IBundlePropertiesGetter getDefaultPropertyGetter(Class<?> clazz) {

		String bundleName = clazz.getCanonicalName();
		IBundlePropertiesGetter propertyGetter = null;
		try {

			propertyGetter = new DefaultBundlePropertiesGetter(bundleName);
		} catch (MissingResourceException e) {
			e.printStackTrace();
		}
		return propertyGetter;

	}
}
