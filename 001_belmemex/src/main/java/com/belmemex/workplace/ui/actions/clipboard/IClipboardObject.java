package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.Folder;

/**
 * Represents an object which has been inserted in the Clipboard.
 */
public interface IClipboardObject {

	/**
	 * Gets the Name of the object's model.
	 * 
	 * @return The Name of the object's model.
	 */
	public String getModelName();
	
	/**
	 * Gets the Provider of the object's model.
	 * 
	 * @return The Provider of the object's model.
	 */
	public String getModelProvider();
	
	/**
	 * Gets the Version of the object's model.
	 * 
	 * @return The Version of the object's model.
	 */
	public String getModelVersion();
	
	/**
	 * Gets the class descriptor full name of the object.
	 * 
	 * @return The class descriptor full name of the object.
	 */
	public String getClassDescriptorFullName();
	
	/**
	 * Gets the type of the Clipboard object. @see ClipboardType
	 * 
	 * @return The type of the Clipboard object.
	 */
	public ClipboardType getType();
	
	/**
	 * Sets the type of the Clipboard object. @see ClipboardType
	 * 
	 * @param type
	 *            Type of the Clipboard object.
	 */
	public void setType(ClipboardType type);
	
	/**
	 * Extracts the Belmemex object from the Clipboard object
	 * 
	 * @param targetFolder
	 *            The Folder which will accommodate the extracted object(folder or object).
	 * @return The Belmemex object from the Clipboard object.
	 */
	public AObject extractBelmemexObject(Folder targetFolder);

	/**
	 * Gets the Id of the source Dynamic Space of the Clipboard object.
	 * 
	 * @return The Id of the source Dynamic Space of the Clipboard object.
	 */
	public String getSourceDynamicSpaceId();
	
	/**
	 * Gets the actual object Id
	 * 
	 * @return The actual object Id
	 */
	public String getObjectId();
	
	/**
	 * Gets the source Folder of the Clipboard object.
	 * 
	 * @return The source Folder of the Clipboard object, null if the Clipboard is populated from OS Clipboard
	 */
	public Folder getSourceFolder();
	
	/**
	 * Sets the source Folder of the Clipboard object.
	 * 
	 * @param folder
	 *            The source Folder
	 */
	public void setSourceFolder(Folder folder);
	
	/**
	 * @return {@code true} if the clipboard object is a folder
	 */
	public boolean isFolder();
	
	/**
	 * @return The real name of the object (the one in the database) 
	 */
	public String getName();
	
	/**
	 * Checks if the clipboard object is in the upper hierarchy of a given folder.
	 * @param folder
	 * 		 Folder to be checked.
	 * @return {@code true} if the object is in the upper hierarchy of the given folder.
	 */
	public boolean isHierarchyPredecessorOf(Folder folder);
	
	/**
	 * Checks if the clipboard object is same as a given folder.
	 * @param folder
	 * 		 Folder to be checked.
	 * @return {@code true} if the object is same as the given folder.
	 */
	public boolean isEqualTo(Folder folder);
	
	/**
	 * Adds the object to a specified target Folder when a paste action is performed.
	 * 
	 * @param targetFolder
	 *            The target folder for this operation.
	 */
	public void pasteInFolder(Folder targetFolder);
	
	/**
	 * Removes the object from its source folder when a paste action is performed.
	 */
	public void deleteSource();

	/**
	 * Gets the source object of the Clipboard object.
	 * 
	 * @return The source object of the Clipboard object, null if the Clipboard is populated from OS Clipboard.
	 */
	public Object getSourceObject();
	
	/**
	 * Gets whether this Clipboard Object has been locally created or it has been loaded from the OS clipboard
	 * 
	 * @return Whether this Clipboard Object has been locally created or it has been loaded from the OS clipboard
	 */
	public boolean isLocalObject();
	
}
