/*
 * Drives an SWT table's columns from two sources: an IObjectLayout, which supplies captions, text
 * and images, and a TableLayout, which supplies order, width and sort settings. Subclasses set
 * layout, tableLayout and the columns list in their constructors, and createColumns must run after
 * that to build the table columns. Each column keeps its TableLayoutItem as data. Resizing a
 * column or clicking a header edits that shared TableLayout and marks it modified, and clicking a
 * header also notifies the sort listeners. dispose saves the layout through storeTableLayout only
 * when it was modified.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

abstract class TabularObjectsLayout 
{
	private Image sortAscImage;
	private Image sortDescImage;
	private TableColumn sortColumn;
	
	
    protected IObjectLayout layout;
	protected TableLayout tableLayout;
	
	/**
	 * Names of the fields the object layout can show; createColumns creates a column only for
	 * layout items whose name is in this list.
	 */
	protected List<String> columns = new ArrayList<String>();
	
	protected Table table;
	/**
	 * Set when a column is resized or a header is clicked; dispose reads it to decide whether to
	 * store the layout.
	 */
	protected boolean isModified = false;
	
	private List<ISortListener> sortListenerList = new ArrayList<ISortListener>();
	
	protected TabularObjectsLayout(Table table) 
	{
		sortAscImage = WorkplacePlugin.getDefault().getImageRegistry().get("sortAsc.gif");
		sortDescImage = WorkplacePlugin.getDefault().getImageRegistry().get("sortDesc.gif");
		
		this.table = table;
	}
	
	void addSortListener(ISortListener listener)
	{
		sortListenerList.add(listener);
	}
	
	void removeSortListener(ISortListener listener)
	{
		sortListenerList.remove(listener);
	}
	
	public void createColumns()
	{
		if (tableLayout == null)
		{
			tableLayout = TableLayout.getDefault();
		}
		
		
		table.setHeaderVisible(true);

		TableColumn column = null;
		sortColumn = null;
		// All existing columns are disposed first, so createColumns can be called again to rebuild
		// the table from scratch.
		TableColumn[] columns = table.getColumns();
	    for (int i = 0; i < columns.length; i++)
	    {
	    	if (!columns[i].isDisposed())
	    	{
	    		columns[i].dispose(); 
	    	}
	    }
		
		
		// Items are keyed by their order. Two items with the same order share a key and only the
		// one put last remains, so only that one gets a column.
		Map sortedFields = new TreeMap();
		Object[] items = tableLayout.getFieldsMap().values().toArray();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] instanceof TableLayoutItem)
			{
				sortedFields.put(((TableLayoutItem)items[i]).getOrder(), (TableLayoutItem)items[i]);
			}
		}
		
		
		// The icon column always comes first and is not resizable. Its width is 40 on Mac and 25
		// elsewhere. A layout item named "_icon" never gets a second column.
		TableLayoutItem rowImag = new TableLayoutItem("_icon", 0, SystemHelper.isMac() ? 40 : 25);
		
		column = new TableColumn(table, SWT.NONE);
		column.setText(layout.getFieldCaption("_icon"));
		column.setResizable(false);
		column.setData(rowImag);
		
		
		Iterator sIterator = sortedFields.values().iterator();		
		while (sIterator.hasNext())
		{
			TableLayoutItem item = (TableLayoutItem)sIterator.next();
			
			if (this.columns.contains(item.getName()))
			{
				if (!"_icon".equals(item.getName()))
				{
					column = new TableColumn(table, SWT.NONE);
					column.setText(layout.getFieldCaption(item.getName()));
					column.setData(item);
					
					if (item.getName().equals(tableLayout.getSortField()))
					{
						// Any sort order other than SORT_ASC shows the descending image.
						if (tableLayout.getSortOrder() == TableLayout.SORT_ASC)
						{
							column.setImage(sortAscImage);
						}
						else
						{
							column.setImage(sortDescImage);
						}
						sortColumn = column;
					}
				}
			}
		}
		
		packColumns();
		
		TableColumn[] tabColumns = table.getColumns();
		for (int i = 0; i < tabColumns.length; i++)
		{
			// A resize writes the new width into the column's TableLayoutItem, which is the same
			// object tableLayout holds, so the width is saved with the layout.
			tabColumns[i].addControlListener(new ControlListener()
			{
				public void controlMoved(ControlEvent e) { }
				
				public void controlResized(ControlEvent e) 
				{
					if (e.getSource() instanceof TableColumn)
					{
						TableColumn tColumn = (TableColumn) e.getSource();
						if (tColumn.getData() instanceof TableLayoutItem)
						{
							((TableLayoutItem)tColumn.getData()).setWidth(tColumn.getWidth());
							isModified = true;
						}
					}
				}
			}
			);
			
			tabColumns[i].addSelectionListener(new SelectionListener() 
			{
				public void widgetDefaultSelected(SelectionEvent e) 
				{
				}

				public void widgetSelected(SelectionEvent e) 
				{
					if (e.getSource() instanceof TableColumn)
					{
						TableColumn column = (TableColumn) e.getSource();
						if (column.getData() instanceof TableLayoutItem)
						{
							TableLayoutItem item = (TableLayoutItem)column.getData();
							if (!"_icon".equals(item.getName()))
							{

								// Clicking the current sort column flips the sign of the sort
								// order and sets the image to match. Clicking any other column
								// clears the old column's image, makes the clicked column the sort
								// field and sorts it ascending.
								if (column.equals(sortColumn))
								{
									tableLayout.setSortOrder(-tableLayout.getSortOrder());
									if (tableLayout.getSortOrder() == TableLayout.SORT_ASC)
									{
										column.setImage(sortAscImage);
									}
									else
									{
										column.setImage(sortDescImage);
									}
								}
								else
								{
									
									if (sortColumn != null)
									{
										sortColumn.setImage(null);
									}
									
									tableLayout.setSortOrder(TableLayout.SORT_ASC);
									tableLayout.setSortField(item.getName());
									
									column.setImage(sortAscImage);
									sortColumn = column;
								}
								
								// Listeners receive the sort field and sort order as they stand
								// after the change.
								for (int i = 0; i < sortListenerList.size(); i++)
								{
									if (sortListenerList.get(i) instanceof ISortListener)
									{
										sortListenerList.get(i).sort(tableLayout.getSortField(), tableLayout.getSortOrder());
									}
								}
								
								isModified = true;
							}							
						}
					}
					
				}
				
			});

		}
	}
	
	
	/**
	 * Each column is packed to its content and then set to the width stored in its
	 * TableLayoutItem, so stored widths win over packed ones. Columns without item data are only
	 * raised to a minimum width of 25.
	 */
	private void packColumns()
	{
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			table.getColumn(i).pack();
			if (table.getColumn(i).getData() instanceof TableLayoutItem)
			{
				TableLayoutItem item = (TableLayoutItem)table.getColumn(i).getData();
				table.getColumn(i).setWidth(item.getWidth());
			}
			else
			{
				if (table.getColumn(i).getWidth() < 25) 
				{
					table.getColumn(i).setWidth(25);
				}
			}
		}
	}
	
	public String[] getColumns() 
	{
	   String[] result = new String[columns.size()];
	   columns.toArray(result);
	   return result;
	}
	

	/**
	 * This method indexes the columns field list. getRowImage and getStringValue instead index the
	 * table's columns, where index 0 is the icon column and only the fields being shown appear.
	 */
	public String getColumnCaption(int column) 
	{
		return layout.getFieldCaption(columns.get(column));
	}

	public Image getRowImage(Object row, int column) 
	{
		if (table.getColumn(column).getData() instanceof TableLayoutItem)
		{
			TableLayoutItem item = (TableLayoutItem)table.getColumn(column).getData();
			return layout.getImage(row, item.getName());
		}
		
		return null;
	}
	

	/**
	 * Returns an empty string when the column has no layout item or when the object layout throws
	 * while producing the text.
	 */
	public String getStringValue(Object row, int column) 
	{
		if (table.getColumn(column).getData() instanceof TableLayoutItem)
		{
			try
			{
				TableLayoutItem item = (TableLayoutItem)table.getColumn(column).getData();
				return layout.getText(row, item.getName());
			}
			catch (Exception e)
			{
			}
		}
		return "";
	}
	
	public void dispose()
    {
    	// The table layout is stored before the object layout is disposed, and isModified is reset
    	// so that a second dispose does not store again.
    	if (isModified)
    	{
    		storeTableLayout();
    		isModified = false;
    	}

    	if (layout != null)
    	{
    		layout.dispose();
    	}
    }
	
	protected abstract void storeTableLayout();
	
	public IObjectLayout getObjectLayout()
	{
		return layout;
	}
	
	public void refresh(Folder folder)
	{
		tableLayout.reload(folder);
	}
}
