/*
 * Tracks documents that were written to temporary files and opened in external programs, and
 * writes edits back to the repository when those files change on disk. open and openWith convert a
 * wrapped object into a file in the drag-and-drop temp directory, add the file and its timestamp
 * to a shared list, and launch a program on it. checkDocuments later compares each recorded
 * timestamp with the file's current one and, for every newer file, asks the user whether to store,
 * discard or save under a new name before storing the file content. All callers share the one
 * instance from getInstance, and nothing in this class removes entries from the list.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.FileUtils;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.template.workspace.impl.ObjectClonerFactory;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;
import com.belmemex.workplace.ui.dnd.DNDHelper;
import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WatchDog {

	public static final String BELMEMEX_BOBJECT_TYPE_ID = "Belmemex Business Object";
	private static Log log = LogService.getLog(WatchDog.class);

	private static WatchDog singleton = new WatchDog();

	public static WatchDog getInstance() {
		return singleton;
	}

	private WatchDog() {
	
	}

	/**
	 * One tracked file: the temp file, the last timestamp already handled, and the document its
	 * content is stored into, which "save as" can replace with a clone.
	 */
	private class DocumentStatus {
		File file;
		long lastModified;
		DocumentWrapper document;
	}

	/**
	 * Grows by one entry per successful conversion in open or openWith, so opening the same
	 * document twice tracks it twice.
	 */
	private Collection<DocumentStatus> openedDocuments = new ArrayList<DocumentStatus>();


	/**
	 * Returns entries whose file timestamp is newer than the recorded one and advances the
	 * recorded value, so each edit is reported once. Example: recorded 1000, file now 1500, so the
	 * entry is returned and 1500 is stored; the next call skips it unless the file changes again.
	 * An exception ends the scan but keeps the entries gathered so far.
	 */
	private DocumentStatus[] getModified() {
		Collection modified = new ArrayList();
		try {
			Iterator iter = openedDocuments.iterator();
			while (iter.hasNext()) {
				DocumentStatus ds = (DocumentStatus) iter.next();
				File file = ds.file;
				long lastModified = file.lastModified();
				if (lastModified > ds.lastModified) {
					log.debug("WatchDog : modified document:" + file.getName());
					modified.add(ds);
					ds.lastModified = lastModified;
				}
			}
		} catch (Exception e) {
			log.debug("WatchDog : Error getting modified state", e);
		}
		return (DocumentStatus[]) modified.toArray(new DocumentStatus[0]);
	}

	/**
	 * Timestamps are advanced before any dialog, so declining or failing to store still stops that
	 * edit from being reported again. An exception for one entry is shown to the user and the loop
	 * moves on to the next entry.
	 */
	public void checkDocuments() {
		
		Shell shell = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();

		DocumentStatus[] modified = getModified();
		for (int i = 0; i < modified.length; i++) {
			try {
				if (!modified[i].document.getBObject().getConnection().getPermissionManager().isPermitted("Document", "Modify")) {
					String dlgTitle = WorkplacePlugin.getResourceString("WatchDog.documentChanged.title");
					String dlgMessage = WorkplacePlugin.getResourceString("WatchDog.documentChanged.noPermissionsMessage");
					MessageDialog.openInformation(shell, dlgTitle, dlgMessage);					
				} else {
					DocumentStatus dc = modified[i];
					String documentName = dc.document.getName();
					boolean storeChanges = true;
					
					if(dc.document.isPersistent()) {
						String dlgTitle = WorkplacePlugin.getResourceString("WatchDog.documentChanged.title");
						String dlgMessage = WorkplacePlugin.getResourceString("WatchDog.documentChanged.message", new String[]{documentName});
						boolean runLoop = true;
						do {
							// The initial 4 is overwritten by the dialog result before it is read.
							int[] ret = {4};
							MessageDialog dialog = new MessageDialog(shell, dlgTitle, null,
									dlgMessage, MessageDialog.QUESTION, new String[]{ WorkplacePlugin.getResourceString("WatchDog.button.saveAs.label"),
									IDialogConstants.YES_LABEL,
									IDialogConstants.NO_LABEL}, 0);		
							// Button indexes follow the label array: 0 is "save as", 1 is Yes, 2
							// is No; -1 (dialog closed without a button) is handled like No.
							ret[0] = dialog.open();
			
							if (ret[0] == 0) {
								// a cancelled "save as" dialog brings the question back
								runLoop = !runSaveAsDialog(storeChanges, shell, dc);
							} 
							else if(ret[0] == -1 || ret[0] == 2) {
								// Closing the dialog or answering No ends the loop without
								// storing.
								runLoop = false;
								storeChanges = false;
							}
							else if(ret[0] == 1) {
								runLoop = false;
								storeChanges = true;
							}						
						} while(runLoop);
					}
					else
					{
						// A non-persistent document gets a plain yes/no question instead, and Yes
						// stores it.
						String dlgTitle = WorkplacePlugin.getResourceString("WatchDog.documentDeleted.title");
						String dlgMessage = WorkplacePlugin.getResourceString("WatchDog.documentDeleted.message", new String[]{documentName});
						storeChanges = MessageDialog.openQuestion(shell, dlgTitle, dlgMessage);							
					}
					
					if (storeChanges) {
						log.debug("WatchDog : store confirmed - file : " + dc.document.getName());
						// File and size are set on the document right before store so the edited
						// content is what gets saved; after "save as" dc.document is the clone, so
						// the clone receives it.
						int docSize = (int)dc.file.length();
						dc.document.setFile(dc.file);
						dc.document.setSize(docSize);
						dc.document.store();
					} 
				}				
			} catch (Exception e) {
				log.debug("WatchDog : Error checking file ", e);
				WorkplacePlugin.handleException("Error", e);
			}
		}
	}

	/**
	 * Returns the given value if the document was cloned under a new name, false if the dialog was cancelled.
	 */
	private boolean runSaveAsDialog(boolean storeChanges, Shell shell,
			DocumentStatus dc) {
		String dlgTitle = WorkplacePlugin.getResourceString("WatchDog.dialog.saveAs.title");
		String dlgMessage = WorkplacePlugin.getResourceString("WatchDog.dialog.saveAs.question.label");
		
		// The input starts with the current name; the validator rejects an empty name or one
		// longer than 255 characters.
		InputDialog inputDialog = new InputDialog(shell,
				dlgTitle, dlgMessage, dc.document
						.getName(), new IInputValidator() {

					public String isValid(String newText) {
						if (newText == null || newText.equals(""))
							return WorkplacePlugin.getResourceString("WatchDog.dialog.saveAs.question.error.empty.label");
						
						else if (newText.length() > 255)
							return WorkplacePlugin.getResourceString("WatchDog.dialog.saveAs.question.error.tooLong.label");				
						
						return null;
					}
				});

		// On OK the object is cloned through its connection and the clone is put in every Folder
		// holding the original. The wrapped clone then replaces dc.document.
		if (inputDialog.open() == Window.OK) {
			BObject obj = dc.document.getBObject();

			ObjectClonerFactory factory = new ObjectClonerFactory();
			IObject clonedObject = factory.getCloner(obj, obj.getConnection()).getClonedObject();
			
			for(Object o : obj.getFolders()) {
				if(o instanceof Folder) {
					((Folder)o).addObject((BObject)clonedObject);
				}
			}

			DocumentWrapper dw = DocumentWrapper
					.wrap(clonedObject);
			dw.setName(inputDialog.getValue());
			dc.document = dw;

		} else {
			// A cancelled dialog returns false, which makes the caller ask its question again.
			storeChanges = false;
		}
		return storeChanges;
	}

	
	/**
	 * Does nothing when no converter exists for the object. The entry is tracked before launching,
	 * so a failed launch still leaves the file watched.
	 */
	public void open(DocumentWrapper dc) {
			File dir = new File(DNDHelper.TMP_DIR);
	
			IObjectToFileConverter conv = ObjectToFileConverterFactory.getObjectToFileConverter(dc.getBObject());
			
			if ( conv != null )
			{
				try {
					File file = conv.convertObjectToFile(dir);
		
					DocumentStatus file2open = new DocumentStatus();
					file2open.file = file;
					file2open.lastModified = file.lastModified();
					file2open.document = dc;
					
					openedDocuments.add(file2open);
		
					log.debug("WatchDog : open " + dc.getName() + " file: "
							+ file.getName() + " timestamp: "
							+ file2open.lastModified + " size: "
							+ file.length());
					
					// Program.launch opens the file with the program the operating system
					// associates with it and returns false if that fails.
					if (!Program.launch(file.getAbsolutePath())) {
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						String title = WorkplacePlugin.getResourceString("WatchDog.launchFailed.title");
						String errorMessage = MessageFormat.format(WorkplacePlugin.getResourceString("WatchDog.launchFailed.message"), dc.getName());
						MessageDialog.openError(shell, title, errorMessage);
					}
				} catch (FilePathDisallowedSymbolsException e) {
					WorkplacePlugin.handleException("Error", e);
					e.printStackTrace();
				} catch (Exception e) {
					// Other failures are reported with a message read from the ObjectBuffer
					// resource bundle.
					DefaultBundlePropertiesGetter bundleGetter = new DefaultBundlePropertiesGetter(ObjectBuffer.class.getName());				
					String bundleValue = bundleGetter.getBundleProperty("error.cannotCreateObjects");	
					WorkplacePlugin.handleException(bundleValue, e, true);
				}
			}
	}
	


	/**
	 * Same flow as open, except the given program is launched instead of the system's associated
	 * one.
	 */
	public void openWith(DocumentWrapper dc, ProgramWrapper program) {
		File dir = new File(DNDHelper.TMP_DIR);

		IObjectToFileConverter conv = ObjectToFileConverterFactory.getObjectToFileConverter(dc.getBObject());
		
		if ( conv != null )
		{
			try {
				File file = conv.convertObjectToFile(dir);
	
				DocumentStatus file2open = new DocumentStatus();
				file2open.file = file;
				file2open.lastModified = file.lastModified();
				file2open.document = dc;
				
				openedDocuments.add(file2open);
	
				log.debug("WatchDog : open " + dc.getName() + " file: "
						+ file.getName() + " timestamp: "
						+ file2open.lastModified + " size: "
						+ file.length());
				
				boolean success = program.launch(file.getAbsolutePath());
				
            	if(!success) {
            		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					String title = WorkplacePlugin.getResourceString("WatchDog.launchFailed.title");
					String errorMessage = MessageFormat.format(WorkplacePlugin.getResourceString("WatchDog.launchFailed.message"), dc.getName());					
					MessageDialog.openError(shell, title, errorMessage);
            	}

			} catch (FilePathDisallowedSymbolsException e) {
				WorkplacePlugin.handleException("Error", e);
				e.printStackTrace();
			} catch (Exception e) {
				DefaultBundlePropertiesGetter bundleGetter = new DefaultBundlePropertiesGetter(ObjectBuffer.class.getName());				
				String bundleValue = bundleGetter.getBundleProperty("error.cannotCreateObjects");	
				WorkplacePlugin.handleException(bundleValue, e, true);
			}
		}
	}

	/**
	 * Deletes temp files only; the tracked list keeps its entries.
	 */
	public void cleanup() {
		FileUtils.deleteTempFiles("DragTemp");
		
		ObjectBuffer.cleanupTempFiles();
	}

}
