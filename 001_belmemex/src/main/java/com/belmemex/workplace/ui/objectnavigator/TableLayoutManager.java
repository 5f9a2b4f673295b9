package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.models.personal.DynamicSpaceOption;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * This class helps to manage TableLayout elements.<br>
 * This class uses 'DynamicSpaceOption' to store the TableLayout objects.
 * 
 */
public class TableLayoutManager {

	private final static Log log = LogService.getLog(TableLayoutManager.class);

	
	/**
	 * A folder layout is stored under UNIQUE_KEY plus the contained class id, so all folders of
	 * one class in a space share a layout. The related pane uses "TABLE_LAYOUT_RELATED_".
	 */
	private static final String UNIQUE_KEY = "TABLE_LAYOUT_";
	private static final String RELATED_KEY = "RELATED_";
	

	/**
	 * This method returns the {@link TableLayout} configuration instance of a specified dynamic space and folder. 
	 * First it searches in the database for a stored configuration.<br>
	 * If there is no stored configuration at database a new instance 
	 * will be created and returned.
	 * 
	 * @param dynamicSpace The dynamic space to which this {@link TableLayout} instance is assigned.
	 * @param folder The folder to witch this {@link TableLayout} instance is assigned
	 * @return Returns a {@link TableLayout} instance.
	 */
	public static TableLayout getTableLayout(DynamicSpace dynamicSpace, Folder folder) {

		TableLayout tableLayout = null;

		// With a null space or folder, null is returned and no default is built.
		if ((dynamicSpace != null) && (folder != null)) {
		  try	{
              ByteArrayOutputStream os = new ByteArrayOutputStream();			  	
              DynamicSpaceOption dynamicSpaceOption;
              
              IConnection connection = Personal.getConnection();
              //Select * from DynamicSpaceOption where dynamicSpace = dynamicSpace and key= unique key
              
              Collection results = connection.getCollectionByOql(DynamicSpaceOption.class, 
                                                                 "dynamicSpaceId=$1 and key=$2", 
	                                                             new Object[] {dynamicSpace.getId().toString(),
      			                                     					       UNIQUE_KEY + folder.getContainedClass().getId().toString() });
              
              if (results != null && results.size() > 0) {
                  // If several options match, only the first in the collection is read.
                  dynamicSpaceOption = (DynamicSpaceOption)results.toArray()[0];
                  
            	  if (dynamicSpaceOption != null && dynamicSpaceOption.getValue() != null) {
                	  try {
                		  // The bytes are decoded as UTF-8, the charset used by getBytes when saving.
                		  LongBinaryItem.copy(dynamicSpaceOption.getValue().getInputStream(), os);
                		  tableLayout = TableLayoutXMLSerializer.loadTableLayout(os.toString("UTF-8"));	                		  
                		  // Stored layouts get their tag column widened to the current computed
                		  // width.
                		  tableLayout.reload(folder);
                	  } catch (IOException ex) {
                		  log.error("getTableLayout()", ex);
                	  }                	  
                  }
              }

              // Create and return a default table layout.
              if (tableLayout == null) {
      	        // The default is built when there is no option, no value, or an IOException while
      	        // reading.
      	        tableLayout = TableLayout.getBase(folder);
              }
		  } catch (Exception ex) {
		  	  // A failure outside the IOException handler skips the default, so the caller can
		  	  // receive null.
		  	  log.error("getTableLayout()", ex);
		  }
		}
		
		return tableLayout;
	}
	
	
	/**
	 * This method persists a TableLayout instance in the database.
	 *  
	 * @param dynamicSpace The definit dynamic space if the {@link TableLayout} instance. 	  
	 * @param folder The defined folder if the {@link TableLayout} instance. 	  
	 * @param tableLayout The {@link TableLayout} instance to persist. 
	 */
	public static void setTableLayout(DynamicSpace dynamicSpace, Folder folder, TableLayout tableLayout) {
      
	  //Store the new TableLayout instance in database.
	  if ((folder != null) && (dynamicSpace != null) && (tableLayout != null)) {
        // The layout is replaced rather than updated: the old option is deleted, then a new one is
        // created and stored. Exceptions reach the caller.
        IConnection connection = Personal.getConnection();
        
        // Search by DynamicSpace what it is a type of (key) TABLE_LAYOUT
        Collection results = connection.getCollectionByOql(DynamicSpaceOption.class, 
                "dynamicSpaceId=$1 and key=$2", 
                 new Object[] {dynamicSpace.getId().toString(),
      		     			   UNIQUE_KEY + folder.getContainedClass().getId().toString() });
        
        DynamicSpaceOption dynamicSpaceOption = null;
        if (results != null && results.size() > 0) {
        	dynamicSpaceOption = (DynamicSpaceOption)results.toArray()[0];
        }
        
        // delete it when it exists
        if (dynamicSpaceOption != null) {
        	// Only the first match is deleted; any further matches remain.
        	connection.delete(dynamicSpaceOption);
        }

        // create new object
        dynamicSpaceOption = DynamicSpaceOption.newDynamicSpaceOptionInstance(connection);
        // If no instance is created, the old option is already gone and nothing is stored.
        if (dynamicSpaceOption != null) {
        	dynamicSpaceOption.setDynamicSpaceId(dynamicSpace.getId().toString());
            dynamicSpaceOption.setKey(UNIQUE_KEY + folder.getContainedClass().getId().toString());

            // Serialize TableLayout and store as LongBinaryItem
            String tableLayoutAsXml = TableLayoutXMLSerializer.saveTableLayout(tableLayout);    	    	   
            // The binary is named by the contained class id and holds the XML in UTF-8.
            LongBinaryItem binary = new LongBinaryItem(folder.getContainedClass().getId().toString(), 
            		                                   tableLayoutAsXml.getBytes(java.nio.charset.Charset.forName("UTF-8")));
            
            dynamicSpaceOption.setValue(binary);
            dynamicSpaceOption.store();
        }
	  }
	}

	
	/**
	 * This method returns the {@link TableLayout} configuration instance for related objects of a specified dynamic space. 
	 * First it searches in the database for a stored configuration.<br>
	 * If there is no stored configuration at database a new instance 
	 * will be created and returned.
	 * 
	 * @param dynamicSpace The dynamic space to which this {@link TableLayout} instance is assigned.
	 * @return Returns a {@link TableLayout} instance.
	 */
	public static TableLayout getRelatedTableLayout(DynamicSpace dynamicSpace) {
		TableLayout tableLayout = null;
		// dynamicSpace must not be null: a null one fails inside the try, is logged, and null is
		// returned. Unlike getTableLayout, no reload step widens the tag column.
		try	{
           	  ByteArrayOutputStream os = new ByteArrayOutputStream();			  	
              DynamicSpaceOption dynamicSpaceOption;
              
              IConnection connection = Personal.getConnection();
              //Select * from DynamicSpaceOption where dynamicSpace = dynamicSpace and key= unique key
              
              Collection results = connection.getCollectionByOql(DynamicSpaceOption.class, 
                                                                 "dynamicSpaceId=$1 and key=$2", 
	                                                             new Object[] {dynamicSpace.getId().toString(),
      			                                     					       UNIQUE_KEY + TableLayoutManager.RELATED_KEY});
              
              if (results != null && results.size() > 0) {
                  dynamicSpaceOption = (DynamicSpaceOption)results.toArray()[0];
                  
            	  if (dynamicSpaceOption != null && dynamicSpaceOption.getValue() != null) {
                	  try {
                		  LongBinaryItem.copy(dynamicSpaceOption.getValue().getInputStream(), os);
                		  tableLayout = TableLayoutXMLSerializer.loadTableLayout(os.toString("UTF-8"));	                		  
                	  } catch (IOException ex) {
                		  log.error("getRelatedTableLayout()", ex);
                	  }                	  
                  }
              }

              // Create and return a default table layout.
              if (tableLayout == null) {
      	        // The default is used when there is no option, no value, or an IOException while
      	        // reading.
      	        tableLayout = TableLayout.getRelatedPaneLayout();
              }
		} catch (Exception ex) {
		  	  log.error("getRelatedTableLayout()", ex);
		  	  return null;
		}
		
		return tableLayout;
	}
    
