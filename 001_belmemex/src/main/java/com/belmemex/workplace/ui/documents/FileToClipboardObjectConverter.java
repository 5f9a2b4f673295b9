/*
 * Turns an operating-system file into a clipboard object that names the class it should become and
 * its model. Directories and files not ending in ".xml" become plain folder or document entries
 * tied to a chosen global space's model. An XML file is first checked in a SAX pass against
 * allow-lists of elements and attributes. Only if it passes is it decoded with XMLDecoder into the
 * IObjectReflectionBean that BObjectToFileConverter writes, whose model and class data then
 * describe the object. A failed check or decode falls back to the plain entry.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.Folder;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.actions.clipboard.ClipboardType;
import com.belmemex.workplace.ui.actions.clipboard.IClipboardObject;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileToClipboardObjectConverter implements IFileToClipboardObjectConverter{
	
	/**
	 * Allow-lists for the SAX check: element names, the only values a class attribute may take,
	 * and the only values a property attribute may take.
	 */
	private static final Set<String> BEAN_ELEMENTS = new HashSet<String>(Arrays.asList(
			"java", "object", "void", "string", "null", "char", "byte", "short", "int",
			"long", "float", "double", "boolean"));

	private static final Set<String> BEAN_CLASSES = new HashSet<String>(Arrays.asList(
			IObjectReflectionBean.class.getName(), HashMap.class.getName()));

	private static final Set<String> BEAN_PROPERTIES = new HashSet<String>(Arrays.asList(
			"attributes", "classDescriptorFullName", "classType", "createdBy", "modelName", "modelProvider",
			"modelVersion", "name", "realAttributes", "type", "version"));

	private File file;

	public FileToClipboardObjectConverter (File file) {
		this.file = file;
	}
	
	public IClipboardObject convertFileToClipboardObject() {
		IClipboardObject sci = null;
		// The suffix test is case-sensitive, so "notes.XML" takes the plain path.
		if (file.isDirectory() || !file.getName().endsWith(".xml")) {
			// Create non-Belmemex object
			sci = createDefaultOSClipboardObject(file);
		} else {
			IObjectReflectionBean bObject =  extractObjectInfoFromXMLFile(file);
			if (bObject == null) {
				sci = createDefaultOSClipboardObject(file);
			} else {
				sci = createIObjectOSClipboardObject(file, bObject);
			}			
		}
		return sci;
	}

	/**
	 * The model comes from the default global space adapter. Without one it comes from the first
	 * home global space in iteration order, and with no home spaces from the first of all global
	 * spaces.
	 */
	private static IClipboardObject createDefaultOSClipboardObject (File f) {
		IGlobalSpaceAdapter adapter = SpacesService.getInstance().getDefaultGSAdapter();
		if (adapter == null) {
			Set<IGlobalSpaceAdapter> set = SpacesService.getInstance().getHomeGlobalSpaces();
			if (set == null || set.isEmpty()) {
				adapter = (IGlobalSpaceAdapter) SpacesService.getInstance().getGlobalSpaces().toArray()[0];
			} else {
				adapter = (IGlobalSpaceAdapter) set.toArray()[0];
			}
		}

		GlobalSpaceInfo globalSpaceInfo = adapter.getGlobalSpaceInfo();
		String name = globalSpaceInfo.getModelName();
		String provider = globalSpaceInfo.getModelProvider();
		String version = globalSpaceInfo.getModelVersion();
		String classToGenerate = getClassDescriptorFullNameForFile(f);
		return new OSClipboardObject(f, 
				classToGenerate, name, provider, version, ClipboardType.COPY_TYPE);
	}


	private IObjectReflectionBean extractObjectInfoFromXMLFile (File file) {
		IObjectReflectionBean bObject = null;
		XMLDecoder decoder = null;
		FileInputStream fileInput = null;
		
		try {
			// The decoder is reached only after every element and attribute has passed
			// containsOnlyBeanContent; an I/O or parser error there is caught below and also gives
			// null.
			if (!containsOnlyBeanContent(file)) {
				return null;
			}
			fileInput = new FileInputStream(file);
			decoder = new XMLDecoder(new BufferedInputStream(fileInput));
			// A decoded root of another type throws ClassCastException, which is caught and leaves
			// the result null.
			bObject =  (IObjectReflectionBean)decoder.readObject();
			decoder.close();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				if (fileInput != null)
					fileInput.close();
			}
			catch (Exception ex) { }
		}
			
		return bObject;
	}

	/**
	 * Returns false on the first disallowed element or attribute, signalled by a SAXException
	 * carrying its name; other exceptions propagate. External entities are turned off, and so is
	 * external DTD loading where the parser supports that feature.
	 */
	static boolean containsOnlyBeanContent(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
		try {
			factory.newSAXParser().parse(file, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					if (!BEAN_ELEMENTS.contains(qName)) {
						throw new SAXException(qName);
					}
					// Attributes of the root java element are not checked.
					if ("java".equals(qName)) {
						return;
					}
					// Example: <void method="put"> and <void property="name"> pass, while <object
					// class="java.io.File"> fails because that class is not in BEAN_CLASSES.
					for (int i = 0; i < attributes.getLength(); i++) {
						String attrName = attributes.getQName(i);
						String value = attributes.getValue(i);
						// "class" may name only the bean class or HashMap, "method" may only be
						// put, "property" may name only a property of the bean, and "code" gives
						// the code of a char.
						boolean allowed = "id".equals(attrName) || "idref".equals(attrName)
								|| "code".equals(attrName)
								|| ("class".equals(attrName) && BEAN_CLASSES.contains(value))
								|| ("method".equals(attrName) && "put".equals(value))
								|| ("property".equals(attrName) && BEAN_PROPERTIES.contains(value));
						if (!allowed) {
							throw new SAXException(attrName);
						}
					}
				}
			});
		} catch (SAXException e) {
			return false;
		}
		return true;
	}

	
	private IClipboardObject createIObjectOSClipboardObject(File f, IObjectReflectionBean bObject) {
		String repositoryName = bObject.getModelName();
		String namespace = bObject.getModelProvider();
		String version = bObject.getModelVersion();
		String classDescriptor = bObject.getClassDescriptorFullName();
		return new OSClipboardObject(f, classDescriptor, repositoryName, namespace, version, ClipboardType.COPY_TYPE);
	}
	
	/**
	 * Directories map to the Folder class name, and every other file maps to the document class.
	 */
	public static String getClassDescriptorFullNameForFile (File file) {
		String classDescriptorFullName = "";
		if (file.isDirectory()) {
			classDescriptorFullName = Folder.class.getCanonicalName();
		} else {
			classDescriptorFullName = DocumentWrapper.CLASS;
		}
		return classDescriptorFullName;
		
	}
}
