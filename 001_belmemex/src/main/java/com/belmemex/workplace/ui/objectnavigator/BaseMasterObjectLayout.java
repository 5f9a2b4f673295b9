/*
 * Describes the columns of an object table and formats each cell. init fills an insertion-ordered
 * map of field name to caption, which getFields and getFieldCaption expose. getText and getImage
 * turn a BObject and a field name into cell text or an icon, so init must run before any other
 * call.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.ClassDecorationManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.ProcessLineBreaksHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class BaseMasterObjectLayout implements IObjectLayout {

	public static String FIELD_CREATEDBY = "_createdby";
	public static String FIELD_MODIFIEDBY = "_modifiedby";
	public static String REPLACE_NLINE = ".. ";

	/**
	 * Insertion order is column order; re-adding a name replaces its caption but keeps its first
	 * position.
	 */
	protected Map fields = new LinkedHashMap();
	protected IClassDescriptor classDescriptor;
	protected ClassDecorationManager decorationManager;

	public BaseMasterObjectLayout() {
	}

	public void init(IClassDescriptor classDescriptor, ClassDecorationManager decorationManager) {
		this.classDescriptor = classDescriptor;
		this.decorationManager = decorationManager;
		// Columns come out as _icon, then the visible attributes in descriptor order, then _tag,
		// modified-by, created-by and _resource.
		addField("_icon", "   ");
		if (this.classDescriptor != null) {
			IAttributeDescriptor[] attributes = classDescriptor.getAttributes();
			String tagTemplate = classDescriptor.getTagTemplate();
			for (int i = 0; i < attributes.length; i++) {
				// An attribute is skipped when the tag template is exactly {name} for it, when it
				// is not visible, when it is of long type, or when it is named id in any letter
				// case.
				if ((!("{" + attributes[i].getName() + "}").equals(tagTemplate)) && attributes[i].isVisible() &&
					  !attributes[i].getType().isLong() && !attributes[i].getName().equalsIgnoreCase("id")) {
					addField(attributes[i].getName(), attributes[i].getCaption());
				}
			}
		}

		addField("_tag", WorkplacePlugin.getResourceString("ObjectPaneField.name"));
		addField(FIELD_MODIFIEDBY, WorkplacePlugin.getResourceString("ObjectPaneField.modifiedby"));
		addField(FIELD_CREATEDBY, WorkplacePlugin.getResourceString("ObjectPaneField.createdby"));
		addField("_resource", WorkplacePlugin.getResourceString("ObjectPaneField.object"));
	}

	protected void addField(String fieldName, String fieldCaption) {
		if (fieldName != null) {
			fields.put(fieldName, fieldCaption);
        }
    }

	public String[] getFields() {
		String[] result = new String[fields.size()];
		System.arraycopy(fields.keySet().toArray(), 0, result, 0, fields.size());
		return result;
	}

	public String getFieldCaption(String fieldName) {
		return (String)fields.get(fieldName);
	}

	public Image getImage(Object element, String property) {
		Image image = null;
		if (element instanceof BObject) {
			if ("_icon".equals(property)) {
				image = decorationManager.getResourceImage((BObject)element);
			}
		}
		return image;
	}

	public String getText(Object element, String property) {
		// The cast assumes a BObject; any other element throws ClassCastException.
		BObject object = (BObject)element;
		Object value = null;
		IAttributeDescriptor attributeDescriptor = null;

		if ("_icon".equals(property)) {
			// the icon column shows only an image
		} else if ("_tag".equals(property)) {
			value = object.toString();
		} else if (FIELD_CREATEDBY.equals(property)) {
			value = object.getCreatedByUserName();
		} else if (FIELD_MODIFIEDBY.equals(property)) {
			value = object.getModifiedByUserName();
		} else if ("_resource".equals(property)) {
			value = decorationManager.getResourceType(object);
		} else {
			// The matching descriptor is looked up only to choose the date format below; if
			// several attributes share the name, the last one wins.
			if (classDescriptor != null) {
				IAttributeDescriptor[] attributes = classDescriptor.getAttributes();
				for (int i = 0; i < attributes.length; i++) {
					if (attributes[i].getName().equals(property)) {
						attributeDescriptor = attributes[i];
					}
				}
			}
			value = decorationManager.getPropertyValue(property, object);
		}

		// Null values, including the icon column's, yield an empty string.
		if (value == null) {
			return "";
		} else if (value instanceof Date) {
			// A Date attribute typed DATE prints the date only; any other Date value prints date
			// and time, both in the default locale's format.
			if (attributeDescriptor != null && attributeDescriptor.getType().equals(TypeDescriptor.DATE)) {
				return DateFormat.getDateInstance().format((Date)value);
			} else {
				return DateFormat.getDateTimeInstance().format((Date)value);
			}
		} else {
			// Line breaks are replaced with REPLACE_NLINE by the helper so the value fits one
			// table row.
			return ProcessLineBreaksHelper.replaceLineBreaks(value.toString(), REPLACE_NLINE);
		}
	}

	public void dispose() {
	}

	public void clear() {
	}

}
