/*
 * Keeps the state of a drag in progress: the selection, the source folder and the temporary export
 * directories. They sit in one shared instance, so a drop target in the same JVM reads them
 * directly instead of decoding bytes. Only the type name and id pass through the native transfer.
 * FolderDragListener fills the fields when a drag starts.
 */
package com.belmemex.workplace.ui.dnd;

import com.belmemex.models.base.Folder;

import java.io.File;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.ByteArrayTransfer;

/**
 * Drag&Drop transfer of selection objects that are valid within the
 * same JVM process.
 *
 */
public class BelmemexLocalSelectionTransfer extends ByteArrayTransfer {
	
	/**
	 * The name ends with the load time in milliseconds, so each process registers its own format
	 * name and a drag from another process does not match it.
	 */
	private static final String TYPE_NAME = "belmemex-local-selection-transfer-format" + new Long(System.currentTimeMillis()).toString(); //$NON-NLS-1$
	/**
	 * Registered once at class load, and getTypeIds returns only this id, so isSupportedType is
	 * true only for this format.
	 */
	private static final int TYPEID = registerType(TYPE_NAME);
	
	private static final BelmemexLocalSelectionTransfer DEFAULT = new BelmemexLocalSelectionTransfer();

	/**
	 * None of these fields is cleared here; each keeps its last value until a setter replaces it.
	 */
	private ISelection selection;
	private Folder sourceFolder;
	private List<File> tempFolders = null;

	private BelmemexLocalSelectionTransfer() {
	}

	@Override
	protected int[] getTypeIds() {
		return new int[]{TYPEID};
	}

	@Override
	protected String[] getTypeNames() {
		return new String[]{TYPE_NAME};
	}

	public static BelmemexLocalSelectionTransfer getInstance() {
		return DEFAULT;
	}
	
	public ISelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection selection) {
		this.selection = selection;
	}

	public Folder getSourceFolder() {
		return sourceFolder;
	}

	public void setSourceFolder(Folder sourceFolder) {
		this.sourceFolder = sourceFolder;
	}

	public List<File> getTempFolders() {
		return tempFolders;
	}

	public void setTempFolders(List<File> tempFolders) {
		this.tempFolders = tempFolders;
	}

}
