/*
 * Shows related objects in a table. A BaseRelatedObjectLayout supplies the allowed fields. Column
 * settings are a single TableLayout per dynamic space, read and written through TableLayoutManager
 * without any folder.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import org.eclipse.swt.widgets.Table;

class TabularRelatedObjectsLayout extends TabularObjectsLayout 
{
	private IDynamicSpaceAdapter dynamicSpaceAdapter;
	
	public TabularRelatedObjectsLayout(Table table, IDynamicSpaceAdapter dynamicSpaceAdapter)
	{
		super(table);
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
		
		BaseRelatedObjectLayout layout = new BaseRelatedObjectLayout();
		layout.init(dynamicSpaceAdapter.getGlobalSpaceAdapter().getClassDecorationManager());
		
		this.layout = layout;
		
		String[] layoutFields = this.layout.getFields();
		for (int i = 0; i < layoutFields.length; i++)
		{
			this.columns.add(layoutFields[i]);
		}
		
		tableLayout =  TableLayoutManager.getRelatedTableLayout(dynamicSpaceAdapter.getDynamicSpace());
	}
	
	@Override
	protected void storeTableLayout() 
	{
		// Writes the in-memory layout as it is, whereas the folder-based subclass merges it into
		// the stored one.
		TableLayoutManager.setRelatedTableLayout(dynamicSpaceAdapter.getDynamicSpace(), tableLayout);
	}
}
