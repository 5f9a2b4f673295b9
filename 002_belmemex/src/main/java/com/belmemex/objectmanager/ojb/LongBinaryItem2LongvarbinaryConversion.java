/*
 * Persists long binary items for OJB by keeping their content in a file and only a Base64
 * descriptor in the column. On write, the descriptor is the Java-serialized item name and absolute
 * store path. Modified content is copied from the item's input into its encoded output, and the
 * item is then marked saved. On read, the descriptor is decoded with a stream that accepts only
 * String objects, the path is moved under the runtime directory when needed, and a new item
 * pointing at that file is built. Both directions rely on the name-then-path order.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import org.apache.ojb.broker.accesslayer.conversions.ConversionException;
import org.apache.ojb.broker.accesslayer.conversions.FieldConversion;

/**
 * A specific conversion for converting a LongBinaryItem to a sql longvarbinary.
 * 
 */
public class LongBinaryItem2LongvarbinaryConversion implements FieldConversion
{
    private static Log log = LogService.getLog(LongBinaryItem2LongvarbinaryConversion.class);

    /**
     * Converts the java field source value into an sql column value.
     * @param source the java field value
     * @return the sql column value
     * @throws ConversionException if the value parameter can't be converted
     *                             into the specific sql column type
     */
    public Object javaToSql(Object source)
        throws ConversionException
    {
        log.debug("converting java to SQL");

        String base64String = null;

        // Any other value, including null, is written as a null column.
        if (source instanceof OjbLongBinaryItem)
        {
            base64String = updateBinaryItem((OjbLongBinaryItem) source);
        }

        return base64String;
    }

    private String updateBinaryItem(OjbLongBinaryItem source) 
    {
        String base64String = null;

        File dstFile = source.getStoreFile();
        log.debug("name <" + source.getName() + "> src file <" + source.getFile() +
                  "> dst file <" + dstFile + ">");

        // Without a store file nothing is written and the column becomes null.
        if (dstFile != null)
        {
            InputStream is = null;
            OutputStream os = null;

            try
            {
                if (source.getFile() == null)
                {
                    // no source file: remove the stored copy
                    log.debug("delete " + source.getName());
                    // base64String stays null here, so the column is cleared along with the file.
                    dstFile.delete();
                }
                else
                {
                    // The descriptor is built before any copying, so it names the store path
                    // whether or not the content changes.
                    base64String = Base64.byteArrayToBase64(getBinaryDescriptor(source));
    
                    // For unmodified items the existing stored file is kept and only the
                    // descriptor is written.
                    if (source.isModified())
                    {
                        log.debug(source.getName() + " is modified");
                        // createNewFile leaves an existing file in place; the content is then
                        // written through getEncodedOutput.
                        dstFile.createNewFile();
                        is = source.getInputStream();
                        os = source.getEncodedOutput();
    
                        LongBinaryItem.copy(is, os);
                        // Each stream is closed and nulled right away so the finally block does
                        // not close it again.
                        os.close();
                        os = null;
    
                        is.close();
                        is = null;
                        source.setSaved();
                    }
                }
            }
            catch (Exception e)
            {
                // Errors are logged and rethrown, so no descriptor is returned for content that
                // was not stored, and setSaved is not reached.
                log.error("failed to store " + source.getName(), e);
                throw new ConversionException(e);
            }
            finally
            {
                // Open streams remain here only after a failure; close errors are ignored so that
                // the ConversionException is the error the caller sees.
                if (is != null)
                {
                    try { is.close(); } catch (IOException e) {}
                }
        
                if (os != null)
                {
                    try { os.close(); } catch (IOException e) {}
                }
            }
        }

        return base64String;
    }

    /**
     * Writes two String objects, the item name and the store file's absolute path; sqlToJava reads
     * them back in this order.
     */
    private byte[] getBinaryDescriptor(OjbLongBinaryItem source) throws IOException
    {
        String name = source.getName();
        String filePath = source.getStoreFile().getAbsolutePath();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(name);
        objectOutputStream.writeObject(filePath);
        objectOutputStream.close();

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Converts the sql column source value into an java field value.
     * @param source the sql column value
     * @return the java field value
     * @throws ConversionException if the value parameter can't be converted
     *                             into the java field type
     */
    public Object sqlToJava(Object source)
        throws ConversionException
    {
        log.debug("converting SQL to java <" + source + ">");
        Object newInstance = null;

        // Any non-String column value, including null, yields null.
        if (source instanceof String)
        {
            byte[] bytes = Base64.base64ToByteArray((String) source);
            log.debug("size is " + bytes.length);

            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bis)
                {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException
                    {
                        // Only java.lang.String may be deserialized. Any other class or a proxy
                        // fails with InvalidClassException, which the catch turns into a
                        // ConversionException.
                        if (String.class.getName().equals(desc.getName()))
                        {
                            return super.resolveClass(desc);
                        }

                        throw new InvalidClassException(desc.getName(),
                                "unexpected class in binary descriptor");
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException
                    {
                        throw new InvalidClassException("proxy",
                                "unexpected class in binary descriptor");
                    }
                };
                String name = (String) ois.readObject();
                log.debug("name is " + name);
                String filePath = (String) ois.readObject();

                File onFile = new File(filePath);

                // relocate files that are missing or lie outside the runtime directory
				String appRuntimeDir = System.getProperty("app.runtime.dir");
            	// If app.runtime.dir is not set, the File constructor throws NullPointerException
            	// and the item is not loaded.
            	File runtimeRoot = new File(appRuntimeDir);

            	// A plain substring test on absolute paths: any file whose path contains the
            	// runtime root path counts as inside it.
            	boolean isInWorkingDir = onFile.getAbsolutePath().contains(runtimeRoot.getAbsolutePath()); 

            	if (!onFile.exists() || !isInWorkingDir)
            	{
            		// Keeps the path from its last /data/ segment onward and appends it to the
            		// runtime directory. Example: /old/home/data/bin/bi_7 with runtime /opt/app
            		// becomes /opt/app//data/bin/bi_7, which File normalizes to
            		// /opt/app/data/bin/bi_7. A path without that segment makes substring throw,
            		// which ends in a ConversionException.
            		String relativePath = filePath.substring(filePath.
            		   lastIndexOf(File.separator + "data" + File.separator));

            		filePath = appRuntimeDir + File.separator + relativePath;
            		onFile = new File(filePath);
            	}

                OjbLongBinaryItem item = new OjbLongBinaryItem(name, onFile);
                // Source and store file are the same resolved file, so a later write of this item
                // targets the file it was read from.
                item.setStoreFile(onFile);
                log.debug("long item is created");

                newInstance = item;
            }
            catch (Exception e)
            {
                log.info("failed to load binary item", e);
                throw new ConversionException(e);
            }
        }

        return newInstance;
    }
}
