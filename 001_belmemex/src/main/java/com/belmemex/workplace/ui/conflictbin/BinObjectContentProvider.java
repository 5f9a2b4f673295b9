/*
 * Supplies the conflict bin table with both its rows and its cell text, icons and colours. Rows
 * come from ConflictBinHelper on every call, whatever the viewer input is. Each BObject is turned
 * into column text indexed the same way as the dialog's nine columns. The counter behind the
 * alternating row shading is shared state: initCount must reset it before each full refresh.
 * Deletions are handed to ConflictBinManipulator together with this provider.
 */
package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.conflictbin.ConflictListener.ConflictType;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.util.BytesFormat;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class BinObjectContentProvider extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider,  ITableColorProvider,IObjectsContentProvider
{	
	/**
	 * Supplies the icon for column 0 and the resource type for the last column.
	 */
	private BObjectClassDecorator decorator;
	/**
	 * Stays null until setDsAdapter is called; the dialog sets it just before running open or menu
	 * actions.
	 */
	private IDynamicSpaceAdapter dsAdapter;
	/**
	 * Counts rows painted since the last initCount, so its parity decides which rows are shaded.
	 */
	private int count=0;
	
	public BinObjectContentProvider()
	{		
		this.decorator = new BObjectClassDecorator();		
	}
	
	public Object[] getElements(Object inputElement)
	{
		return ConflictBinHelper.getConflictBinObjects().toArray();
	}

	public void inputChanged(Viewer viewer, Object old_input, Object new_input)
	{}
	
	/**
	 * Only column 0 carries an image; getColumnText returns null for that column so the cell shows
	 * just the icon.
	 */
	public Image getColumnImage(Object element, int columnIndex)
	{
		if (columnIndex != 0)
		{
			return null;
		}
		BObject obj = (BObject)element;
		return this.decorator.getResourceImage(obj);
	}

	/**
	 * Column indexes must match the order in which ConflictBinDialog.createTable adds its columns;
	 * index 8 and above fall to the default branch.
	 */
	public String getColumnText(Object element, int columnIndex)
	{
		BObject obj = (BObject)element;
		switch (columnIndex)
		{
			case 0:
				return null;
			case 1:
				{
					return obj.toString();
				}
			case 2:
				{
					// The size is narrowed to int before it is formatted.
					return BytesFormat.format(obj.getSize().intValue());
				}
			case 3:
				{
					// Any conflict type value other than the DELETE value is shown with the MODIFY
					// caption.
					if (obj.getConflictType().equals(ConflictType.DELETE.getValue()))
						return ConflictType.DELETE.getCaption();
					else
						return ConflictType.MODIFY.getCaption();
				}
			case 4:
				{
					// Only the first dynamic space in the collection's array order is shown; an
					// object with none shows the "unknown workspace" text.
					Object[] spaces = obj.getDynamicSpaces().toArray();
					DynamicSpace dynamicSpace = spaces.length > 0 ? (DynamicSpace) spaces[0] : null;
					if (dynamicSpace != null)
					{
						return dynamicSpace.getName();
					}
					return Messages.getString("BinObjectContentProvider.workspace.unknown");
				}
			case 5:
				{
					Folder folder = getFolder(obj);
					if (folder != null)
					{
						return folder.getName();
					}
					return Messages.getString("BinObjectContentProvider.folder.unknown");
				}
			case 6:
				{
					return obj.getConflictTime().toLocaleString();
				}
			case 7:
				return obj.getConflictCreatorId();
			default:
				return decorator.getResourceType(obj);
		}
	}

	public Color getBackground(Object element, int columnIndex)
	{
		// the counter advances once per row, so every second row gets a shaded background
		if (columnIndex == 0)
		{
			count++;
		}
		if (count  % 2 == 0)
		{
			return Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
		}
		else 
		{
			return null;
		}
	}

	public Color getForeground(Object element, int columnIndex)
	{
		return null;
	}

	/**
	 * Called by the dialog before every refresh so shading starts over at the first row; without
	 * it the pattern could begin on a shaded row.
	 */
	public void initCount()
	{
		count = 0;
	}

	/**
	 * Looks up the object's original folder id through the object's own connection; any result
	 * that is not a Folder, including null, becomes null.
	 */
	private Folder getFolder(BObject obj)
	{
		ObjectId originalFolderId = obj.getOriginalFolderId();
		IObject folderObj = obj.getConnection().getByObjectId(originalFolderId);
		if (folderObj instanceof Folder)
		{
			return (Folder) folderObj;
		}
		else 
		{
			return null;
		}				
	}
	
	public void addSelectionListener(ISelectionChangedListener listener)
	{		
	}
	
	public IClassDescriptor getClassDescriptor()
	{
		return null;
	}
	
	public IDynamicSpaceAdapter getDynamicSpaceAdapter()
	{
		return dsAdapter;
	}
	
	/**
	 * Returns the same list the viewer shows; the dialog iterates it for "delete all" and checks
	 * it for emptiness before confirming.
	 */
	public List getElements()
	{
		return ConflictBinHelper.getConflictBinObjects();
	}
	
	public List getSelectedElements()
	{
		return null;
	}
	
	public void reload()
	{
	}
	
	public void removeSelectionListener(ISelectionChangedListener listener)
	{
	}
	
	public void setSelectedElements(List list)
	{
	}
	
	/**
	 * Passes this provider along with the object to the ConflictBinManipulator singleton, which
	 * does the deletion.
	 */
	public void deleteObject(BObject obj)
	{
		ConflictBinManipulator.getInstance().deleteObject(obj, this);
	}
	
	public void linkObject(BObject linkedObject)
	{
	}
	
	public BObject newObject(IClassDescriptor baseClassDescriptor)
	{
		return null;
	}
	
	public void removeObject(BObject obj)
	{
	}

	public void setDsAdapter(IDynamicSpaceAdapter dsAdapter)
	{
		this.dsAdapter = dsAdapter;
	}
}
