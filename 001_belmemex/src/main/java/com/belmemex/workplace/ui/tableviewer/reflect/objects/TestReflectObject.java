/*
 * Sample ReflectObject holding two strings, a random double, the creation time and a two-item
 * list, used to exercise the table views. main prints whether each class is assignable from the
 * other: false first, then true.
 */
package com.belmemex.workplace.ui.tableviewer.reflect.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Test object for testing the views
 * 
 */
public class TestReflectObject extends ReflectObject { 
	
	/**
	 * Names two of the declared fields, field1 and field4, by their reflective names.
	 */
	public static enum TestExportColumnsEnumMapping { 
		
		FIELD1("field1"),
		FIELD4("field4");
		
		private String fieldName;
		
		public String getFieldName() {
			return this.fieldName;
		}

		private TestExportColumnsEnumMapping(String fieldId) {
			this.fieldName = fieldId;
		}
	}
	
	String field1;
	String field2;
	Double field3;
	Date field4;
	
	List<String> list;

	public TestReflectObject() { 
		this("test_field1", "test_field2");
	}
	
	public TestReflectObject(String field1, String field2) { 
		this.field1 = field1;
		this.field2 = field2;
		field3 = Math.random();
		field4 = new Date();
		list = new ArrayList<String>();
		list.add("test");
		// The list's second item is field3 as text, so it differs from one instance to the next.
		list.add(field3.toString());
	}

	public static void main(String[] args) { 
		
		System.out.println(TestReflectObject.class.isAssignableFrom(ReflectObject.class));
		System.out.println(ReflectObject.class.isAssignableFrom(TestReflectObject.class));
	}

}
