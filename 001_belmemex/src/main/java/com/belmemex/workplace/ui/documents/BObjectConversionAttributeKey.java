/*
 * Attribute keys, each holding a caption string; BObjectToFileConverter writes the type-id key's
 * caption as the class type of its XML bean.
 */
package com.belmemex.workplace.ui.documents;

public enum BObjectConversionAttributeKey {
	BELMEMEX_BOBJECT_TYPE_ID ("Belmemex Business Object"), CLASS_DESCRIPTOR ("class_descriptor"), TYPE ("type"),
	NAME ("name"), CREATED_BY ("created_by");

	private String caption;
	
	private BObjectConversionAttributeKey(String caption) {
		this.caption = caption;
	}
	
	public String getCaption () {
		return this.caption;
	}
}
