/*
 * Describes which fields a table shows, keyed by field name, with a sort field and a direction
 * that is always SORT_ASC or SORT_DESC. Outside this class, instances come from the static
 * factories. getDefault gives an empty layout. getBase picks a column set by the name of the
 * folder's contained class. getRelatedPaneLayout gives a fixed set for related objects.
 * isReloadNeeded and reload widen the "_tag" column to its computed width when a layout holds it
 * narrower.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains a layout definition for a table. 
 * The class contains the fields to be shown dependent on the currently selected folder.
 */
public class TableLayout {
	
	public final static int SORT_ASC = 1;
	public final static int SORT_DESC = -1;
	
	
	private String dynamicSpaceId;   //oid of dynamic space  
	private String classId;   //oid of class
	private String folderId;
	private String sortedField;
	private int sortOrder = SORT_ASC;
	
	/**
	 * Keyed by TableLayoutItem name, so two items with the same name cannot both be held.
	 */
	private Map<String, TableLayoutItem> fields = new HashMap<String, TableLayoutItem>();
	
	
	private TableLayout() {
		super();
	}
	
	public String getDynamicSpaceId() {
		return dynamicSpaceId;
	}
	
	public void setDynamicSpaceId(String dynamicSpaceId) {
		this.dynamicSpaceId = dynamicSpaceId;
	}

	public String getClassId() {
		return classId;
	}
	
	public void setClassId(String classId) {
		this.classId = classId;
	}
	
	public String getFolderId() {
		return this.folderId;
	}
	
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	
	/**
	 * Returns the live map, so changes to it alter this layout.
	 */
	public Map getFieldsMap() {
	    return fields;	
	}
	
	public TableLayoutItem getFieldItem(String fieldName) {
		TableLayoutItem item = null;
	    // The instanceof test also filters null values, so a name mapped to null counts as absent.
	    if (fields.containsKey(fieldName) && fields.get(fieldName) instanceof TableLayoutItem) {
	       item = (TableLayoutItem)fields.get(fieldName);
	    }
	     
	    return item;
	}

	public boolean containFieldItem(String fieldName) {
		boolean contain = false;
	    if (fields.containsKey(fieldName) && fields.get(fieldName) instanceof TableLayoutItem) {
	       contain = true;
	    }
	     
	    return contain;
	}
	
	
	public void addField(TableLayoutItem item) {
	    // An item whose name is already present replaces the earlier one.
	    fields.put(item.getName(), item);
	}
	
	public void removeField(TableLayoutItem item) {
	    removeField(item.getName());
	}
	
	public void removeField(String fieldName) {
	    fields.remove(fieldName);
	}
	
	public void setFields(Map<String, TableLayoutItem> fields) {
	    this.fields = fields;
	}
	
	public int getFieldsCount() {
		return fields.size();
	}
	
	public String getSortField() {
	  return sortedField;	
	}
	  
	public void setSortField(String sortField) {
	  sortedField = sortField;	
	}
	
	public int getSortOrder() {
	  return sortOrder;	
	}
	
