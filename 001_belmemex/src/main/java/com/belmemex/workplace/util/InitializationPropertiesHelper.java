package com.belmemex.workplace.util;

import com.belmemex.core.util.ClassProperties;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Class to obtain information from initialization wizard properties file.
 */
public class InitializationPropertiesHelper {
    
    /**
     * The Constant for initializer's properties prefix.
     */
    private static final String INIT_PROPERTIES_PREFIX = "initializer";
    
    /**
     * The Constant for welcome property prefix.
     */
    private static final String INIT_WELCOME_PREFIX = "welcome";
    
    /**
     * The Constant for oriented property prefix.
     */
    private static final String INIT_ORIENTED_PREFIX = "orient";
    
    /**
     * The Constant for title property.
     */
    public static final String INIT_PROPERTIES_TITLE = "title";
    
    /**
     * The Constant for exit title property.
     */
    public static final String INIT_PROPERTIES_EXIT_TITLE = "exit.title";
    
    /**
     * The Constant for exit message property.
     */
    public static final String INIT_PROPERTIES_EXIT_MESSAGE = "exit.message";
    
    /**
     * The Constant for subtitle property.
     */
    public static final String INIT_PROPERTIES_SUBTITLE = "subtitle";
    
    /**
     * The Constant for header property.
     */
    public static final String INIT_PROPERTIES_HEADER = "header";
    
    /**
     * The Constant for footer property.
     */
    public static final String INIT_PROPERTIES_FOOTER = "footer";
    
    /**
     * The Constant for belmemex name label property.
     */
    public static final String INIT_PROPERTIES_COLLANOSNAME = "collanosname.label";
    
    /**
     * The Constant for description label property.
     */
    public static final String INIT_PROPERTIES_DESCRIPTION = "description.label";
    
    /**
     * The Constant for first name label property.
     */
    public static final String INIT_PROPERTIES_FIRSTNAME = "firstname.label";
    
    /**
     * The Constant for last name label property.
     */
    public static final String INIT_PROPERTIES_LASTNAME = "lastname.label";
    
    /**
     * The Constant for e-mail label property.
     */
    public static final String INIT_PROPERTIES_EMAIL = "email.label";
    
    /**
     * The Constant for organization property.
     */
    public static final String INIT_PROPERTIES_ORG = "organization.label";
    
    /**
     * The Constant for image property.
     */
    public static final String INIT_PROPERTIES_IMAGE = "image";
    
    /** The Constant PROPERTY_NAME. */
    public static final String PROPERTY_NAME = "name";
    
    /** The Constant PROPERTY_DESCR. */
    public static final String PROPERTY_DESCR = "description";
    
    /**
     * The Constant for sample GlobalSpace name.
     */
    public static final String SUFIX_SAMPLE_GS = "SampleGlobalSpace";
    
    /**
     * The Constant for sample Workspace name.
     */
    public static final String SUFIX_SAMPLE_WS = "SampleWorkspace";
    
    /**
     * The Constant for sample Folder name.
     */
    public static final String SUFIX_SAMPLE_FOLDER = "SampleFolder";
    
    /**
     * The Constant for checkbox property.
     */
    public static final String INIT_PROPERTIES_CHECK = "check";

    /**
     * The list of properties.
     */
    private static Properties properties = 
        ClassProperties.getClassProperties(InitializationPropertiesHelper.class, INIT_PROPERTIES_PREFIX, true);
    

    /** The Constant BUNDLE_NAME. */
    private static final String BUNDLE_NAME = InitializationPropertiesHelper.class.getName();
    
	/** The resource bundle. */
    private static ResourceBundle RESOURCE_BUNDLE = null;

    /**
     * Gets the property.
     * 
     * @param property
     *            the property
     * 
     * @return the property
     */
    public static String getProperty(String property) {
        String result;
        if (RESOURCE_BUNDLE == null) {
            // The bundle is loaded on the first call and cached. It keeps the default locale that
            // was current then, even if Locale.setDefault changes it later.
            RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        if (RESOURCE_BUNDLE != null) {
        	// Bundle keys carry the "initializer." prefix, e.g. "initializer.title". A missing key
        	// throws MissingResourceException instead of giving an empty string.
        	result = RESOURCE_BUNDLE.getString(INIT_PROPERTIES_PREFIX + "." + property);
        } else {
        	// Here the keys are looked up without the "initializer." prefix, and a missing key
        	// gives "".
        	result = properties.getProperty(property, "");
        }
        return result;
    }

    /**
     * Gets the property.
     * 
     * @param mode
     *            the mode
     * @param property
     *            the property
     * 
     * @return the property
     */
    public static String getProperty(String property, String mode) {
        String result;
        if (RESOURCE_BUNDLE == null) {
            RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        if (RESOURCE_BUNDLE != null) {
        	// Mode comes before property, e.g. "initializer.<mode>.title", although mode is the
        	// second argument.
        	String key = INIT_PROPERTIES_PREFIX + "." + mode + '.' + property;
        	result = RESOURCE_BUNDLE.getString(key);
        } else {
        	// This builds "mode.property" and reuses the one-argument lookup, which supplies the
        	// empty default.
        	result = getProperty(mode + "." + property);
        }
        return result;
    }

    /**
     * Method to receive value for property with name <code>property</code>.
     * 
     * @param property
     *            the string name of property.
     * 
     * @return the property value.
     */
    public static String getWelcomeProperty(String property) {
        String result;
        if (RESOURCE_BUNDLE == null) {
            RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        if (RESOURCE_BUNDLE != null) {
        	// For example, "header" is looked up as "initializer.welcome.header".
        	result = RESOURCE_BUNDLE.getString(INIT_PROPERTIES_PREFIX + "." + INIT_WELCOME_PREFIX + "." + property);
        } else {
        	result = properties.getProperty(INIT_WELCOME_PREFIX + "." + property, "");
        }
        return result;
    }

    /**
     * Method to receive value for property with name <code>property</code>.
     * 
     * @param property
     *            the string name of property.
     * 
     * @return the property value.
     */
    public static String getOrientedProperty(String property) {
        String result;
        if (RESOURCE_BUNDLE == null) {
            RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        }
        if (RESOURCE_BUNDLE != null) {
        	// For example, "title" is looked up as "initializer.orient.title".
        	result = RESOURCE_BUNDLE.getString(INIT_PROPERTIES_PREFIX + "." + INIT_ORIENTED_PREFIX + "." + property);
        } else {
        	result = properties.getProperty(INIT_ORIENTED_PREFIX + "."
                    + property, "");
        }
        return result;
    }

}
