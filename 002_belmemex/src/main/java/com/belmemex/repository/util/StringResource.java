/*
 * Keeps a set of localized strings read from a properties bundle, with in-memory edits layered on
 * top until they are stored. A read checks removed keys first, then pending values, then the
 * bundle. setString, removeString and renameStringKey change only the pending maps, roleBack drops
 * them, and store merges them with the bundle into a properties file and reloads from it. The
 * pending maps are static and keyed by name and language, so every instance with the same pair
 * shares the same edits.
 */
package com.belmemex.repository.util;

import com.belmemex.repository.LanguageDescriptor;
import com.belmemex.repository.RepositoryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class manages string resource with locale supports.<p>
 *
 * NOTE: A new resource file is created to use this class,
 *        if the resource file specified does NOT exists.
 */
public class StringResource{

    /**
     * Map from "name_language" to that pair's pending values and pending removals; an entry, once
     * made, is never dropped, only cleared.
     */
    private static Map globalHash        = new HashMap();
    private static Map globalRemovedHash = new HashMap();

    /**
     * References into the global maps; a key sits in at most one of the two, since setString and
     * removeString each take it out of the other.
     */
    private Map localHash        = null;
    private Map localRemovedHash = null;


	/** resource name */
	private String name  = null;

	/** current language */
	private LanguageDescriptor language = null;

	/** resource bundle */
	private ResourceBundle bundle   = null;


    /**
     * Creates a string resource; a failure to load the bundle is ignored.
     *
     */
    public static StringResource create(String aname, LanguageDescriptor lang){

    	StringResource obj = new StringResource();

    	obj.name     = aname;
    	obj.language = lang;

        // On failure the bundle stays null, so getString returns only values set through
        // setString.
        try {
            obj.createResourceBundle();
        } catch ( RepositoryException rex ){
        }

        obj.loadLocalHash();

        return obj;

    }
    //###########################################################################
    //##                          Constructors                                 ##
    //###########################################################################

    private StringResource(){}

    public StringResource(String aname, LanguageDescriptor lang) throws RepositoryException{

		name     = aname;
		language = lang;

        createResourceBundle();

        loadLocalHash();

    }

    /**
     * name stays null here, so the shared-map key starts with "null_" and all stream-built
     * instances of one language share their edits.
     */
    public StringResource(InputStream in, LanguageDescriptor lang) throws RepositoryException{

		language = lang;

        try {
            bundle = new PropertyResourceBundle(in);
        } catch ( IOException ex ){
            throw RepositoryException.generate(ex.getLocalizedMessage());
        }

        loadLocalHash();

    }

    /**
     * Local changes are shared by all instances with the same name and language.
     */
    private void loadLocalHash(){

        if ( globalHash.containsKey(name+"_"+language.getName()) ) {
            localHash = (Map)globalHash.get(name+"_"+language.getName());
        }else{
            localHash = new HashMap();
            globalHash.put(name+"_"+language.getName(),localHash);
        }

        if ( globalRemovedHash.containsKey(name+"_"+language.getName()) ) {
            localRemovedHash = (Map)globalRemovedHash.get(name+"_"+language.getName());
        }else{
            localRemovedHash = new HashMap();
            globalRemovedHash.put(name+"_"+language.getName(),localRemovedHash);
        }

    }

