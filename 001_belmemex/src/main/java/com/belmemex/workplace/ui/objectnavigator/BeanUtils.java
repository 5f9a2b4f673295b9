/*
 * Writes a bean to a file and reads it back with java.beans XML encoding, with paths under the
 * Eclipse instance location. persistBean writes nothing for a null bean. recoverBean returns null
 * when the file is absent or decoding fails, so callers must handle null.
 */
package com.belmemex.workplace.ui.objectnavigator;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.eclipse.core.runtime.Platform;

/**
 * Utility class for working with Java XML beans persistence mechanism.
 */
public class BeanUtils {

    /**
     * Resolved once when the class loads. File names are appended to this path string with no
     * separator added.
     */
    private static final String BASE_LOCATION = Platform.getInstanceLocation().getURL().getFile();

    public BeanUtils() {
        super();
    }

    /**
     * Overwrites any existing file. A FileNotFoundException is printed and swallowed, so callers
     * get no failure signal.
     */
    public static void persistBean(Object bean, String fileName) {
        if (bean != null) {
            FileOutputStream fos = null;
            File propFile = new File(BASE_LOCATION + fileName);
            try {
                fos = new FileOutputStream(propFile);
                XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(fos));
                encoder.writeObject(bean);
                // Closing the encoder flushes the buffered XML; without it the file could stay
                // empty or incomplete.
                encoder.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static Object recoverBean(String fileName) {
        Object result = null;
        FileInputStream fis = null;
        File propFile = new File(Platform.getInstanceLocation().getURL().getFile() + fileName);
        // A missing file returns null without error.
        if (propFile.exists()) {
            try {
                fis = new FileInputStream(propFile);
                XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(fis));
                result = decoder.readObject();
                decoder.close();
            } catch (Exception ex) {
                // Any read or decode failure also yields null.
                result = null;
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

}
