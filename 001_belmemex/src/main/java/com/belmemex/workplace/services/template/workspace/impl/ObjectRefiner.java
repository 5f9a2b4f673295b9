/*
 * Rewrites properties of copied objects after duplication. User-name attributes are set to the
 * current account, and object ids embedded in styled text are replaced through an old-to-new id
 * map. refineObject returns whether anything changed, so the caller stores only modified objects.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.database.Personal;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.template.workspace.IObjectRefiner;
import com.belmemex.workplace.ui.discussions.StyleRangeEx;
import com.belmemex.workplace.util.StyledTextSerializationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.custom.StyleRange;

public class ObjectRefiner implements IObjectRefiner {

	public ObjectRefiner(Map<String, String> oldToNew){
		this.oldToNewObjectsIds = oldToNew;
	}
	
	
	public boolean refineObject(IObject dstObject) {
		boolean modified = false;
		// With no id map nothing is changed, not even the user-name attributes.
		if (oldToNewObjectsIds == null) return modified;
		IClassDescriptor dstClassDescriptor = dstObject.getClassDescriptor();
		Object dstPropertyValue;
		for (IAttributeDescriptor ad : dstClassDescriptor.getAttributes()){
			dstPropertyValue = dstObject.getProperty(ad);
			// User-name attributes are overwritten with the current account's id whatever they
			// held, and the object is marked modified.
			if (ad.getType().equals(TypeDescriptor.USERNAME)){
				dstObject.setProperty(ad, Personal.getAccount().getAccountId());
				modified = true;
			} else if (dstPropertyValue instanceof String){
				
				String val = (String)dstPropertyValue;
				List<StyleRange> styleRangesEx = new ArrayList<StyleRange>();
				List<StyleRange> processedRanges = new ArrayList<StyleRange>();
				String plainText = StyledTextSerializationHelper.
						deserializeStyledText(val, styleRangesEx);
				// Text without style ranges has no embedded ids to remap and is left as is.
				if (styleRangesEx==null || styleRangesEx.isEmpty()) continue;
				boolean refined = false;
				
				for (Object oo : styleRangesEx){
					if (oo instanceof StyleRangeEx){
						StyleRangeEx ex = (StyleRangeEx) oo;
						String oldId = ex.getId();
						if (oldId != null){
							String newId = oldToNewObjectsIds.get(oldId);
							// Example: a range with id A1 and a map entry from A1 to B7 gets id
							// B7; ids absent from the map stay unchanged.
							if (newId != null){
								ex.setId(newId);
								refined = true;
							}
						}
						processedRanges.add(ex);
					}
				}
				// Only StyleRangeEx ranges are written back, and the text is reserialized only
				// when at least one id was replaced.
				if (refined){
					modified = true;
					val = StyledTextSerializationHelper.
							serializeStyledText(
									plainText, 
									processedRanges.toArray(
											new StyleRangeEx[processedRanges.size()]));
					dstObject.setProperty(ad, val);
				}
			}
		}
		return modified;
	}

	Map<String, String> oldToNewObjectsIds;
}
