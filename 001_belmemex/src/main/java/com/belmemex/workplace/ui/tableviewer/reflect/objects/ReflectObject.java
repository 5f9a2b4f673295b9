/*
 * Base class for table-viewer rows whose values, export mapping and detail lines are read by
 * reflection over declared fields. getValue looks a field up by name on the concrete class and
 * then on at most getSuperClassSearchLevel superclasses, and turns any failure into the string
 * "ERROR". getDetails gathers entries from the concrete class and from the same number of
 * superclasses. Labels come from bundle properties, and null values are replaced with a bundle
 * text. Subclasses override getFieldDetailObject to change the entry type, and toString joins the
 * entries.
 */
package com.belmemex.workplace.ui.tableviewer.reflect.objects;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.tableviewer.IDetailsProvider;
import com.belmemex.workplace.ui.tableviewer.reflect.ReflectUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.graphics.Image;

/**
 * Base object for reflect object implementations, provides means for viewing/exporting/details extracting
 * 
 */
public abstract class ReflectObject implements IReflectObject, IDetailsProvider { 
	
	
	public ReflectObject() { 
		
	}
	
	@Override
	public Object getValue(String fieldName, Object element) {
		Object value = null;
		try {
			try { 
				// Reads the field from element, not from this, so element must be an instance of
				// the declaring class. A field that cannot be reached from this package throws
				// IllegalAccessException, and the outer catch turns that into "ERROR".
				value = getClass().getDeclaredField(fieldName).get(element);
			} catch (NoSuchFieldException ex) { 
				ex.printStackTrace();
				// look the field up in the superclasses, up to the allowed search level
				int superClassSearchLevel = getSuperClassSearchLevel();
				Class superClass = getClass();
				// With search level 0 the loop body never runs. With level 1 on
				// PeerTechInfoAdapter, only SuperEdgeInfoAdapter is tried; a miss there drops the
				// level to 0 and the loop ends.
				while ( (superClass = superClass.getSuperclass()) != null && superClassSearchLevel >= 1) 
				{ 
					try {
						// cast throws ClassCastException if element is not a superClass instance,
						// and the outer catch handles it.
						value = superClass.getDeclaredField(fieldName).get(superClass.cast(element));
						break; 
					} catch (NoSuchFieldException ex1) { 
						ex1.printStackTrace();
						superClassSearchLevel--;
					} 
				}
			}
			// A field that holds null also reports "ERROR", so it cannot be told apart from a
			// failed lookup.
			if (value == null) { 
				value = "ERROR";
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = "ERROR";
		}
		return value;
	}
	@Override
	public void setValue(String fieldName, Object value) {
		Field declaredField = null;
		try {
			// Only the concrete class's own fields can be set, and the value is written to this.
			// Failures are printed and ignored.
			declaredField = getClass().getDeclaredField(fieldName);
			declaredField.set(this, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Map<String, String> getExportFieldMapping() {
		// A TreeMap sorts the keys by field name. Each name maps to itself, and inherited fields
		// are left out.
		Map<String, String> mapping = new TreeMap<String, String>();
		Field[] fields = getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) { 
			String fieldName = fields[i].getName();
			mapping.put(fieldName, fieldName);
		}
		return mapping;
	}
	
	public Collection<Object> getDetails() { 
		Collection<Object> details = new ArrayList<Object>();
		details.addAll(getDetailsFromFields(getClass().getDeclaredFields(), ReflectUtils.getDefaultPropertyGetter(getClass())));
		
		int superClassSearchLevel = getSuperClassSearchLevel();
		Class superClass = getClass();
		
		// Follows the same level rule as getValue. Each level adds one superclass's fields,
		// labelled through that superclass's own property getter.
		while ( (superClass = superClass.getSuperclass()) != null && superClassSearchLevel >= 1) { 
			details.addAll(getDetailsFromFields(superClass.getDeclaredFields(), 
					ReflectUtils.getDefaultPropertyGetter(superClass)));
			superClassSearchLevel--;
		}
		
		return details;
	}
	

	@Override
	public Image getImage(Object element, String fieldId, int index) {
		return null;
	}

	/**
	 * The default of 0 limits lookups and details to the concrete class's own fields.
	 */
	int getSuperClassSearchLevel() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	Collection<Object> getDetailsFromFields(Field[] superClassFields, IBundlePropertiesGetter bundlePropertyGetter) { 
		Collection<Object> valuesList = new ArrayList<Object>();
		String fieldName;
		for (int i = 0; i < superClassFields.length; i++) { 
			fieldName = superClassFields[i].getName();
			Object value = null;
			try { 
				// An access failure leaves value null, so the entry falls back to the placeholder
				// below.
				value = superClassFields[i].get(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			if (value == null) { 
				// The placeholder text is looked up under the "nullField" key in ReflectObject's
				// bundle.
				IBundlePropertiesGetter valueCheckingGetter = new DefaultBundlePropertiesGetter(ReflectObject.class.getCanonicalName());
				if (valueCheckingGetter != null) { 
					value = valueCheckingGetter.getBundleProperty("nullField");
				} else { 
					value = "Not Accessible";
				}
			}
			String property = fieldName;
			// Without a getter, the raw field name becomes the label.
			if (bundlePropertyGetter != null) { 
				property = bundlePropertyGetter.getBundleProperty(fieldName);
			}
			
			valuesList.add(getFieldDetailObject(property, value));
		}
		return valuesList;
	}
	
	/**
	 * Default entry form is "label = value", for example "field1 = test_field1".
	 */
	protected Object getFieldDetailObject(String field, Object fieldValue) { 
		StringBuilder fieldDescriptionSb = new StringBuilder();
		fieldDescriptionSb.append(field).append(" = ").append(fieldValue);
		return fieldDescriptionSb.toString();
	}
	
	@Override
	public String toString() { 
		StringBuilder sb = new StringBuilder();
		// Each entry is followed by a CR LF pair.
		for (Object detail : getDetails()) { 
			sb.append(detail.toString()).append('\r').append("\n");
		}
		return sb.toString();
	}
}
