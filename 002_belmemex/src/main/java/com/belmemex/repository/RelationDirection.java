package com.belmemex.repository;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class serves the uni directional and bi directional relation names.
 */
public class RelationDirection {

    /**
     * The element of the UNI_DIRECTIONAL relation direction.
     */
	public static final int UNI_DIRECTIONAL = 0;

    /**
     * The element of the BI_DIRECTIONAL relation direction.
     */
	public static final int BI_DIRECTIONAL = 1;

	/**
	 * The string value of UNI_DIRECTIONAL relation direction key.
	 */
	private static final String UNI_DIRECTIONAL_KEY = "UNI_DIRECTIONAL";

	/**
	 * The string value of BI_DIRECTIONAL relation direction key.
	 */
	private static final String BI_DIRECTIONAL_KEY = "BI_DIRECTIONAL";

	/**
	 * The resource bundle with static texts for current locale.
	 */
	private static ResourceBundle resourceBundle;

	/**
	 * Static initializator.
	 */
	static {
		// Loaded once, when the class is initialised, for the default locale at that moment; the
		// base name is this package plus RelationDirection. A missing bundle makes getBundle throw
		// and the class fail to initialise.
		resourceBundle = ResourceBundle.getBundle (RepositoryException.class.getPackage ().getName () + "." + "RelationDirection", Locale.getDefault ());
	}

	/**
	 * Gets the caption of the relation direction.
	 * @param direction The relation direction.
	 * @return The direction caption.
	 */
	public static String getCaption (int direction) {
		String presentationName = "";
		// Any other value gives an empty string.
		switch (direction) {
			case UNI_DIRECTIONAL : presentationName = getResource (UNI_DIRECTIONAL_KEY); break;
			case BI_DIRECTIONAL : presentationName = getResource (BI_DIRECTIONAL_KEY); break;
		}
		return presentationName;
	}

	/**
	 * Gets the resource description by its key.
	 * @param key The key of the static description in resources.
	 * @return The static description from resource bundle.
	 */
	private static String getResource (String key) {
		String display = null;
		try {
			display = resourceBundle.getString (key);
		} catch (MissingResourceException me) {
		}
		// A missing or empty entry falls back to the key itself, e.g. UNI_DIRECTIONAL.
		if (display == null || display.equals (""))
			display = key;
		return display;
	}
}