	public void setSortOrder(int sortOrder) {
	  // Any value of zero or above becomes SORT_ASC and any negative value SORT_DESC; for example,
	  // 0 gives 1 and -7 gives -1.
	  if (sortOrder >= 0) {
	    this.sortOrder = SORT_ASC;	
	  } else {
	    this.sortOrder = SORT_DESC;	  
	  }
	}

	
	/**
	 * @return Returns the default tableLayout instance.
	 */
	public static TableLayout getDefault() {
	    return new TableLayout();	
	}

	
	/**
	 * Creates and returns a basic TableLayout instance depending on the class contained in the folder. 
	 * @param folder The {@link Folder} for which a {@link TableLayout} instance is requested.
	 * @return Returns a basic TableLayout instance.
	 */
	protected static TableLayout getBase(Folder folder) {
		// The third argument of each TableLayoutItem is the width that reload later compares; the
		// tag column gets the computed 200.
		IClassDescriptor classDescriptor = folder.getContainedClass();
		TableLayout tableLayout = new TableLayout();

		String fieldName = TableLayout.getTagField(classDescriptor);
		
		int width = TableLayout.computeTagColumnWidth(folder, fieldName);
	
		// The match is on the exact class name; any other class, even one derived from these, gets
		// the generic set ending with "_resource".
		if (classDescriptor.getName().equals("Document")) {
		    tableLayout.addField(new TableLayoutItem(fieldName, 0, width));
		    tableLayout.addField(new TableLayoutItem("size", 1, 50));
		    tableLayout.addField(new TableLayoutItem("type", 2, 100));
		    tableLayout.addField(new TableLayoutItem("modificationTime", 3, 100));
		    tableLayout.addField(new TableLayoutItem(BaseMasterObjectLayout.FIELD_MODIFIEDBY, 4, 100));
		} else if (classDescriptor.getName().equals("Task")) {
		    tableLayout.addField(new TableLayoutItem(fieldName, 0, width));
		    tableLayout.addField(new TableLayoutItem("size", 1, 50));
		    tableLayout.addField(new TableLayoutItem("modificationTime", 2, 100));
		    tableLayout.addField(new TableLayoutItem(BaseMasterObjectLayout.FIELD_MODIFIEDBY, 3, 100));
		    tableLayout.addField(new TableLayoutItem("status", 4, 75));
		    tableLayout.addField(new TableLayoutItem("complete", 5, 75));
		} else if (classDescriptor.getName().equals("Discussion")) {
		    tableLayout.addField(new TableLayoutItem(fieldName, 0, width));
		    tableLayout.addField(new TableLayoutItem("size", 1, 50));
		    tableLayout.addField(new TableLayoutItem("modificationTime", 2, 100));
		    tableLayout.addField(new TableLayoutItem(BaseMasterObjectLayout.FIELD_MODIFIEDBY, 3, 100));
		} else {
		    tableLayout.addField(new TableLayoutItem(fieldName, 0, width));
		    tableLayout.addField(new TableLayoutItem("size", 1, 50));
		    tableLayout.addField(new TableLayoutItem(BaseMasterObjectLayout.FIELD_MODIFIEDBY, 2, 100));
		    tableLayout.addField(new TableLayoutItem("modificationTime", 3, 100));
		    tableLayout.addField(new TableLayoutItem("_resource", 4, 100));
		}
 
		return tableLayout; 
	}
	
	
	private static String getTagField(IClassDescriptor classDescriptor) {
		// The descriptor is not consulted; every class uses "_tag".
		return "_tag";
	}
	
	
	private static int computeTagColumnWidth(Folder folder, String fieldName) {
		// Neither argument is read, so every folder gets the same tag width.
		return 200; // fixed width
	}
	
	
	protected boolean isReloadNeeded(Folder folder) {
		if (folder == null) return false;		
		
		// Get dynamic tag column with
		String fieldName = TableLayout.getTagField(folder.getClassDescriptor());
		int width = TableLayout.computeTagColumnWidth(folder, fieldName);
		
		// Get current tag column with
		TableLayoutItem tableLayoutItem = this.getFieldItem(fieldName);	

		// True only when a tag item exists and is narrower than the computed width. For example,
		// 150 against 200 gives true, while 250 or a missing item gives false.
		return (tableLayoutItem!=null && tableLayoutItem.getWidth()<width);
	}

	
	protected void reload(Folder folder) {
		if (folder == null) return;		
		
		// Get dynamic tag column with
		String fieldName = TableLayout.getTagField(folder.getClassDescriptor());
		int width = TableLayout.computeTagColumnWidth(folder, fieldName);
		
		// Get current tag column with
		TableLayoutItem tableLayoutItem = this.getFieldItem(fieldName);	
		// Only widens: an item of width 150 becomes 200, and a wider one is left as it is.
		if (tableLayoutItem!=null && tableLayoutItem.getWidth()<width) {
			tableLayoutItem.setWidth(width);
		}
	}

	
	/**
	 * Creates and returns a basic tableLayout instance for related objects on the entry pane of a dynamicspace. 
	 *
	 * @return Returns a basic tableLayout instance.
	 */
	public static TableLayout getRelatedPaneLayout() {
		TableLayout tableLayout = new TableLayout();

        // Four columns with widths 25, 100, 200 and 100; the role field name comes from
        // BaseRelatedObjectLayout.
        tableLayout.addField(new TableLayoutItem("_icon", 0, 25));
		tableLayout.addField(new TableLayoutItem(BaseRelatedObjectLayout.FIELD_ROLE, 1, 100));
		tableLayout.addField(new TableLayoutItem("_tag", 2, 200));
		tableLayout.addField(new TableLayoutItem("_resource", 3, 100));

		return tableLayout;
	}
	

}
