package com.belmemex.workplace.ui.actions.clipboard;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.documents.OSClipboardObject;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Contains various methods for manipulating folders.
 */
public class FolderManipulationUtils {
	
	/**
	 * Index of the "Ok" button in queryReplaceDuplicate; MessageDialog.open returns the index of
	 * the pressed button, so any other value means the user declined.
	 */
	private static final int ANS_YES = 0;
		
	/**
	 * Checks if a folder with a specified name already exists in the target folder.
	 * 
	 * @param folderName
	 *            The name of the folder.
	 * @param targetFolder
	 *            The targetFolder.
	 * @return The existing folder with that name in the target folder, or {@code null} if there is none.
	 */
	public static Folder checkForDuplicate(String folderName, Folder targetFolder) {
		Folder existingFolder = null;
		// Every child is cast to Folder, so the target's children must all be folders. The first
		// child whose name matches exactly (case-sensitive) is returned.
		for (Iterator iter = targetFolder.getChildren().iterator(); iter.hasNext();) {
			Folder element = (Folder)iter.next();
			if (element.getName().equals(folderName)) {
				existingFolder = element;
				break;
			}
		}
		return existingFolder;
	}

  /**
   * Checks if an object is pasted to itself.
   * 
   * @param sourceObjectId
   *            The Id of the object to paste.
   * @param targetFolder
   *            The targetFolder.
   * @return {@code true} if the object is pasted to itself.
   */
  public static boolean checkPasteToItself(String sourceObjectId, Folder targetFolder) {
      // Only the case where the target is the source object itself is caught here. The warning
      // dialog is shown as a side effect before returning true.
      if (targetFolder.getId().toString().equals(sourceObjectId)) {
      String header = WorkplacePlugin.getResourceString(
      "PasteFolder.notAllowed.title");
      String message = WorkplacePlugin.getResourceString(
      "PasteFolder.notAllowed.description");

      MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), header, message);
      return true;
      }   
      return false;
  }

	/**
	 * Pastes a folder inside a target folder.
	 * 
	 * @param clipboardObject
	 *            The clipboard object.
	 * @param targetFolder
	 *            The targetFolder.
	 */
	public static void pasteCopiedFolder(IClipboardObject clipboardObject, Folder targetFolder) {

	    final Folder existingFolder = checkForDuplicate(clipboardObject.getName(), targetFolder);
	    if (existingFolder != null) {

      // This check is only reached when a child with the same name exists. Pasting into itself is
      // refused before the user is asked about replacing.
      if (checkPasteToItself(clipboardObject.getObjectId(), targetFolder))
      return;

			int ans = queryReplaceDuplicate(clipboardObject.getName());
			if (ans != ANS_YES) {
				return;
			}
			
			// A duplicate is merged rather than replaced. The clipboard object is materialized in
			// the target, its content is copied into the existing folder, and that folder is
			// stored.
			Folder newFolder = (Folder)clipboardObject.extractBelmemexObject(targetFolder);
			existingFolder.copyContent(newFolder);
            existingFolder.store();
            if (clipboardObject instanceof OSClipboardObject) {
				// For objects read from the OS clipboard, the extracted folder is removed again,
				// so only the merged copy remains.
				newFolder.delete(true);
			}
		} else {
			clipboardObject.pasteInFolder(targetFolder);
		}
	}

	/**
	 * Checks if objects can be pasted to a target folder.
	 * 
	 * @param dsAdapter
	 *            DynamicSpaceAdapter
	 * @param objects
	 *            The objects to paste.
	 * @param targetFolder
	 *            The destination folder
	 * @return {@code true} if the objects can be pasted to the destination folder.
	 */
	public static boolean canPasteObjectsToFolder(IDynamicSpaceAdapter dsAdapter, IClipboardObject[] objects,
		Folder targetFolder) {
		// Starts true, so an empty array is pasteable. The loop does not stop at the first
		// failure.
		boolean result = true;
		
		IConnection con = dsAdapter.getConnection();
    IPermissionManager pm = con.getPermissionManager();
    // The global space model is read once and compared against every object.
    GlobalSpaceInfo gsInfo = dsAdapter.getGlobalSpaceAdapter().getGlobalSpaceInfo();
    String gsModelName = gsInfo.getModelName();
    String gsModelProvider = gsInfo.getModelProvider();
    String gsModelVersion = gsInfo.getModelVersion();
    
		for (int i = 0; i < objects.length; i++) {
			IClipboardObject object = objects[i];
            String className = object.getClassDescriptorFullName();
            IClassDescriptor classDescriptor = con.getRepositoryDescriptor().getClassDescriptor(className);
            
            if (classDescriptor == null) {
                // An object whose class is unknown to the connection's repository is skipped and
                // does not block the paste.
                continue;
            }
            
            // Each object needs Create permission on its class, the same model as the global
            // space, and a class the target folder accepts.
            if (!pm.isPermitted(classDescriptor.getName(), "Create") ||
            		!isModelCapable(object, gsModelName, gsModelProvider, gsModelVersion) ||
            		!matchesFolderContainedClass(targetFolder, object)){           	
				result = false;
			}
      
			// we never allow a folder to copy/move into itself or one of its children
            if (!canPasteToSelectedFolder(object, targetFolder))
            {
				result = false;
            }

		}
		return result;
	}

  /**
	 * Checks if a Clipboard object belongs to the active model.
	 * 
	 * @return {@code true} if the Clipboard object has the same model, provider and version as the active model.
	 */
	private static boolean isModelCapable(IClipboardObject object, String gsModelName, String gsModelProvider, String gsModelVersion) {
		boolean result = true;		
		
		String originObjectModelName = object.getModelName();
		String originObjectModelProvider = object.getModelProvider();
		String originObjectModelVersion = object.getModelVersion();
		
		// All three of name, provider and version must match. The object's values must be non-null
		// because equals is called on them.
		if ( !originObjectModelName.equals(gsModelName) || 
				  !originObjectModelProvider.equals(gsModelProvider) || 
				  !originObjectModelVersion.equals(gsModelVersion)){
			result = false;
		}
		
		return result;		
	}
	
	private static boolean matchesFolderContainedClass(Folder targetFolder, IClipboardObject object) {
		boolean result = true;
		
		// Folders always pass this check. Objects without a source folder (from the OS clipboard)
		// also pass.
		if (!object.isFolder()) {
			Folder firstParentFolder = object.getSourceFolder();	
			if (firstParentFolder != null) {
				IRepositoryDescriptor rep = firstParentFolder.getRepositoryDescriptor();
				IClassDescriptor containedClassFolder = targetFolder.getContainedClass();
				IClassDescriptor classDescriptor = rep.getClassDescriptor(object.getClassDescriptorFullName());
				if (classDescriptor == null ||
						!containedClassFolder.equals(rep.getClassDescriptor(BObject.class)) && !classDescriptor.equals(containedClassFolder)) {
					result = false;
				}
			}
		}
				
		return result;
	}
	
	/**
	 * Checks that a folder object is not pasted into itself or one of its descendants.
	 * 
	 * @return {@code true} if the object may be pasted into the destination folder.
	 */
	private static boolean canPasteToSelectedFolder(IClipboardObject object, Folder targetFolder) {
		boolean result = true;
		// Non-folder objects always pass. A folder fails if the target is the folder itself or one
		// of its descendants.
		if (object.isFolder()) {
			if (object.isHierarchyPredecessorOf(targetFolder) || object.isEqualTo(targetFolder)) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Opens a question dialog and asks the user whether or not the duplicated folder should be replaced by the new
	 * folder.
	 * 
	 * @param duplicateName
	 *            The duplicate name.
	 * @return An int which indicates whether the user wished to replace the folder or not.
	 */
	public static int queryReplaceDuplicate(String duplicateName) {
		String header = WorkplacePlugin.getResourceString(
		"ConfirmFolderCopy.title");
		String message = WorkplacePlugin.getResourceString(
		"ConfirmFolderCopy.description", new String[] {
		duplicateName });

		int ans = 0;

		String[] buttons = new String[] {
		"Ok",
		"Cancel" };
    MessageDialog md = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
        header, null, message, MessageDialog.QUESTION, buttons, 0);

		ans = md.open();
		return ans;
	}
}
