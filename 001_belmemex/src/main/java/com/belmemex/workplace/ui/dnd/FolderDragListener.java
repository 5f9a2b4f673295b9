/*
 * A drag source for a tree of folders. When a drag starts, each selected Folder with a converter
 * is exported into its own new temporary directory. The exported files are collected in a list
 * that the shared local transfer also holds, together with the selection and the source folder.
 * dragSetData hands the absolute paths of those exports to the drop side. dragFinished may delete
 * them, depending on a preference, and always empties the list, so dragStart must run before
 * dragSetData gives anything.
 */
package com.belmemex.workplace.ui.dnd;

import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.documents.IObjectToFileConverter;
import com.belmemex.workplace.ui.documents.ObjectToFileConverterFactory;
import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.ui.PlatformUI;

/**
 * DragSourceListener for Belmemex Folders
 *
 */
public class FolderDragListener extends DragSourceAdapter {

	/**
	 * TreeViewer of Folders
	 */
	private TreeViewer foldersViewer;
	/**
	 * This same list instance is handed to BelmemexLocalSelectionTransfer, so clearing or adding
	 * here also changes what the transfer returns.
	 */
	private List<File> dragFolders = Collections.synchronizedList(new ArrayList<File>());

	public FolderDragListener(TreeViewer foldersViewer) {
		this.foldersViewer = foldersViewer;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragStart(DragSourceEvent event) {
		// Clearing first drops the exports of an earlier drag. Because the list is shared, this
		// also empties the transfer's temp folders.
		dragFolders.clear();
		BelmemexLocalSelectionTransfer.getInstance().setSelection(foldersViewer.getSelection());
		Iterator<?> sourceIs = ((IStructuredSelection)foldersViewer.getSelection()).iterator();
		while (sourceIs.hasNext()) {
			Object o = sourceIs.next();
			if (o instanceof Folder) {
				Folder sourceF = (Folder)o;
				// This is set again for each Folder, so with several selected folders the last one
				// is what the transfer keeps.
				BelmemexLocalSelectionTransfer.getInstance().setSourceFolder(sourceF);
				IObjectToFileConverter ofc = ObjectToFileConverterFactory.getObjectToFileConverter(sourceF);
				// A folder with no converter is not exported and adds no path.
				if (ofc != null) {
					// Each folder is exported into its own directory named after the current
					// milliseconds, moved on to the next free value if that name is taken.
					long drgStamp = System.currentTimeMillis();
					// Example: if the directory for stamp 1000 already exists, 1001 is tried next,
					// and so on until the name is free.
					File drgDir = new File(DNDHelper.TMP_DIR + File.separator + DNDHelper.DRAGDIRECTORY + File.separator + drgStamp);
					while (drgDir.exists())
						drgDir = new File(DNDHelper.TMP_DIR + File.separator + DNDHelper.DRAGDIRECTORY + File.separator + (++drgStamp));
					if (!drgDir.exists())
						drgDir.mkdirs();
					try {
						File dragF = ofc.convertObjectToFile(new File(drgDir.getAbsolutePath()));
						dragFolders.add(dragF);
					} catch (FilePathDisallowedSymbolsException e) {
						String title = WorkplacePlugin.getResourceString("CopyToFolderAction.error.title"); //$NON-NLS-1$
						String message = WorkplacePlugin.getResourceString("CopyToFolderAction.error.message"); //$NON-NLS-1$
						message = MessageFormat.format(message, e.getFullPath());
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
						// After a disallowed-symbol error the user sees the bad path, and the new
						// directory is removed with its contents.
						if (drgDir != null) {
							DNDHelper.deleteFolders(drgDir);
							drgDir.delete();
						}
					} catch (Exception e) {
						// Other failures are reported, and the export directory stays in place.
						WorkplacePlugin.handleException(
								new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer").getBundleProperty("error.cannotCreateObjects"), e, true); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		BelmemexLocalSelectionTransfer.getInstance().setTempFolders(dragFolders);
	}

	public void dragSetData(DragSourceEvent event) {
		List<String> dragPaths = new ArrayList<String>();
		Iterator<?> dfsIs = dragFolders.iterator();
		while (dfsIs.hasNext()) {
			File df = (File)dfsIs.next();
			dragPaths.add(df.getAbsolutePath());
		}
		// Gives an empty array when no folder was exported.
		event.data = dragPaths.toArray(new String[dragPaths.size()]);
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		if (dragFolders != null && !dragFolders.isEmpty()) {
			// Exports are deleted only when the cleanup preference is on. The list is cleared
			// either way, so later drops no longer see these paths.
			if (WorkplacePlugin.getDefault().getPreferenceStore().getBoolean("dnd.drag.finish.cleanup")) { //$NON-NLS-1$
				Iterator<File> dfsIs = dragFolders.iterator();
				while (dfsIs.hasNext()) {
					File dragF = dfsIs.next();
					DNDHelper.deleteFolders(dragF);
					dragF.delete();
				}
			}
			dragFolders.clear();
		}
		super.dragFinished(event);
	}
}