	/**
	 * This method stores a new {@link TableLayout} configuration instance for related objects. 
	 * The instance will be stored in database.
	 * 
	 * @param dynamicSpace The dynamic space to which this {@link TableLayout} instance is assigned.
	 * @param tableLayout The {@link TableLayout} instance to persist.
	 */
	
	public static void setRelatedTableLayout(DynamicSpace dynamicSpace, TableLayout tableLayout) {

		  //Store the new TableLayout instance in database.
		  if (dynamicSpace != null && tableLayout != null) {
	        // Same delete-then-create sequence as setTableLayout, under the fixed related key.
	        IConnection connection = Personal.getConnection();
	        
	        // Search by DynamicSpace what it is a type of (key) TABLE_LAYOUT
	        Collection results = connection.getCollectionByOql(DynamicSpaceOption.class, 
	                "dynamicSpaceId=$1 and key=$2", 
	                 new Object[] {dynamicSpace.getId().toString(),
	      		     			   UNIQUE_KEY + TableLayoutManager.RELATED_KEY});
	        
	        DynamicSpaceOption dynamicSpaceOption = null;
	        if (results != null && results.size() > 0) {
	        	dynamicSpaceOption = (DynamicSpaceOption)results.toArray()[0];
	        }
	        
	        // delete it when it exists
	        if (dynamicSpaceOption != null) {
	        	connection.delete(dynamicSpaceOption);
	        }

	        // create new object
	        dynamicSpaceOption = DynamicSpaceOption.newDynamicSpaceOptionInstance(connection);
	        if (dynamicSpaceOption != null) {
	        	dynamicSpaceOption.setDynamicSpaceId(dynamicSpace.getId().toString());
	            dynamicSpaceOption.setKey(UNIQUE_KEY + TableLayoutManager.RELATED_KEY);

	            // Serialize TableLayout and store as LongBinaryItem
	            String tableLayoutAsXml = TableLayoutXMLSerializer.saveTableLayout(tableLayout);    	    	   
	            // The binary is named by RELATED_KEY rather than a class id.
	            LongBinaryItem binary = new LongBinaryItem(TableLayoutManager.RELATED_KEY, tableLayoutAsXml.getBytes(java.nio.charset.Charset.forName("UTF-8")));
	            
	            dynamicSpaceOption.setValue(binary);
	            dynamicSpaceOption.store();
	        }
		  }
		}
}
