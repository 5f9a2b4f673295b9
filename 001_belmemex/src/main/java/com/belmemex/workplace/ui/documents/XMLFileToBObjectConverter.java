/*
 * Turns an XML file into a new repository object inside a folder. The file is decoded with
 * XMLDecoder into a bean that names a class descriptor and holds attribute values as strings. An
 * instance of that class is created through the folder's connection, each string is converted to
 * its attribute's type and set, and the object is added to the folder and stored. Files that do
 * not hold only bean content are passed to NewDocumentLoader as ordinary documents instead.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IEnumDescriptor;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class XMLFileToBObjectConverter implements IFileToObjectConverter {

	private File sourceFile;
	private Folder parentFolder;
	
	public XMLFileToBObjectConverter(File sourceFile, Folder destinationFolder)
	{
		this.sourceFile = sourceFile;
		this.parentFolder = destinationFolder;
	}
	
	@SuppressWarnings("unchecked")
	public IObject convertFileToObject() {
		IObject generatedObject = null;
		
		// The suffix test is case-sensitive, so "a.XML" is rejected and null returned.
		if (sourceFile == null || parentFolder == null || !sourceFile.exists() || !sourceFile.getName().endsWith(".xml"))
			return generatedObject;
		
		IConnection connetion = parentFolder.getConnection();
		IObjectReflectionBean objectInfo = extractObjectInfoFromXMLFile(sourceFile);
		
		// A null bean also covers decoding errors; the file is then imported as a plain document,
		// yet null is returned.
		if (objectInfo == null) {
			
			NewDocumentLoader.getInstance().addFiles(parentFolder, new String[] { sourceFile.getAbsolutePath() });
			return generatedObject;
		}
		
		generatedObject = generateObject(connetion, objectInfo, sourceFile);
		
		// Null here means the class named in the file is not known to this connection's
		// repository.
		if (generatedObject == null)
			return generatedObject;
		
		// Only a BObject can be added to the folder; store runs in both cases.
		if (generatedObject instanceof BObject)
			parentFolder.addObject((BObject)generatedObject);
		
		generatedObject.store();
		
		return generatedObject;
	}
	
	private IObject generateObject(IConnection connetion, IObjectReflectionBean objectInfo, File sourceFile) {
		
		IObject resultObject = null;
		
		String classDescriptorFullName = objectInfo.getClassDescriptorFullName();

		IClassDescriptor classDescriptor = connetion.getRepositoryDescriptor().getClassDescriptor(classDescriptorFullName);

		if (classDescriptor != null) {
			resultObject = connetion.newObjectInstance(classDescriptor);
			
			// Attributes already non-null on the fresh instance keep their value, except booleans,
			// which always take the file's value. Attributes absent from the bean, or whose text
			// converts to null, are left as they are.
			for (IAttributeDescriptor ad : resultObject.getClassDescriptor().getAttributes()) {
				Object attribute = resultObject.getProperty(ad);
				if ((attribute == null) || (ad.getType().equals(TypeDescriptor.BOOLEAN))) {
					String attrValue = (String) objectInfo.getRealAttributes().get(ad.getName());
					if (attrValue == null) 
						continue;
					
					Object propertyValue = getPropertyValueFromString(connetion, ad, attrValue);
					if (propertyValue != null)
						resultObject.setProperty(ad, propertyValue);
				}
			}
		}
		
		return resultObject;
	}

	/**
	 * Returns null, so the caller sets nothing, for types not listed and for object ids shorter
	 * than 64 characters. Booleans are true only for "true" in any case; unparseable integers
	 * become 0.
	 */
	private Object getPropertyValueFromString(IConnection connetion, IAttributeDescriptor ad, String attrValue) {
		Object result = null;
		TypeDescriptor type = ad.getType();
		if (type.equals(TypeDescriptor.OBJECTID) && attrValue.length() >= 64) {
			result = ObjectId.fromString(attrValue);
		} else if (type.equals(TypeDescriptor.BOOLEAN)) {
			result = Boolean.valueOf(attrValue);
		} else if (type.equals(TypeDescriptor.INTEGER)) {
			Integer n = new Integer(0);
			try {
				n = Integer.parseInt(attrValue);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			result = n;
		} else if (type.equals(TypeDescriptor.DATE) || type.equals(TypeDescriptor.DATETIME)) {
			result = getDateFromString(attrValue);
		} else if (type.equals(TypeDescriptor.ENUM)) {
			result = getEnumFromString(connetion, ad, attrValue);
		} else if (type.equals(TypeDescriptor.STRING) || type.equals(TypeDescriptor.USERNAME) || type.equals(TypeDescriptor.URL)) {
			result = attrValue;
		}
		return result;
	}

	/**
	 * Tries the pattern Date.toString produces, then "yyyy-MM-dd HH:mm:ss"; if both fail the
	 * current time is returned.
	 */
	private Date getDateFromString(String dateStr) {
		Date outDate = new java.util.Date();
		String dateFormatStr = "EEE MMM dd HH:mm:ss zzz yyyy";
		try {
			SimpleDateFormat dateformat = new SimpleDateFormat(dateFormatStr, Locale.US);
			outDate = dateformat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			try {
				outDate = dateFormat.parse(dateStr);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		return outDate;
	}

	@SuppressWarnings("unchecked")
	private IEnumValue getEnumFromString(IConnection connetion, IAttributeDescriptor ad, String propertyStr) {
		
		IEnumValue enumValue = null;
		IEnumDescriptor enumDescriptor = ad.getEnum();
		Map values2Labels = connetion.getObjectManager().getRuntimeEnumValues(enumDescriptor);
		
		for (Object descriptor : values2Labels.keySet()) {
			
			IEnumValue value = (IEnumValue) values2Labels.get(descriptor);
			String label = value.getName();
			
			if (label.equalsIgnoreCase(propertyStr)) {
				enumValue = value;
				break;
			}
		}
		
		return enumValue;
	}

	/**
	 * Returns null when the content check fails, decoding throws, or the decoded object is not an
	 * IObjectReflectionBean (the cast failure is caught). The input stream is closed in finally
	 * even when decoding fails partway.
	 */
	public static IObjectReflectionBean extractObjectInfoFromXMLFile(File file) {
		
        IObjectReflectionBean reflectionBean = null;
    	FileInputStream fin = null;
        
    	try {

    		if (!FileToClipboardObjectConverter.containsOnlyBeanContent(file))
    			return null;
    		fin = new FileInputStream(file);
    		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(fin));
    		reflectionBean = (IObjectReflectionBean) decoder.readObject();
    		decoder.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
        		if (fin != null)
        			fin.close();
        	} catch(Exception e) {
        		
        	}
        }

        return reflectionBean;
    }
}
