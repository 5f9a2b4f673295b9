package com.belmemex.core.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Property set built only by getClassProperties. getProperty logs a warning for an absent key but
 * still returns null, so the typed getters fall back to their defaults.
 */
public class ClassProperties extends Properties {
	
	private static final long serialVersionUID = 5926716318692744877L;
	private static Log log = LogService.getLog(ClassProperties.class);

	private static final String PROPERTY_INHERIT = "inherit";


	private ClassProperties(){
		
	}
	
    @Override
    public String getProperty( String name ) {
    	if (!this.containsKey(name)){
    		log.warn("properties " + name + " is not setted in the properties!");
    	}
        return super.getProperty(name);
    }

    
    /**
     * Return the boolean property associated with the given key.
     * The StringUtilities.getStringAsBoolean(String, boolean) method is used.
     * 
     * @param key The key to be searched for.
     * @return A boolean.
     */
    public boolean getBoolean( String key ) {
        // An absent key, or a value the string utility cannot read as a boolean, yields false.
        return getBoolean( key, false );
    }


    
    /**
     * Return the boolean property associated with the given key. 
     * The StringUtilities.getStringAsBoolean(String, boolean) method is used.
     * 
     * @param key The key to be searched for.
     * @param defValue The default value to return if the key cannot be found.
     * @return A boolean.
     */
    public boolean getBoolean( String key, boolean defValue ) {
        return StringUtilities.getStringAsBoolean(getProperty(key), defValue );
    }



    /**
     * Return the long property associated with the given key.
     * 
     * @param key The key to be searched for.
     * @return A long.
     */
    public long getLong( String key ) {
        // -1 is the default, so a stored -1 and a missing or unparseable key give the same result.
        return getLong( key, -1 );
    }



    /**
     * Return the long property associated with the given key. 
     * 
     * @param key The key to be searched for.
     * @param defValue The default value to return if the key cannot be found.
     * @return A long.
     */
    public long getLong( String key, long defValue ) {
        long rc = defValue;

        String s = null;

        // A null key skips the lookup and returns defValue.
        if ( key != null ) {
            s = getProperty(key);
        }
        if ( s != null ) {
            try {
                // Text such as "12a", or a number outside the long range such as
                // "9223372036854775808", leaves defValue in place.
                rc = Long.parseLong(s);
            } catch ( Exception e ) { /* do nothing */ }
        }

        return rc;
    }



    /**
     * Return the integer property associated with the given key. 
     * 
     * @param key The key to be searched for.
     * @return An int.
     */
    public int getInteger( String key ) {
        // -1 is the default, so a stored -1 and a missing or unparseable key give the same result.
        return getInteger( key, -1 );
    }



    /**
     * Return the integer property associated with the given key. 
     * 
     * @param key The key to be searched for.
     * @param defValue The default value to return if the key cannot be found.
     * @return An int.
     */
    public int getInteger( String key, int defValue ) {
        int rc = defValue;

        String s = null;

        if ( key != null ) {
            s = getProperty( key );
        }
        if ( s != null ) {
            try {
                // Text such as "12a", or a number outside the int range such as "3000000000",
                // leaves defValue in place.
                rc = Integer.parseInt(s);
            } catch ( Exception e ) { /* do nothing */ }
        }

        return rc;
    }

    
    
