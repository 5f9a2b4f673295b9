/*
 * Builds an unsaved Clazz description from an object's runtime class name and the attributes of
 * its class descriptor; registerChange stores it when a class, or its attributes, are first seen.
 */
package com.belmemex.changelogs.bl;

import com.belmemex.changelogs.vobjects.Attribute;
import com.belmemex.changelogs.vobjects.Clazz;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IAttributeDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ObjectConverter {

	/**
	 * To convert the object to Changelog class
	 * @param aObject
	 * @return
	 */
	public static Clazz convert(IObject aObject) {
		IAttributeDescriptor[] ads = aObject.getClassDescriptor().getAttributes();
		// Id -1 on the class and on each attribute marks them as unsaved; there is one attribute
		// per descriptor entry, in descriptor order, each pointing back to this class.
		Clazz ret = new Clazz(-1);
		ret.setName(aObject.getClass().getName());
		ret.setDisabled(0);
		
		List<Attribute> attrs = new ArrayList<Attribute>();
		
		for (IAttributeDescriptor ad : ads) {
			Attribute attr = new Attribute(-1);
			attr.setName(ad.getName());
			attr.setClazz(ret);
			attrs.add(attr);
		}
		
		ret.setAttributes(attrs);
		return ret;
	}
	
}
