/*
 * Loads every file entry of a zip or jar archive into memory when constructed, keyed by entry
 * name, so getResource serves bytes without reopening the archive. It makes two passes: a ZipFile
 * pass records each entry's size from the central directory, then a ZipInputStream pass reads the
 * contents. The second pass falls back to the recorded size whenever the streamed entry reports
 * -1. I/O failures are only logged, which can leave the maps partly filled or empty.
 */
package com.belmemex.p2ptl.config;

import com.belmemex.icelog.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class JarResource {

    /**
     * 'file ---> size'
     */
    protected Hashtable htSizes      = new Hashtable();

    /**
     * 'file ---> contents'
     */
    protected Hashtable htJarContents = new Hashtable();

    /**
     * Jar file's name.
     */
    protected String    jarFileName;

   /**
    * Creates JarResource for given Jar file name.
    * 
    * @param jarFileName
    */
    public JarResource(String jarFileName) {

        this.jarFileName = jarFileName;
        // init runs inside the constructor, so all contents are in memory before any getResource
        // call.
        init();
    }

    /**
     * Extracts content from the file's name.
     * 
     * @param name file's name
     * @return File's content.
     */
    public byte[] getResource(String name) {

        // Gives null for an unknown name, a directory entry, or an entry not reached before a load
        // failure; the stored array itself is returned.
        return (byte[]) htJarContents.get(name);
    }

    /**
     * Extracts all contents/files and their sizes
     * which gets to memory.
     */
    private void init() {

        try {

            // extract files sizes.

            ZipFile        zf = new ZipFile(jarFileName);
            // The central directory read by ZipFile holds each entry's size even when the streamed
            // local header defers it.
            Enumeration    e = zf.entries();

            while (e.hasMoreElements()) {

                ZipEntry ze = (ZipEntry) e.nextElement();

                htSizes.put(ze.getName(), new Integer((int) ze.getSize()));
            }

            zf.close();

            // extract contents.

            FileInputStream    fis  = new FileInputStream(jarFileName);
            BufferedInputStream bis  = new BufferedInputStream(fis);
            ZipInputStream     zis  = new ZipInputStream(bis);
            ZipEntry        ze = null;

            try {

            while ((ze = zis.getNextEntry()) != null) {

                if (ze.isDirectory()) {
                    continue;
                }

                // ZipInputStream reports -1 when the local header leaves the size to a trailing
                // data descriptor.
                int size = (int) ze.getSize();

                // -1 means unknown size.
                if (size == -1) {

                    size = ((Integer) htSizes.get(ze.getName())).intValue();
                }

                byte[] b             = new byte[size];
                int    rb            = 0;
                int    chunk         = 0;

                // A single read may return fewer bytes than asked, so it loops: for a size of 10,
                // a read of 4 followed by a read of 6 fills the array.
                while ((size - rb) > 0) {

                    chunk = zis.read(b, rb, size - rb);

                    // If the entry ends early, the unread tail of the array stays zero.
                    if (chunk == -1) {
                        break;
                    }

                    rb += chunk;
                }

                // add to internal resource hashtable
                htJarContents.put(ze.getName(), b);
            }

            } finally {
                // Closing the zip stream also closes the buffered and file streams beneath it.
                zis.close();
            }

        } catch (NullPointerException e) {
           
        	Logger.error(this,e);
        } catch (FileNotFoundException e) {
        	
        	Logger.error(this,e);
        } catch (IOException e) {
        	
        	Logger.error(this,e);
        }
    }

}
