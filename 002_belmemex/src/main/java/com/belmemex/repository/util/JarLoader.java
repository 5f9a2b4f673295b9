package com.belmemex.repository.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds the contents of a zip/jar file in memory.
 */
public final class JarLoader{


	/**
	 * Maps each entry name to its uncompressed size from the zip central directory; only load()
	 * fills it.
	 */
	private Map      htSizes = new HashMap();
	/**
	 * Null means not loaded yet, and the accessors call load() on first use; create() and
	 * newResource() set an empty map, so the file is never read.
	 */
	private Map      htJarContents = null;
    private String  jarFileName;

    public JarLoader(String path){

    	jarFileName = path;

    }

    //###########################################################################
    //##                    public methods                                     ##
    //###########################################################################

    /**
     * create a loader with an empty resource set
     *
     */
    public static JarLoader create(String path){

    	JarLoader loader = new JarLoader(path);
    	loader.htJarContents = new HashMap();

    	return loader;

    }


    /**
     * Gets the specified resource
     *
     * @param afileName file name
     * @return byte[] byte array of the specified resource, null if not found
     * @exception IOException
     */
    public byte[] getResource(String afileName) throws IOException {

        if ( htJarContents == null ) load();

        return (byte[]) htJarContents.get(afileName);
    }

    /**
     * Determines if a jar contains the specified resource
     *
     * @param afileName file name
     * @return boolean true if specified resource found in the jar
     * @exception IOException
     */
    public boolean containsResource(String afileName) throws IOException {

        if ( htJarContents == null ) load();

        return htJarContents.containsKey(afileName);
    }

    /**
     * Stores the specified resource
     *
     * @param afileName file name
     * @param bytes the content of the resource
     * @exception IOException
     */
    public void setResource(String afileName, byte[] bytes) throws IOException {

        if ( htJarContents == null ) load();

        htJarContents.put(afileName, bytes);
    }

    /**
     * Saves the Jar file
     *
     */
    public void save() throws IOException {

        save(jarFileName);

    }

    /**
     * Saves the JAR file
     *
     * @param altFileName The file name to use in lieu of the file name set in
     * the JarLoader object.
     *
     */
    public void save(String altFileName) throws IOException {

        if ( htJarContents == null ) load();

        FileOutputStream fOut = new FileOutputStream(altFileName);
        ZipOutputStream zOut = new ZipOutputStream(new BufferedOutputStream(fOut));

        try {

        // The order comes from HashMap iteration, so entry order in the written archive is
        // unspecified; every value must be non-null or bytes.length throws.
        Object[] keys = htJarContents.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String fileName = (String) keys[i];
            byte[] bytes    = (byte[]) htJarContents.get(fileName);

            ZipEntry zipEntry = new ZipEntry(fileName);
            zOut.putNextEntry(zipEntry);
            zOut.write(bytes,0,bytes.length);
        }

        } finally {
            // Closing writes the central directory and closes the file stream beneath.
            zOut.close();
        }
    }

    /**
     * Saves the JAR file with the given manifest
     *
     */
    public void save(Manifest manifest) throws IOException {

        save(jarFileName, manifest);

    }

    /**
     * Saves the JAR file
     *
     * @param altFileName The file name to use in lieu of the file name set in
     * the JarLoader object.
     *
     */
    public void save(String altFileName, Manifest manifest) throws IOException {

        if ( htJarContents == null ) load();

        FileOutputStream fOut = new FileOutputStream(altFileName);
        // JarOutputStream writes the manifest entry first, so a stored resource named
        // META-INF/MANIFEST.MF makes putNextEntry throw a duplicate-entry ZipException.
        ZipOutputStream zOut = new JarOutputStream(new BufferedOutputStream(fOut), manifest);

        try {

        Object[] keys = htJarContents.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String fileName = (String) keys[i];
            byte[] bytes    = (byte[]) htJarContents.get(fileName);

            ZipEntry zipEntry = new ZipEntry(fileName);
            zOut.putNextEntry(zipEntry);
            zOut.write(bytes,0,bytes.length);
        }

        } finally {
            zOut.close();
        }
    }

    /**
     * Creates a new resource set
     *
     */
    public void newResource(){

       htJarContents = new HashMap();

    }

    //###########################################################################
    //##                       protected methods                               ##
    //###########################################################################

    /**
     * Loads a zip/jar file into memory
     *
     * @exception IOException
     */
    protected void load() throws IOException {

        // Any earlier contents are replaced by what is on disk.
        Map contents = new HashMap();

        // Load the uncompressed file sizes
        ZipFile zFile = new ZipFile(jarFileName);

        Enumeration files = zFile.entries();
        ZipEntry entry = null;
        while (files.hasMoreElements()) {
            entry = (ZipEntry) files.nextElement();

            htSizes.put(entry.getName(), new Integer((int)entry.getSize()) );
        }
        zFile.close();

        FileInputStream in = new FileInputStream(jarFileName);
        BufferedInputStream bis = new BufferedInputStream(in);
        ZipInputStream zis = new ZipInputStream(bis);

        ZipEntry ze = null;
        while ((ze = zis.getNextEntry()) != null) {
            // Directory entries are not kept, so a later save() does not write them back.
            if ( ze.isDirectory() ) {
                continue;
            }

            // the stream entry may not know its size; use the one from the central directory
            int aSize  = (int)ze.getSize();
            // -1 means the local header gives no size, e.g. for entries written with a trailing
            // data descriptor.
            if ( aSize == -1 ) {
                aSize = ((Integer)htSizes.get(ze.getName())).intValue();
            }

            byte[] b = new byte[aSize];
            int rb = 0;
            int chunk = 0;
            // read may return fewer bytes than asked, so loop until the buffer is full; if the
            // stream ends early, the rest of the array stays zero.
            while ( (aSize - rb) > 0 ) {
               chunk = zis.read(b,rb,aSize - rb);
               if ( chunk == -1 ) {
                 break;
               }
               rb += chunk;
            }

            contents.put(ze.getName(),b);
        }
        in.close();
        htJarContents = contents;
    }

    /**
     * Used to display the information about a ZipEntry
     *
     * @param ze A ZipEntry object
     */
    private String dumpZipEntry(ZipEntry ze) {
        StringBuffer buf = new StringBuffer();
        if ( ze.isDirectory() ) {
            buf.append("d ");
        } else {
            buf.append("f ");
        }
        if ( ze.getMethod()   == ZipEntry.STORED ) {
            buf.append("stored   ");
        } else {
            buf.append("defalted ");
        }
        buf.append(ze.getName());
        buf.append("\t");
        buf.append(String.valueOf(ze.getSize()));
        if ( ze.getMethod()   == ZipEntry.DEFLATED ) {
            buf.append("/"+String.valueOf(ze.getCompressedSize()));
        }
        return buf.toString();
    }
}
