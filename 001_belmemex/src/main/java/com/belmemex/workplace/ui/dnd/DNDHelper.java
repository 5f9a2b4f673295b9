/*
 * Static helpers called by drop targets. The drag-over methods look through the offered data
 * types, pick one as currentDataType, and set event.detail to copy or none from the folder's
 * create permission and contained class. The drop methods then act on the dropped data. Dropped
 * files and directories are converted into objects of the target folder, and a directory that
 * matches an existing subfolder can be merged after a prompt. A dropped URL becomes a stored link
 * object whose form is then opened. The delete helpers remove the temporary export directories
 * written by FolderDragListener.
 */
package com.belmemex.workplace.ui.dnd;

import com.belmemex.forms.UIForm;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.FormManager;
import com.belmemex.workplace.ui.SWTFormDataController;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.documents.DocumentWrapper;
import com.belmemex.workplace.ui.documents.FileToObjectConverterFactory;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.SampleObjectPropertiesHelper;
import com.belmemex.workplace.util.UIUtils;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Drag&Drop helper class
 *
 */
public class DNDHelper {
	
	static final String BOBJECT_CLASSNAME = "BObject"; //$NON-NLS-1$
	static final String NEW_LINK_DEFAULTNAME = "New Link"; //$NON-NLS-1$
	
	/**
	 * Temporary folder name IDs
	 */
	public static final String DRAGDIRECTORY  = "DragTemp"; //$NON-NLS-1$
	/**
	 * Base of the temporary drag directories, built as TMP_DIR/DRAGDIRECTORY/<stamp>.
	 */
	public static final String TMP_DIR = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
	
	/**
	 * Converts the file or folder at the given path into objects of the drop folder
	 * @param source
	 * @param target
	 * @param spaceAdapter
	 */
	static void copyFilesAndFolders(String source, Folder target, IDynamicSpaceAdapter spaceAdapter) {
		// The factory picks a converter for the path and target; spaceAdapter is not used here.
		FileToObjectConverterFactory.getFileToObjectConverter(new File(source), target).convertFileToObject();
	}

	/**
	 * Copies all the folders and files in the current folder to a specified dropfolder
	 * @param source
	 * @param target
	 * @param spaceAdapter
	 */
	static void copyFolderContent(String source, Folder target, IDynamicSpaceAdapter spaceAdapter) {
		String[] strFiles;
		File sourceDirectory = new File(source);
		// list() returns null when source is not a readable directory, and the loop below assumes
		// it is one.
		strFiles = sourceDirectory.list();

		for (int i = 0; i < strFiles.length; i++) {
    		String fullPath = source + File.separator + strFiles[i];

    		// A subdirectory is merged into a child folder with the same name and the BObject
    		// contained class. Otherwise it is converted as a new object under target. Example:
    		// source/docs with an existing docs folder recurses into that folder.
    		if (isFolder(fullPath)) {
    			Folder temp = checkForDuplicate(strFiles[i], BOBJECT_CLASSNAME, target);
				if (temp != null) {
					copyFolderContent(source + File.separator + strFiles[i], temp, spaceAdapter);
				} else {			
					DNDHelper.copyFilesAndFolders(source + File.separator + strFiles[i], target, spaceAdapter);
				}
    		} else {
				// Plain files are always converted into the current target, with no duplicate
				// check.
				FileToObjectConverterFactory
						.getFileToObjectConverter(new File(fullPath), target)
						.convertFileToObject();
    		}
		}
	}
	
	/**
	 * Returns the index of the pressed button: 0 for Ok, 1 for Cancel.
	 */
	static int queryReplaceDuplicate(String errorMessage) {
		String title = WorkplacePlugin.getResourceString("ConfirmFolderCopy.title");  //$NON-NLS-1$
		String msg = WorkplacePlugin.getResourceString("ConfirmFolderCopy.description", new String[]{errorMessage}); //$NON-NLS-1$

		String[] buttons = { "Ok", "Cancel"}; //$NON-NLS-1$ //$NON-NLS-2$
		MessageDialog d = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, null, msg, 
				MessageDialog.QUESTION, buttons, 0);
		