    /**
     * Looks up properties for an entity specified by a unique name.
     * <p>
     * The class ResourceBundle lookup seeks the following properties files.
     * <ol>
     *   <li>fully-qualified ResourceBundle. Example: com.my.package.ClassName
     *   <li>short-name ResourceBundle. Example: ClassName
     *   <li>system properties with <i>name</i> as the prefix.
     * </ol>
     * <i>Note:</i> System properties override ResourceBundle properties.
     * 
     * If a property named '<i>name</i>inherit' with the value 'false' exists
     * in the short-name ResourceBundle or in the system properties, the
     * properties collected up to that point are discarded.
     * 
     * @param cls - Cannot be null.
     * @param name The partial name used as a prefix for all properties.
     * If null, all properties are selected.
     * @param removePrefix whether the prefix is stripped from the returned keys.
     */
    public static ClassProperties getClassProperties( Class<?> cls, String name, boolean removePrefix ) {
        // A null cls throws NullPointerException here.
        return getClassProperties( cls.getName(), name, removePrefix );
    }
    
    
    /**
     * Looks up properties for an entity specified by a unique name.
     * <p>
     * The class ResourceBundle lookup seeks the following properties files.
     * <ol>
     *   <li>fully-qualified ResourceBundle. Example: com.my.package.ClassName
     *   <li>short-name ResourceBundle. Example: ClassName
     *   <li>system properties with <i>name</i> as the prefix.
     * </ol>
     * <i>Note:</i> System properties override ResourceBundle properties.
     * 
     * @param fqn the fully-qualified name of the class whose properties are desired.
     * @param name The partial name used as a prefix for all properties.
     * If null, all properties are selected.
     * @param removePrefix whether the prefix is stripped from the returned keys.
     */
    public static ClassProperties getClassProperties( String fqn, String name, boolean removePrefix ) {
        // Includes the short-name bundle's own keys by default.
        return getClassProperties( fqn, name, removePrefix, true );
    }
    
    
    /**
     * Looks up properties for an entity specified by a unique name.
     * <p>
     * The class ResourceBundle lookup seeks the following properties files.
     * <ol>
     *   <li>fully-qualified ResourceBundle. Example: com.my.package.ClassName
     *   <li>short-name ResourceBundle. Example: ClassName
     *   <li>system properties with <i>name</i> as the prefix.
     * </ol>
     * <i>Note:</i> System properties override ResourceBundle properties.
     * 
     * @param cls - Cannot be null.
     * @param name The partial name used as a prefix for all properties.
     * If null, all properties are selected.
     * @param removePrefix whether the prefix is stripped from the returned keys.
     * @param includeParent whether all matching entries of the short-name
     * ResourceBundle are added as well.
     */
    public static ClassProperties getClassProperties( Class<?> cls, String name, boolean removePrefix, boolean includeParent ) {
        return getClassProperties( cls.getName(), name, removePrefix, includeParent );
    }
    
    
    /**
     * Looks up properties for an entity specified by a unique name.
     * <p>
     * The class ResourceBundle lookup seeks the following properties files.
     * <ol>
     *   <li>fully-qualified ResourceBundle. Example: com.my.package.ClassName
     *   <li>short-name ResourceBundle. Example: ClassName
     *   <li>system properties with <i>name</i> as the prefix.
     * </ol>
     * <i>Note:</i> System properties override ResourceBundle properties.
     * 
     * If a property named '<i>name</i>inherit' with the value 'false' exists
     * in the short-name ResourceBundle or in the system properties, the
     * properties collected up to that point are discarded.
     * 
     * @param fqn the fully-qualified name of the class whose properties are desired.
     * @param name The partial name used as a prefix for all properties.
     * If null, all properties are selected.
     * @param removePrefix whether the prefix is stripped from the returned keys.
     * @param includeParent whether all matching entries of the short-name
     * ResourceBundle are added as well.
     */
    public static ClassProperties getClassProperties( String fqn, String name, boolean removePrefix, boolean includeParent ) {
        boolean isDebug = log.isDebugEnabled();
        // load specific properties and then generic properties.
        ResourceBundle sb = null;
        // The simple name is the text after the last dot: "com.my.package.ClassName" becomes
        // "ClassName". A name without a dot gives lastIndexOf -1 + 1 = 0, so the whole name is
        // used. A missing bundle leaves sb null.
        try {
            // determine simple name
            String sn = fqn.substring(fqn.lastIndexOf(".")+1);
            sb = ResourceBundle.getBundle( sn );
        } catch ( Throwable th ) { /* throw it away */ }
        
        ResourceBundle fb = null;
        try {
            // A missing fully-qualified bundle leaves fb null, and its loop below is skipped.
            fb = ResourceBundle.getBundle( fqn );
        } catch ( Throwable th ) { /* throw it away */ }
        
        ClassProperties rc = new ClassProperties();
        
        Properties dbg = null;
        String dfqn = null, dsn = null, dsp = null;
        String dbv = null;
        // dbg maps each result key to a source label for the debug dump. It is built only when
        // debug logging is on, so dbg is touched only under isDebug.
        if ( isDebug ) {
            dbg = new Properties();
            dfqn = fqn + ".properties";
            dsn = fqn.substring(fqn.lastIndexOf(".")+1) + ".properties";
            dsp = "System.getProperty()";
        }
        
        // The prefix is normalised: null or blank becomes "" and matches every key, and "db"
        // becomes "db.". So "db" matches "db.url" but not "dbx.url".
        if ( name == null ) { name = ""; }
        name = name.trim();
        if ( (name.length() > 0) && !name.endsWith(".") ) {
            name += ".";
        }
        
        
        // fully-qualified names
        if ( fb != null ) {
            Enumeration<String> ke = fb.getKeys();
            String k = null, v = null;
            while ( ke.hasMoreElements() ) {
                k = ke.nextElement();
                if ( k.startsWith(name) ) {
                    // This is the fallback value. The short-name bundle and system properties may
                    // replace it below.
                    v = fb.getString(k); dbv = dfqn;
                    // specific items
                    if ( sb != null ) {
                        try {
                            // The short-name bundle wins over the fully-qualified one for the same
                            // key. ResourceBundle.getString throws MissingResourceException when
                            // the key is absent, which the catch turns back into the
                            // fully-qualified value.
                            if ( (v = sb.getString(k)) != null ) {
                                dbv = dsn;
                            } else {
                                // try the fqn properties
                                v = fb.getString(k); dbv = dfqn;
                            }
                        } catch ( Throwable th ) {
                            // key not present in the short-name bundle
                            v = fb.getString(k); dbv = dfqn;
                        }
                    }
    
                    // system overrides
                    String tmp = System.getProperty(k);
                    // A system property with the full, unstripped key overrides both bundles.
                    if ( tmp != null ) {
                        v = tmp; dbv = dsp;
                    }

                    // Values are trimmed and blank ones are dropped, never stored as "".
                    v = v.trim();
                    if ( v.length() > 0 ) {
                        // remove name prefix
                        String ak = k;
                        if ( removePrefix ) {
                            // With name "db.", key "db.url" is stored as "url". With name "", keys
                            // are unchanged.
                            ak = ak.substring(name.length());
                        }
                        rc.put(ak, v);
                        if ( isDebug ) {
                            dbg.put(ak, dbv);
                        }
                    }
                }
            }
        }
        
        if ( sb != null ) {
            // inherit=false discards the properties collected so far
            try {
                // The key checked is the prefix plus "inherit", for example "db.inherit". Clearing
                // here drops the fully-qualified entries before the short-name entries are added.
                // With includeParent false, the result is then empty.
                if ( "false".equalsIgnoreCase(sb.getString(name+PROPERTY_INHERIT)) ) {
                    rc.clear();
                }
            } catch ( Exception ex ) { /* do nothing - means inherit is not set */ }
            
            // Without includeParent, keys present only in the short-name bundle are ignored.
            if ( includeParent ) {
                Enumeration<String> ke = sb.getKeys();
                String k = null, v = null;
                while ( ke.hasMoreElements() ) {
                    k = ke.nextElement();
                    // The inherit key itself matches the prefix, so it also lands in the result,
                    // as "inherit" when the prefix is removed.
                    if ( k.startsWith(name) ) {
                        String ak = k;
                        if ( removePrefix ) {
                            ak = ak.substring(name.length());
                        }
                        dbv = dsn;
                        v = sb.getString(k);
                        // system overrides
                        String tmp = System.getProperty(k);
                        if ( tmp != null ) {
                            v = tmp; dbv = dsp;
                        }

                        v = v.trim();
                        if ( v.length() > 0 ) {
                            rc.put(ak, v);
                            if ( isDebug ) {
                                dbg.put(ak, dbv);
                            }
                        }
                    }
                }
            }
        }
        
        // inherit=false discards all properties collected so far
        if ( "false".equalsIgnoreCase(System.getProperty(name+PROPERTY_INHERIT)) ) {
            // This runs after both bundles, so the system property empties the result whatever the
            // bundles held.
            rc.clear();
        }
        
        
        if ( isDebug && (rc.size() > 0) ) {
            StringBuffer sb2 = new StringBuffer(512);
            sb2.append("getClassProperties(").append(name).append("): properties are");

            String k = null, v = null, dv = null;
            Enumeration<Object> ke = rc.keys();
            while ( ke.hasMoreElements() ) {
                k = (String)ke.nextElement(); 
                v = rc.getProperty(k);
                // The label is a file name such as "com.my.package.ClassName.properties" or
                // "ClassName.properties", or "System.getProperty()".
                dv = dbg.getProperty(k);
                sb2.append("\n   ").append(k).append("=").append(v)
                    .append("\n         from ").append(dv);
            }
            
            if ( isDebug ) {
                log.debug( sb2.toString() );
            }
        }
        
        return rc;
    }
    
}
