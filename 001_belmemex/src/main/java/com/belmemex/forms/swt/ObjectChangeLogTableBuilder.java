package com.belmemex.forms.swt;

import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

import java.util.ResourceBundle;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Class which builds the table with {@link IObjectAttributeChangeInfoProvider}
 * 
 *
 */
public class ObjectChangeLogTableBuilder implements IObjectControlBuilder {
	
	/** The column of user property key*/
	private static final String USER_COLUMN_TEXT = "history.dialog.grid.user.column";
	/** The column of date property key*/
	private static final String TIME_COLUMN_TEXT = "history.dialog.grid.time.column";
	/** The column of the field property key*/
	private static final String FIELD_COLUMN_TEXT = "history.dialog.grid.field.column";
	/** The column of the change property key*/
	private static final String CHANGE_COLUMN_TEXT = "history.dialog.grid.change.column";
	
	/** Bundle properties getter */
	private static IBundlePropertiesGetter pg = new DefaultBundlePropertiesGetter(ResourceBundle.getBundle("com.belmemex.forms.swt.SWTStringResource")); 
	
	/** The BObject which this dialog is open for */
	private IObject object;
	
	/** The size of the last table width */
	private int lastTableWidth;
	
	/**
	 * Creates a new {@link ObjectChangeLogTableBuilder}.
	 * 
	 * @param object The object which will be used to fill the table.
	 */
	public ObjectChangeLogTableBuilder(IObject object) {
		this.object = object;
	}

	@Override
	public IObject getObject() {
		return object;
	}

	/**
    * Constructs basic composite with the historical grid.
    * @param parent The composite which receives the table.
    * @return The given parent, or null if no parent was given.
	 */
	@Override
	public Composite buildControl(Composite parent) {
		// A null parent builds nothing and returns null.
		if(parent == null) {
			return null;
		}
		
	   buildHistoricalTable(parent);
		
		return parent;
	}
	