		return d.open();
	}

	static int queryReplaceDuplicateFS(String errorMessage) {
		String title = WorkplacePlugin.getResourceString("ConfirmFolderCopy.title");  //$NON-NLS-1$
		String msg = WorkplacePlugin.getResourceString("ConfirmFolderCopy.description", new String[]{errorMessage}); //$NON-NLS-1$

		// The button order gives the returned index that dropFile compares with the
		// DialogPropertiesHelper answer constants.
		String[] buttons = { "Yes", "Yes to all", "No", "Cancel"}; //$NON-NLS-1$ //$NON-NLS-2$
		MessageDialog d = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, null, msg, 
				MessageDialog.QUESTION, buttons, 0);
		
		return d.open();
	}

	/** Checks if a duplicate already exists in a given folder */
	static Folder checkForDuplicate(String folderName, String type, Folder f) {
		Folder toReturn = null;
		// Every child is cast to Folder. The first child that matches both name and contained
		// class name wins, and null means no match.
		for (Iterator iter = f.getChildren().iterator(); iter.hasNext();) {
			Folder element = (Folder) iter.next();
			if (element.getName().equals(folderName) && element.getContainedClass().getName().equals(type)) {
				toReturn = element;
				break;
			}
		}
		return toReturn;
	}

	/** Checks if the user is trying to drag folders to itself */
	static boolean checkDragToItself(Folder original, Folder target) {
		// Relies on Folder.equals. On a match it warns the user and returns true, so the caller
		// should stop the paste.
		if (target.equals(original)){
		
			String title = WorkplacePlugin.getResourceString("PasteFolder.notAllowed.title");  //$NON-NLS-1$
			String msg = WorkplacePlugin.getResourceString("PasteFolder.notAllowed.description"); //$NON-NLS-1$
			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, msg);
			return true;
		}
		return false;
	}
	
	/** Checks if the target of the drop event is not assignable to the drop folder */
	static boolean checkAssignable(String[] source, Folder target){
		IClassDescriptor cldesc = DocumentWrapper.getClassDescriptor(target.getConnection());
		IClassDescriptor selectedClass = target.getContainedClass(); 
		// If the folder's contained class accepts the document class, any drop passes. Otherwise
		// the drop passes only if every path is a directory. Example: ["a", "b.txt"] with b.txt a
		// file shows the warning and returns false, while an empty array returns true.
		if (selectedClass.isAssignableFrom(cldesc)){
			return true;
		} else {
			boolean pass = true;
			for (int i = 0; i < source.length; i++) {
				File f = new File(source[i]);
				if (!f.isDirectory()){
					pass =false;
					break;
				}
			}
			if (!pass){
				String title = WorkplacePlugin.getResourceString("DropFilesToFolder.notAssignable.title");  //$NON-NLS-1$
				String msg = WorkplacePlugin.getResourceString("DropFilesToFolder.notAssignable.description"); //$NON-NLS-1$
				MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, msg);
				return false;
			}
			return true;
		}		
	}
	
	/** Checks if the element at the given absolute path is a Folder */
	static boolean isFolder(String fullPath) {
		File f = new File(fullPath);
		if (f.isDirectory()) 
			return true;
		return false;
	}
	
	/** Returns the name of the folder*/
	static String getFolderName(String fullPath) {
		File source = new File(fullPath);
		return source.getName();
	}
	
	/**
	 * Performs necessary tasks for file/folder dragging 
	 */
	static boolean dragFileOver(DropTargetEvent event, Folder target){
		boolean isFile = false;
		boolean allowDrop = true;
		// Every data type is checked, so the last FileTransfer match ends up as currentDataType.
		// With a null target it returns false and refuses the drop.
		for (int i = 0; i < event.dataTypes.length; i++) {
			if (FileTransfer.getInstance().isSupportedType(event.dataTypes[i])){
				isFile = true;
				if (target == null){
					isFile = false;
					event.detail = DND.DROP_NONE;
				}else {
					// Copy is allowed only if the user holds the Create permission for the
					// folder's contained class.
					boolean assignable = target.getConnection().getPermissionManager().isPermitted(target.getContainedClass().getName(), "Create");
					event.currentDataType = event.dataTypes[i];
					if (allowDrop && assignable)
						event.detail = DND.DROP_COPY;
					else 
						event.detail = DND.DROP_NONE;
				}
				
			}
		}
		return isFile;
	}

	/** Performs necessary tasks for Token and URL dragging */
	static boolean dragURLOver(DropTargetEvent event, Folder folder){
		boolean isURL = false;
		// Only the first URL type is used. The folder must not be null, since it is dereferenced
		// at once.
		for (int i = 0; i < event.dataTypes.length; i++) {
			if (URLTransfer.getInstance().isSupportedType(event.dataTypes[i])){
				isURL = true;
				event.currentDataType = event.dataTypes[i];
				// The link class name comes from the sample-object properties, with SampleLink as
				// the default.
				IClassDescriptor url = folder.getConnection().getRepositoryDescriptor().getClassDescriptor(
												SampleObjectPropertiesHelper.getProperty("class", "SampleLink")); //$NON-NLS-1$ //$NON-NLS-2$
				boolean assignable = folder.getConnection().getPermissionManager().isPermitted(folder.getContainedClass().getName(), "Create");
				// Copy needs both the Create permission and a folder class that can hold the link
				// class.
				if (assignable && folder.getContainedClass().isAssignableFrom(url))
					event.detail = DND.DROP_COPY;				
				else 
					event.detail = DND.DROP_NONE;
				break;
			}
		}
		return isURL;
	}

	/**
	 * Opens the default form for a newly created link object
	 */
	static void openLinkform(IClassDescriptor linkRepDesc, Folder target,
			BObject commited, IDynamicSpaceAdapter spaceAdapter) {
		// Nothing opens when the class has no default form or when openForm returns null. After a
		// form is shown, the button bar of the active window's form is refreshed.
		IFormDescriptor desc = FormManager.getDefaultForm(spaceAdapter.getGlobalSpaceAdapter(), linkRepDesc);
		if (desc != null) {
			SWTFormDataController controller = new SWTFormDataController(desc, target, commited);
			UIForm f = BusinessFormManager.openForm(controller);
			if (f != null) {
				f.setFormState(UIForm.FORM_NORMAL_STATE);
				f.show();
				BusinessFormManager.getSWTForm(PlatformUI.
						getWorkbench().getActiveWorkbenchWindow()).updateButtonBar();
			}
		}
	}
	
	/**
	 * Performs the necessary tasks and actions when a File is dropped
	 */
	static boolean dropFile(DropTargetEvent event, Folder target, 
			IDynamicSpaceAdapter spaceAdapter){
		
		boolean isFile = false;
		// Returns true whenever the current type is a file transfer, even when the drop is refused
		// or cancelled. So true means the event was of this kind, not that anything was copied.
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType)){
			isFile = true;
			String filenames[] = (String[])event.data;
			if (filenames != null && filenames.length > 0) {
				boolean canDrop = checkAssignable(filenames, target);
				if (!canDrop)
					return true;
				
				// Once set by Yes to all, later duplicate directories are merged without asking
				// again.
				boolean yesToAll = false;
				for (int i = 0; i < filenames.length; i++) {
					if (isFolder(filenames[i])){
						String folderName = getFolderName(filenames[i]);
						Folder duplicate = checkForDuplicate(folderName, BOBJECT_CLASSNAME, target);
						if (duplicate != null){
							// index of the pressed button: Yes, Yes to all, No, Cancel
							int choice;
							if (yesToAll){
								choice = DialogPropertiesHelper.ANS_YES;
							} else {
								choice = queryReplaceDuplicateFS(folderName);
							}
							switch (choice) {
							case DialogPropertiesHelper.ANS_YES:
								copyFolderContent(filenames[i], duplicate, spaceAdapter);
								break;
							case DialogPropertiesHelper.ANS_YES_TO_ALL:
								copyFolderContent(filenames[i], duplicate, spaceAdapter);
								yesToAll = true;
								break;
							case DialogPropertiesHelper.ANS_NO:
								break;
							// Cancel or any other answer ends the whole drop. Paths handled
							// earlier in the loop stay converted.
							default:
								return true;
							}
							
						} else {
							// A directory with no matching child folder and a plain file are both
							// converted as new objects under target.
							copyFilesAndFolders(filenames[i], target, spaceAdapter);
						}
						
					} else {
						copyFilesAndFolders(filenames[i], target, spaceAdapter);
					}
				}
			}
		}
		return isFile;
	}
	
	/**
	 * Performs necessary tasks when a URL is dropped
	 */
	static BObject dropURL(DropTargetEvent event, Folder target, 
			IDynamicSpaceAdapter spaceAdapter){
		BObject linkobj = null;
		// Returns null unless the current type is a URL transfer with non-null data; otherwise it
		// returns the stored link.
		if (URLTransfer.getInstance().isSupportedType(event.currentDataType)){
			String dragged = (String)event.data;
			if (dragged != null){
				//fetch a new link object and set the link
				IClassDescriptor linkRepDesc = target.getConnection().getRepositoryDescriptor().getClassDescriptor(
						SampleObjectPropertiesHelper.getProperty("class", "SampleLink")); //$NON-NLS-1$ //$NON-NLS-2$
				linkobj = (BObject) target.getConnection().newObjectInstance(linkRepDesc);
				linkobj.setProperty("url", dragged); //$NON-NLS-1$
				
				String name;
				
				IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				Shell activeShell = w.getShell();
				Cursor oldCursor = activeShell.getCursor();
				// Shows the wait cursor while the page title is fetched inside the drop handler,
				// then puts back the previous cursor.
				activeShell.setCursor(activeShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
				
				try {
					name = UIUtils.getTitleByUrl(dragged);	
				} catch (Throwable t) {
					name = NEW_LINK_DEFAULTNAME;
					t.printStackTrace();
				}
			
				activeShell.setCursor(oldCursor);
				
				linkobj.setProperty("name", name); //$NON-NLS-1$
				// The link is added to the folder and stored before its form opens, so the form
				// edits a stored object.
				target.addObject(linkobj);
				linkobj.store();

				openLinkform(linkRepDesc, target, linkobj, spaceAdapter);
			}
		}
		return linkobj;
	}
	
	/**
	 * Deletes a Belmemex temporary folder and its contents
	 * @param tempdir
	 */
	public static void deleteFolders(File tempdir){
		// Plain files go first, then each subdirectory is emptied by recursion and removed. The
		// directory passed in is left in place, so callers delete it themselves.
		deleteFilesFromDirectory(tempdir);
        String entryNames[] = tempdir.list();
        String directoryPath = tempdir.getAbsolutePath();
        if (entryNames != null){
            for (int i=0;i<entryNames.length;i++){
                File tempFile = new File(directoryPath+File.separator+entryNames[i]);
                if (tempFile.isDirectory()){
                    deleteFolders(tempFile);
                    tempFile.delete();
                }
            }
        }
	}
	
	/** Returns true if the supported transfer type is BelmemexLocalSelectionTransfer */
	public static boolean isBelmemexTransferSupported(DropTargetEvent event){
		// Selects the first matching type as currentDataType and stops there.
		boolean isSupported = false;
		for (int i = 0; i < event.dataTypes.length; i++) {
			if (BelmemexLocalSelectionTransfer.getInstance().isSupportedType(event.dataTypes[i])){
				isSupported = true;
				event.currentDataType = event.dataTypes[i];
				break;
			}
		}
		return isSupported;
	}

	/**
	 * Deletes the files in the given directory
	 * @param tempdir
	 */
	private static void deleteFilesFromDirectory(File tempdir) {

		// Removes only direct plain files; subdirectories are handled by deleteFolders.
		String entryNames[] = tempdir.list();
        String directoryPath = tempdir.getAbsolutePath();
        if (entryNames != null)
            for (int i=0;i<entryNames.length;i++){
                File tempFile = new File(directoryPath+File.separator+entryNames[i]);
                if (tempFile.isFile())
                    tempFile.delete();
            }
	}
}
