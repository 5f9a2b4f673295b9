/*
 * Shows the objects of one folder in a table. The master object layout registered for the folder's
 * contained class supplies the fields, or an empty layout is used when none is registered. That
 * layout's fields become the allowed columns. Column settings are loaded and saved through
 * TableLayoutManager, keyed by dynamic space and folder. Without a folder, the default table
 * layout is used, no columns are allowed and nothing is stored.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import org.eclipse.swt.widgets.Table;

class TabularMasterObjectsLayout extends TabularObjectsLayout 
{
	private Folder folder;
	private IDynamicSpaceAdapter dynamicSpaceAdapter;
	
	public TabularMasterObjectsLayout(Table table, IDynamicSpaceAdapter dynamicSpaceAdapter, Folder folder)
	{
		super(table);
		
		this.folder = folder;
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
		
		if (folder != null)
		{
			tableLayout = TableLayoutManager.getTableLayout(dynamicSpaceAdapter.getDynamicSpace(), folder);
			BaseMasterObjectLayout layout = dynamicSpaceAdapter.getGlobalSpaceAdapter().getObjectLayoutDistributor().getMasterObjectLayout(folder.getContainedClass());
			if (layout != null)
			{
				layout.init(folder.getContainedClass(), dynamicSpaceAdapter.getGlobalSpaceAdapter().getClassDecorationManager());
				this.layout = layout;
			}
			else
			{
				this.layout = new EmptyObjectLayout();
			}
			
			String[] layoutFields = this.layout.getFields();
			for (int i = 0; i < layoutFields.length; i++)
			{
				this.columns.add(layoutFields[i]);
			}
		}
		else
		{
			tableLayout = TableLayout.getDefault();
			this.layout = new EmptyObjectLayout();
		}
	}
	
	/**
	 * With no folder, the descriptor of BObject from the connection's repository is returned
	 * instead.
	 */
	public IClassDescriptor getClassDescriptor()
	{
		if (folder != null)
		{
			return folder.getContainedClass();
		}
		return dynamicSpaceAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(BObject.class);
	}
	

	@Override
	protected void storeTableLayout() 
	{
		if (folder != null)
		{
			try
			{
				// The stored layout is read again rather than overwritten. The sort settings are
				// copied onto it. An in-memory field is passed to addField only when the stored
				// layout already has a field of that name, so fields that are not stored are never
				// added.
				TableLayout tableLayout = TableLayoutManager.getTableLayout(dynamicSpaceAdapter.getDynamicSpace(), folder);
				
				tableLayout.setSortField(this.tableLayout.getSortField());
				tableLayout.setSortOrder(this.tableLayout.getSortOrder());
				
				Object[] items = this.tableLayout.getFieldsMap().values().toArray();
				for (int i = 0; i < items.length; i++)
				{
					if (tableLayout.containFieldItem(((TableLayoutItem)items[i]).getName()))
					{
						tableLayout.addField((TableLayoutItem)items[i]);
					}
				}
							
				TableLayoutManager.setTableLayout(dynamicSpaceAdapter.getDynamicSpace(), folder, tableLayout);
			}
			catch (Exception e)
			{				
			}
		}
	}
}
