package com.belmemex.workplace.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The default implementation for interface IBundlePropertiesGetter
 */
public	class	DefaultBundlePropertiesGetter	implements	IBundlePropertiesGetter
{
    private ResourceBundle bundle;

    public DefaultBundlePropertiesGetter(ResourceBundle resourceBundle)
    {
        bundle = resourceBundle;
    }
    
    public DefaultBundlePropertiesGetter(String bundlePath)
    {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle exists for the
        // path.
        bundle = ResourceBundle.getBundle(bundlePath);
    }
    
	/**
	 * Returns the bundle value of the key.
	 * 
	 * @param externBundle
	 *            The bundle to look the key up in.
	 * @param key
	 *            The key of of the message.
	 * @return returns the value, or the key itself if it is not found.
	 */
	public String getBundleProperty(ResourceBundle externBundle, String key)
	{
        String proKey = key;
        // A null key is looked up as an empty string, so the lookup itself does not throw.
        if(key==null)
            proKey = "";
        
		if(externBundle!=null)
		{
		    String ret = "";
			try
            {
                // A missing key returns the key itself, so callers always get a displayable
                // string.
                ret = externBundle.getString(proKey);
            }catch(NullPointerException e)
            {
                ret = proKey;
            }
            catch(MissingResourceException e)
            {
                ret = proKey;
            }
			return ret;
		}
        return proKey;
	}

    /* (non-Javadoc)
     * @see IBundlePropertiesGetter#getBundleProperty(java.lang.String)
     */
    public String getBundleProperty(String key)
    {
        // Without a bundle, the key is returned unchanged, including null.
        if(bundle!=null)
           return getBundleProperty(bundle,key);
        else
            return key;
    }

}