    protected void createResourceBundle() throws RepositoryException{

        Locale locale = new Locale(language.getName());

        // NOTE:
        // A name containing ':' or '\' is treated as a file path and the
        // property file is loaded directly; the file name is formed with
        // the language suffix, falling back to the plain name.
        // e.g. : name[_language][_country][_variant][.properties]

        if ( name.indexOf(":")!=-1 || name.indexOf("\\")!=-1 ) {
            // Try the language-suffixed file first, e.g. name C:\res\msg with language ja gives
            // C:\res\msg_ja.properties, then the plain name with .properties appended.
            try {
                bundle = loadResourceBundle(getStringResourceFileName());
            }catch(Exception e){
                try{
                    bundle = loadResourceBundle(name+".properties");
                }catch(Exception l){
                    // When both files fail, the message reported is the one from the first
                    // attempt, the suffixed file.
                    throw RepositoryException.generate(e.getLocalizedMessage());
                }
            }
        }else{
            try {
                // Other names are looked up as a classpath base name with the usual ResourceBundle
                // locale fallback.
                bundle = ResourceBundle.getBundle(name, locale);
            } catch ( Exception ex ){
                throw RepositoryException.generate(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Finds the string resource.
     *
     * @return the resource file name
     */
    public String getStringResourceFileName(){

        Locale locale = new Locale(language.getName());

        String fileName = name;

        String localeStr = locale.toString();

        // Locale lower-cases the language, so language "JA" also yields "_ja"; an empty language
        // name leaves just name.properties.
        if (localeStr.length() > 0){
            fileName = fileName + "_" + localeStr;
        }else{
            String region = locale.getVariant();
            if (region.length() > 0){
                fileName = fileName + "___" + region;
            }
        }

        fileName = fileName + ".properties";

        return fileName;
    }

    private ResourceBundle loadResourceBundle(String fpath)
    	throws FileNotFoundException, IOException{

        FileInputStream in = new FileInputStream(fpath);

       PropertyResourceBundle bundle = new PropertyResourceBundle(in);

        in.close();

        return bundle;

    }

    //###########################################################################
    //##                      public method                                    ##
    //###########################################################################

    /**
     * get resource string by key
     *
     * @return null if string resource does not exist.
     */
    public String getString(String key)
    	throws RepositoryException{

        String value = null;

        // A removal hides a key even when the bundle still holds it; a pending value wins over the
        // bundle, and a key the bundle lacks yields null because the lookup exception is ignored.
        if ( !this.localRemovedHash.containsKey(key) ){

            if ( this.localHash.containsKey(key) ){

                value = (String)this.localHash.get(key);

            }else if ( this.bundle != null ){

                try {
                    value = this.bundle.getString(key);
                } catch ( Exception ex ){
                }

            }

        }

        return value;

    }

    /**
     * get keys
     *
     */
    public String[] getKeys(){

        // Each value in that map equals its key; the order follows the HashMap, so it is
        // unspecified.
        Object[] objs = getKeysMap().values().toArray();

        String[] ids = new String[ objs.length ];

        for ( int i=0; i < objs.length; ++i ){
            ids[i] = (String)objs[i];
        }

        return ids;
    }

    /**
     * get keys
     *
     */
    public Map getKeysMap(){

        Map keys = new HashMap();

        Object[] objs = this.localHash.keySet().toArray();

        for ( int i=0; i < objs.length; ++i ) {
            keys.put(objs[i], objs[i]);
        }

        // Bundle keys marked removed are skipped; pending keys need no such check because a key is
        // never both pending and removed.
        if ( this.bundle != null ){

            try {

                Enumeration enu = this.bundle.getKeys();

                String key = null;

                while (  enu.hasMoreElements() ){

                    key = (String)enu.nextElement();

                    if ( this.localRemovedHash.containsKey(key) ){
                        continue;
                    }

                    keys.put(key,key);

                }

            } catch ( Exception ex ){
            }

        }

        return keys;
    }

    /**
     * set String Resource
     *
     */
    public void setString(String key,String value){

        // Setting a removed key revives it and hides the bundle's old value.
        if ( this.localRemovedHash.containsKey(key) ){
            this.localRemovedHash.remove(key);
        }

        this.localHash.put(key,value);
    }

    /**
     * a new key is created for old value.<p/>
     * and then, old key is removed.
     *
     * @param oldKeyName
     */
    public void renameStringKey  (String oldKeyName, String newKeyName){

		try {

	        // A missing old key is carried over with an empty value.
	        String oldValue = this.getString(oldKeyName);
	        if ( oldValue == null ){
	        	oldValue = "";
	        }

			setString(newKeyName,oldValue);

		}catch( RepositoryException ex ){
		}

        // Removal runs after the copy, so when both names are equal the key ends up removed.
        removeString(oldKeyName);

    }

    /**
     * remove String Resource
     *
     */
    public void removeString(String key){

        // Recording the removal keeps the bundle's value hidden until store writes the file
        // without it.
        this.localRemovedHash.put(key,key);

        this.localHash.remove(key);

    }

    /**
     * roll back resource
     *
     */
    public void roleBack() throws IOException{

        // The maps are shared, so this discards the pending edits of every instance with the same
        // name and language.
        this.localHash.clear();
        this.localRemovedHash.clear();

    }

    /**
     *  update String Resources
     *
     * @exception IOException if it fails to update String resources.
     */
    public void store() throws IOException{

        // With nothing pending, no file is written.
        if ( this.localHash.size() <= 0 && this.localRemovedHash.size() <= 0 ){
            return;
        }

        SortedProperties prp = new SortedProperties();

        // Bundle values go in first so that pending values set afterwards overwrite them for the
        // same key.
        if ( this.bundle != null ){

            Enumeration enu = this.bundle.getKeys();

            String key = null;

            while (  enu.hasMoreElements() ){

                key = (String)enu.nextElement();

                if ( this.localRemovedHash.containsKey(key) ){
                    continue;
                }

                prp.setProperty(key,this.bundle.getString(key));

            }
        }

        Object[] objs = this.localHash.keySet().toArray();

        for ( int i=0; i < objs.length; ++i ){

            if ( this.localRemovedHash.containsKey((String)objs[i]) ){
                continue;
            }

            prp.setProperty((String)objs[i],(String)this.localHash.get(objs[i]));

        }

        // The target is the language-suffixed name, even when the bundle was first found under the
        // plain name or on the classpath; missing parent folders are created.
        File dir = new File(getStringResourceFileName()).getParentFile();

        if ( dir != null ){
            dir.mkdirs();
        }

        FileOutputStream out = new FileOutputStream(getStringResourceFileName());

        prp.store(out,null);

        out.close();

        // Reloading makes the stored values visible through the bundle, so the pending values can
        // be cleared; the removal set is kept, which keeps removed keys hidden.
        this.bundle = loadResourceBundle(getStringResourceFileName());

        this.localHash.clear();

    }
}
