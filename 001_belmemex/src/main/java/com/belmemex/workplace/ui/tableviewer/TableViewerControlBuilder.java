/*
 * Builds a JFace table viewer inside a new panel composite, takes table style, lines and header
 * visibility from the adjuster, and attaches a context menu with a select-all action. buildControl
 * must run first, because the other methods use the viewer and menu manager it creates.
 * setComparator then adds click-to-sort to the columns, keeping the active comparator in a field
 * that every column listener reads. A main method opens a demo table.
 */
package com.belmemex.workplace.ui.tableviewer;

import com.belmemex.forms.swt.DirectedTableColumnEntryComparator;
import com.belmemex.forms.swt.DirectedViewerComparator.SortDirection;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Helper class corresponding to {@link ITableViewerControlBuilder} interface implementation.
 * Performs Table viewer and Composite creating. Adjusts Table viewer, Table and Table's columns using
 * objects like {@link ITableViewerAdjuster} or {@link ITableViewerConfigurator}.
 * 
 */
public class TableViewerControlBuilder implements ITableViewerControlBuilder {

	private ITableViewerAdjuster adjuster;
	private TableViewer viewer;
	//TODO: refactor viewer comparator to interface type
	private DirectedTableColumnEntryComparator comparator;
	private MenuManager menuMgr;

	public TableViewerControlBuilder(ITableViewerAdjuster adjuster) {
		this.adjuster = adjuster;
	}

	/**
	 * The value returned is the parent argument, not the new panel composite; the panel can only
	 * be reached as the parent of the viewer's control.
	 */
	public Composite buildControl(Composite parent) {
		Composite panelComposite = new Composite(parent, SWT.NONE);
		viewer = new TableViewer(panelComposite, adjuster.getTableStyle());
		Table table = viewer.getTable();
		table.setLinesVisible(adjuster.isLinesVisible());
		table.setHeaderVisible(adjuster.isHeaderVisible());

		adjuster.adjustTableViewer(viewer);

		// menuMgr exists only after this line, so calling addMenuManagerListener before
		// buildControl throws a NullPointerException.
		menuMgr = new MenuManager();
		menuMgr.add(new SelectAllViewerRowsAction(viewer));
		Menu tableMenu = menuMgr.createContextMenu(table);
		table.setMenu(tableMenu);
		return parent;
	}

	public void setInput(Object input) {
		// Before buildControl, or after the table is disposed, the input is ignored.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setInput(input);
		}
	}

	public void addMenuManagerListener(IMenuListener menuListener) {
		menuMgr.addMenuListener(menuListener);
	}

	public TableViewer getViewer() {

		return viewer;
	}

	/**
	 * Needs buildControl first. It adds listeners only to columns that exist at call time, and
	 * each call adds another listener to every column.
	 */
	public void setComparator(final DirectedTableColumnEntryComparator comparator) {
		this.comparator = comparator;
		final TableViewer viewer = getViewer();
		final Table table = viewer.getTable();
		for (TableColumn tableColumn : table.getColumns()) {
			tableColumn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The listener reads the comparator through the getter, so it uses the one
					// from the latest setComparator call.
					DirectedTableColumnEntryComparator comparator = getComparator();
					TableColumn tableColumn = (TableColumn) e.getSource();
					TableColumn sortColumn = table.getSortColumn();
					boolean changed = false;
					SortDirection newDirection = SortDirection.ASCENDING;
					// Example: with column 0 sorted ascending, clicking column 0 again gives
					// DESCENDING with SWT.UP. Clicking column 2 instead makes it the sort column
					// at index 2, ascending, with SWT.DOWN.
					if (tableColumn.equals(sortColumn)) {
						if (comparator.getDirection().equals(SortDirection.ASCENDING)) {
							newDirection = SortDirection.DESCENDING;
							table.setSortDirection(SWT.UP);
						} else if (comparator.getDirection().equals(SortDirection.DESCENDING)) {
							newDirection = SortDirection.ASCENDING;
							table.setSortDirection(SWT.DOWN);
						}
						changed = true;
					} else {
						table.setSortColumn(tableColumn);
						table.setSortDirection(SWT.DOWN);
						comparator.setColumnIndex(table.indexOf(tableColumn));
						changed = true;
					}
					comparator.setDirection(newDirection);
					viewer.setComparator(comparator);
					if (changed) {
						// refresh(false) re-sorts the rows without updating the labels of existing
						// elements.
						viewer.refresh(false);
					}
				}

			});
		}
		viewer.setComparator(comparator);
	}

	public DirectedTableColumnEntryComparator getComparator() {
		return comparator;
	}

	public static void main(String[] args) {
		Display d = Display.getDefault();
		Shell mainShell = new Shell(d);
		mainShell.setLayout(new FillLayout());

		TableViewerControlBuilder builderGroup1 = new TableViewerControlBuilder(new AbstractTableViewerAdjuster() {

			@Override
			public ITableViewerConfigurator getTableConfigurator(TableViewer viewer) {
				return new TestTableConfigurator();
			}

		});
		builderGroup1.buildControl(mainShell);
		// The demo content provider ignores its input, so any object yields the two test rows.
		builderGroup1.setInput(new Object());

		mainShell.pack();
		mainShell.open();
		// Puts the shell's top-left corner at the centre of the display's client area.
		mainShell.setLocation(d.getClientArea().width / 2, d.getClientArea().height / 2);

		while (!mainShell.isDisposed()) {
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
		d.dispose();
	}
}