	/**
	 * Representation of the History Objects as a grid with columns
	 * @param parent The composite which receives the table.
	 * @return The created table viewer.
	 */
	private TableViewer buildHistoricalTable(Composite parent) {
		final TableViewer viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		
		TableLayout historicalLayout = new TableLayout();
		
		SelectionAdapter sa = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableColumn selectedColumn = (TableColumn) e.getSource();
				TableColumn curSortColumn = table.getSortColumn();
				// Each column carries its ColumnData, so each column sorts with its own comparator
				// and keeps its own direction.
				ColumnData dat = (ColumnData) selectedColumn.getData();
				// default to ascending direction unless we find reason t...
				DirectedViewerComparator.SortDirection dir = DirectedViewerComparator.SortDirection.ASCENDING;
								
				DirectedTableColumnEntryComparator comparator = dat.getComparator();
				
				// ...otherwise - set flag that re-sort is needed bc. of direction only
				boolean refreshNeeded = false;
				
				// Clicking the current sort column flips the direction; a different column always
				// starts ascending, whatever its comparator held before.
				if ( selectedColumn.equals(curSortColumn) ) {
					// re-sort of current column
					
					// get direction captured during last [re]sort
					dir = comparator.getDirection();
					if ( dir.equals(DirectedViewerComparator.SortDirection.ASCENDING) ) {
						dir = DirectedViewerComparator.SortDirection.DESCENDING;
						table.setSortDirection(SWT.UP);
					} else if ( dir.equals(DirectedViewerComparator.SortDirection.DESCENDING) ) {
						dir = DirectedViewerComparator.SortDirection.ASCENDING;
						table.setSortDirection(SWT.DOWN);
					}
					
					// The comparator may already be set on the viewer, and setting the same
					// instance again does not re-sort.
					refreshNeeded = true;
				} else {
					// new column -> simple sort from ascending
					table.setSortColumn(selectedColumn);
					table.setSortDirection(SWT.DOWN);
				}
				
				// render new direction available to comparator
				comparator.setDirection(dir);
				
				// attach the comparator to the viewer
				viewer.setComparator(comparator);
				
				// if needed - refresh (else new data is already rendered by [re]setting comparator in viewer)
				if ( refreshNeeded )
					viewer.refresh(false);
			}
		};
		
		// iterate over the enum we define to represent the table data
		for (ColumnData cd : ColumnData.values()) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(cd.getName());
			column.setData(cd);
			
			column.addSelectionListener(sa);
			// The weights 23+21+15+41 sum to 100, which the resize listener treats as percentages.
			historicalLayout.addColumnData(new ColumnWeightData(cd.getWeight().intValue()));
		}
		
		table.setLayout(historicalLayout);
		
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				TableColumn[] cols = table.getColumns();
				int clientWidth = table.getClientArea().width;
				
				// Widths are recomputed only when the client width changes, so a height-only
				// resize keeps any manually adjusted widths.
				if ( clientWidth != lastTableWidth ) {
					lastTableWidth = clientWidth;
					int i;
					for (i=0;i<cols.length;i++) {
						TableColumn col = cols[i];
						int w = ((ColumnData) col.getData()).getWeight().intValue();
						// The division happens first, so a 750-pixel area gives 7 per unit: the
						// date column gets 7*23 = 161, and 50 pixels stay unused.
						col.setWidth(clientWidth/100*w);
					}
				}
			}
		});
		
		viewer.setContentProvider(new DetailedObjectChangeLogContentProvider());
		viewer.setLabelProvider(labelProvider);
		
		// set the sort column and direction attributes on the table
		// and the flag for timestamp column to be compared by date
		int defColInd = 0;
		// The table starts sorted ascending by date, but with a separate comparator, so the first
		// click on the date column flips the DATE_COLUMN comparator from ascending.
		table.setSortColumn(table.getColumn(defColInd));
		table.setSortDirection(SWT.DOWN);
		ColumnData.DATE_COLUMN.getComparator().setDirection(DirectedViewerComparator.SortDirection.ASCENDING);
		// Date texts from BelmemexDateFormatter that the default DateFormat cannot parse are
		// ordered by the collator instead.
		viewer.setComparator(new DateColumnTextComparator(defColInd));
		
		// With a null object no input is set, so the content provider returns an empty array.
		if(object != null) {
			viewer.setInput(object);
		}
		
		return viewer;
	}
	
	private ITableLabelProvider labelProvider = new ITableLabelProvider() {	
		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
		
		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}
		
		@Override
		public void dispose() {
		}
		
		@Override
		public void addListener(ILabelProviderListener listener) {
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Unknown columns and non-provider elements give an empty string; null from a getter
			// passes through, and the comparator treats it as equal.
			String res = "";
			if(element instanceof IObjectAttributeChangeInfoProvider) {
				IObjectAttributeChangeInfoProvider hoiap = (IObjectAttributeChangeInfoProvider) element;
				switch(columnIndex) {
					case 0: {
						res = BelmemexDateFormatter.getFormattedDate(hoiap.getChangeTime());
					} break;
					case 1: {
						res = hoiap.getModifierName();
					} break;
					case 2: {
						res = hoiap.getAttributeName();
					} break;
					case 3: {
						res = hoiap.getAttributeValue();
					} break;
				}
			}
			return res;
		}
		
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	};
	
	/**
	 * Class which represents the table columns.
	 * 
	 *
	 */
	private enum ColumnData {
		/**
		 * Declaration order fixes each column's index, which must match the comparator's index and
		 * the case in getColumnText; the names are read from the bundle once, when the enum is
		 * initialized.
		 */
		DATE_COLUMN (pg.getBundleProperty(TIME_COLUMN_TEXT), 23, new DateColumnTextComparator(0)),
		USER_COLUMN (pg.getBundleProperty(USER_COLUMN_TEXT), 21, new DirectedTableColumnEntryComparator(1)),
		FIELD_COLUMN (pg.getBundleProperty(FIELD_COLUMN_TEXT), 15, new DirectedTableColumnEntryComparator(2)),
		CHANGE_COLUMN (pg.getBundleProperty(CHANGE_COLUMN_TEXT), 41, new DirectedTableColumnEntryComparator(3));
		
		private String name;
		private Integer weight;
		private DirectedTableColumnEntryComparator comparator;
		
		public String getName() {
			return name;
		}
		
		public Integer getWeight() {
			return weight;
		}
		
		public DirectedTableColumnEntryComparator getComparator() {
			return comparator;
		}
		
		private ColumnData (String name, int weight, DirectedTableColumnEntryComparator comp) {
			this.name = name;
			this.weight = weight;
			comparator = comp;
		}
	}
	
}
