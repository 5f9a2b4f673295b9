package com.belmemex.workplace.util;

import com.belmemex.core.util.ClassProperties;

import java.util.Properties;

/**
 * Class to obtain information from bandwidth type properties file.
 */
public class BandwidthTypePropertiesHelper {
    
    /**
     * The Constant for bandwidth properties prefix.
     */
    public static final String BANDWIDTH_PREFIX = "bandwidth";
    
    /**
     * The Constant for low type property prefix.
     */
    public static final String LOW_PREFIX = "low";
    
    /**
     * The Constant for medium type property prefix.
     */
    public static final String MEDIUM_PREFIX = "medium";
    
    /**
     * The Constant for high type property prefix.
     */
    public static final String HIGH_PREFIX = "high";
    
    /**
     * The Constant for upload property.
     */
    public static final String PROPERTY_UPLOAD = "upload";
    
    /**
     * The Constant for download property.
     */
    public static final String PROPERTY_DOWNLOAD = "download";
    
    /**
     * The Constant for max parallel uploaders property.
     */
    public static final String PROPERTY_MAXUPLOADERS = "max.parallel.uploaders";
    
    /**
     * The Constant for max parallel downloaders property.
     */
    public static final String PROPERTY_MAXDOWNLOADERS = "max.parallel.downloaders";

    
    /**
     * The list of properties.
     */
    private static Properties properties = 
        ClassProperties.getClassProperties(BandwidthTypePropertiesHelper.class, BANDWIDTH_PREFIX, true);

    /**
     * Method to receive value for property with name <code>property</code>.
     * @param property the string name of property.
     * @param bandwidthType Bandwidth type (low, medium, high)
     * @return the property value.
     */
    public static String getProperty(String property, String bandwidthType) {
        // The key is the type followed by the property, e.g. "low.upload". A missing key gives ""
        // rather than null, so callers that parse numbers must handle the empty case.
        return properties.getProperty(bandwidthType + "." + property, "");
    }


}
