/*
 * Supplies a JFace table viewer with both its rows and its labels for browsing folders. While no
 * current folder is set, getElements lists the root folders from ConflictBinHelper. Once
 * setCurrentFolder is called, it lists that folder's child folders followed by its objects. Column
 * 0 carries only an image and the other columns carry only text. Folders made by addNewFolder are
 * tracked so a caller can later store them all or detach them from their parents. The two folder
 * images are created in the constructor and released in dispose.
 */
package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.ui.ImageFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class FinderContentProvider extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider {
	
	/**
	 * Null means the top level, where getElements shows root folders instead of a folder's
	 * contents.
	 */
	private Folder currentFolder = null;
	/**
	 * Holds every folder created by addNewFolder. storeNewFolders and deleteNewFolders both walk
	 * it, and entries stay in the list after either call.
	 */
	private List<Folder> newFolderList = new ArrayList<Folder>();
	private Image rootImage;
	private Image folderImage;
	
	private BObjectClassDecorator decorator;

	public FinderContentProvider(){
		currentFolder = null;
		decorator = new BObjectClassDecorator();
		initResources();
	}
	/**
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		Image result = null;
		// Only the first column gets an image; any other column index yields null.
		if (columnIndex == 0) {
			if( element instanceof Folder)
			{
				Folder folder = (Folder)element;
				// A folder with no parent counts as a root and gets the root image.
				if(folder.getParent()!= null)
					result = folderImage;
				else
					result = rootImage;
			}else
				if( element instanceof BObject)
				{
					BObject bObject = (BObject) element;
					result = decorator.getResourceImage(bObject);
				}
		}
		return result;
	}

	/**
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		String result = null;
		// Column 0 is left without text so it shows only the icon from getColumnImage.
		if (columnIndex != 0) {
			// BObject is tested before Folder here, the reverse of getColumnImage, so an element
			// that is both would get its toString text.
			if(element instanceof BObject)
			{
				result = element.toString();
			}
			else
				if( element instanceof Folder)
				{
					Folder folder = (Folder)element;

					result = folder.getName();
				}
		}
		return result; 
	}

	@Override
	public Object[] getElements(Object inputElement) {
		List<Object> elements = new ArrayList<Object>();
		if(currentFolder == null)
		{
			elements.addAll(ConflictBinHelper.getRootFolders());
		}
		else
		{
			// Child folders are added before objects, so they come first in the returned array.
			elements.addAll(currentFolder.getChildren());
			elements.addAll(currentFolder.getObjects());
		}
			
		return elements.toArray();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
	{
	}
	/**
	 * Init resources (images, etc...)
	 */
	private void initResources() {
		// A missing bundle key makes Messages return "!key!", which is then used as the image
		// name.
		folderImage = ImageFactory.getImageDescriptor(Messages.getString("FinderContentProvider.folder.image")).createImage(); //$NON-NLS-1$
		rootImage = ImageFactory.getImageDescriptor(Messages.getString("FinderContentProvider.rootFolder.image")).createImage(); //$NON-NLS-1$
	}
	@Override
	public void dispose() {
		folderImage.dispose();
		rootImage.dispose();
	}
	public void setCurrentFolder(Folder folder)
	{
		this.currentFolder = folder;
	}
	public Folder getCurrentFolder()
	{
		return this.currentFolder;
	}
	public void addNewFolder()
	{
		// At the top level there is no folder to add to, so nothing is created.
		if(currentFolder == null)
			return;
		// The folder is built through the current folder's connection and attached at once, but it
		// is not stored until storeNewFolders runs.
		Folder newFolder = (Folder) currentFolder.getConnection().newObjectInstance(Folder.class);
		newFolder.setName(Messages.getString("FinderContentProvider.newFolder.defaultName"));
		currentFolder.addChild(newFolder);

		
		newFolderList.add(newFolder);
	}

	public void deleteNewFolders() {
		
		Object[] folders = newFolderList.toArray();
		// Walks from the newest folder to the oldest and detaches each one from whatever parent it
		// has at that moment.
		for (int i = folders.length - 1; i >= 0; i--) {
			Folder folder = (Folder) folders[i];
			Folder parentFolder = folder.getParent();
			parentFolder.removeChild(folder);
		}
	}
	
	public void storeNewFolders()
	{
		Iterator<Folder> iterator = newFolderList.iterator();
		while (iterator.hasNext()) {
			Folder folder = iterator.next();
			folder.store();
		}
	}
}
