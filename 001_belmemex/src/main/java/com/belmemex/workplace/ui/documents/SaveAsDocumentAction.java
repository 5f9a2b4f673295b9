/*
 * Menu action that writes the stored content of the first selected object to a file the user picks
 * on disk. `run` wraps the object as a document, the save dialog proposes the document's name and
 * extension, and an existing file is overwritten only after the user confirms. The content is
 * copied from the document's input stream to a buffered file stream; both streams are closed, and
 * I/O errors surface as unchecked exceptions.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.ObjectAction;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SaveAsDocumentAction extends ObjectAction {

	public SaveAsDocumentAction() {
		super();
		setText(WorkplacePlugin.getResourceString("SaveAsDocumentAction.label"));
		setToolTipText(WorkplacePlugin.getResourceString("SaveAsDocumentAction.tooltip"));
		setDescription(WorkplacePlugin.getResourceString("SaveAsDocumentAction.description"));
	}

	@Override
	public void run(IObjectsContentProvider provider,
			IStructuredSelection selections) {
		// Does nothing if either argument is null; later, a first element that is not a `BObject`
		// is ignored.
		if ((provider == null) || (selections == null)) {
			return;
		}

		Object selectedObject = selections.getFirstElement();
		if (selectedObject instanceof BObject) {
			saveAsDocument(DocumentWrapper.wrap((BObject) selectedObject));
		}
	}

	private void saveAsDocument(DocumentWrapper selectedDocument) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		String saveFileName = getSaveFileName(shell, selectedDocument.getName());
		if (saveFileName != null) {
			File saveFile = new File(saveFileName);
			// Writes when the file is new, or when it exists and the user answers yes; a no answer
			// leaves the file untouched.
			if (!saveFile.exists()
					|| (saveFile.exists() && MessageDialog.openQuestion(
							shell,
							WorkplacePlugin
									.getResourceString("SaveAsDocumentAction.replace.title"),
							WorkplacePlugin
									.getResourceString(
											"SaveAsDocumentAction.replace.message",
											new String[] {selectedDocument.getName()})))) {
				try {
					// Opening the stream creates or truncates the file before the document's
					// content is read.
					FileOutputStream fos = new FileOutputStream(saveFile);
					BufferedOutputStream output = new BufferedOutputStream(fos);
					try {
						InputStream inputStream = selectedDocument.getInputStream();
						// The nested finally blocks close the input stream first and then the
						// output stream, even if the copy fails.
						try {
							LongBinaryItem.copy(inputStream, output);
						} finally {
							inputStream.close();
						}
					} finally {
						output.close();
					}
				} catch (IOException e) {
					// An I/O failure is wrapped as unchecked and goes up to the caller; a partly
					// written file may remain.
					throw new RuntimeException(e);
				}
			}
		}
	}

	private String getSaveFileName(Shell shell, String defaultFileName) {
		FileDialog saveFileDialog = new FileDialog(shell, SWT.SAVE | SWT.PRIMARY_MODAL);
		saveFileDialog.setFileName(defaultFileName);
		// When the name has an extension, the dialog is limited to files matching `*` followed by
		// that extension; with no extension, no filter is set.
		String fileExtension = DocumentWrapper.getFileExtension(defaultFileName);
		if (fileExtension.length() > 0) {
			saveFileDialog.setFilterExtensions(new String[] {"*" + fileExtension});
		}
		// Returns the chosen path, or null if the user cancels.
		return saveFileDialog.open();
	}
	
	public boolean isEnabled(IObjectsContentProvider provider,
			IStructuredSelection selections) {
		// The action is always enabled; `run` itself checks the selection.
		return true;
	}

}
