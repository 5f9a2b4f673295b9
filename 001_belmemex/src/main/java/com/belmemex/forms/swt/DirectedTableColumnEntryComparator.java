package com.belmemex.forms.swt;

import java.text.Collator;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts rows by one column in this order: objectCompare, then customCompare on the label texts,
 * then collator order, then the inherited compare.
 */
public class DirectedTableColumnEntryComparator extends
		DirectedViewerComparator {

	int columnIndex;
	
	public DirectedTableColumnEntryComparator(int colIndex) {
		columnIndex = colIndex;
	}
	
	
	public int getColumnIndex() {
		return columnIndex;
	}


	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int objectCompare(Viewer viewer, Object e1, Object e2, int columnIndex) {
		// override in implementing class to offer non-string-based sorts
		return 0;
	}
	
	/**
	 * A nonzero result from this hook takes precedence over the collator comparison.
	 */
	int customCompare(String text1, String text2) {
		// override in implementing class to offer sorts based on string content
		return 0;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = objectCompare(viewer, e1, e2, columnIndex);
		
		// Text comparison needs the viewer's label provider, so a null or non-content viewer gets
		// only the objectCompare result.
		if ( rc == 0 && viewer != null && (viewer instanceof ContentViewer) ) {
			// compare both entries as strings
			IBaseLabelProvider blp = ((ContentViewer) viewer).getLabelProvider();
			if ( blp instanceof ITableLabelProvider ) {
				// label provider provides text for rows in the table
				ITableLabelProvider tlp = (ITableLabelProvider) blp;
				// choose text based on column index
				String text1 = tlp.getColumnText(e1, columnIndex);
				String text2 = tlp.getColumnText(e2, columnIndex);
				// If either text is null, both rows remain equal at this stage.
				if ( text1 != null && text2 != null ) {
					rc = customCompare(text1,text2);
					if ( rc == 0 )
						// default string-based compare
						rc = Collator.getInstance().compare(text1, text2);
				}
			}
		}
		
		// Only a decided order is negated; ties go to the inherited compare, which ignores the
		// direction.
		if ( rc != 0 ) {
			// reverse collator result if exchange is needed
			if ( getDirection().equals(SortDirection.DESCENDING) )
				rc = -rc;
		} else {
			// default compare by category
			rc = super.compare(viewer, e1, e2);
		}
		
		return rc;
	}
	
	/**
	 * Add this comparator to a table and connects it to a viewer; adds appropriate selection listeners
	 * to all the columns of the table.
	 * @param viewer The viewer whose table columns get the selection listeners.
	 */
	public void addToViewer(TableViewer viewer) {
		Table table = viewer.getTable();
		TableColumn[] cols = table.getColumns();
		for (TableColumn col : cols) {
			// Every column shares this one comparator, along with its single direction and column
			// index.
			col.addSelectionListener(new ColumnSelectionAdapter(this, viewer));
		}		
		viewer.setComparator(this);
	}
	
	/**
	 * Helper class for adding directed sorting to a table
	 * @see DirectedViewerComparator
	 *
	 */
	private class ColumnSelectionAdapter extends SelectionAdapter {
		private TableViewer viewer;
		private DirectedTableColumnEntryComparator comparator;
		
		private ColumnSelectionAdapter (DirectedTableColumnEntryComparator comp, TableViewer tv) {
			comparator = comp;
			viewer = tv;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			Table table = viewer.getTable();
			TableColumn selectedColumn = (TableColumn) e.getSource();
			TableColumn curSortColumn = table.getSortColumn();
			// default to ascending direction unless we find reason t...
			SortDirection dir = SortDirection.ASCENDING;
			
			// ...otherwise - set flag that re-sort is needed bc. of direction only
			boolean refreshNeeded = false;
			
			if ( selectedColumn.equals(curSortColumn) ) {
				// re-sort of current column
				
				// get direction captured during last [re]sort
				dir = comparator.getDirection();
				// SWT.UP marks descending and SWT.DOWN ascending, matching the SWT.DOWN that a
				// newly chosen column gets.
				if ( dir.equals(SortDirection.ASCENDING) ) {
					dir = SortDirection.DESCENDING;
					table.setSortDirection(SWT.UP);
				} else if ( dir.equals(SortDirection.DESCENDING) ) {
					dir = SortDirection.ASCENDING;
					table.setSortDirection(SWT.DOWN);
				}
				
				// Setting the same comparator instance again does not re-sort, so a direction-only
				// change needs this refresh.
				refreshNeeded = true;
			} else {
				// new column -> simple sort from ascending
				table.setSortColumn(selectedColumn);
				table.setSortDirection(SWT.DOWN);
				comparator.setColumnIndex(table.indexOf(selectedColumn));
				refreshNeeded = true;
			}
			
			// render new direction available to comparator
			comparator.setDirection(dir);
			
			// attach the comparator to the viewer
			viewer.setComparator(comparator);
			
			// refresh, as setting the same comparator instance again does not re-sort
			if ( refreshNeeded )
				viewer.refresh(false);
		}
	}

}
