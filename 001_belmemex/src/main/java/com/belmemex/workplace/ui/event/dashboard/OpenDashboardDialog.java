/*
 * Shows the available dashboards as rows of a one-column table so the user can pick one. Rows come
 * from the list given to the constructor, or from the dashboard manager singleton's list. Each
 * selection change in the viewer records its first dashboard in selectedDashboard. A double-click
 * on a row records that dashboard and closes the dialog with OK. Both buttons close the dialog,
 * and getSelectedDashboard returns whatever was last recorded.
 */
package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The dialog used to choose a dashboard from a list.
 */
public class OpenDashboardDialog extends TitleAreaDialog {

	/**
	 * Stays null until a dashboard row is selected, and keeps the last selection however the
	 * dialog is closed.
	 */
	private Dashboard selectedDashboard;
	/**
	 * Read each time the content provider is asked for rows; a null list gives an empty table.
	 */
	List<Dashboard> boards;
	private TableViewer dashboardViewer;

	/**
	 * Constructor.
	 * @param parentShell Parent shell.
	 */
	public OpenDashboardDialog(Shell parentShell) {
		super(parentShell);		
		// The manager builds its dashboard list on the first call, so this constructor needs the
		// workbench to have an active window when no manager exists yet.
		boards = DashboardManager.getInstance().getAllDashboards();
	}

	/**
	 * Constructor.
	 * @param parentShell Parent shell.
	 * @param dashboards The board to choose from.
	 */
	public OpenDashboardDialog(Shell parentShell, List<Dashboard> dashboards) {
		super(parentShell);
		boards = dashboards;		
	}
	
	/**
	 * Returns null if no dashboard row was ever selected.
	 */
	public Dashboard getSelectedDashboard() {
		return selectedDashboard;
	}
	
	/* (non-JavaDoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {

    	setTitleImage(ImageFactory.getImage("gauge2_48.png"));
    	setTitle(WorkplacePlugin.getResourceString("ShowDashboards.label"));
    	setMessage(WorkplacePlugin.getResourceString("ShowDashboards.description"));
    	
    	// The default GridLayout has one column, so the table built next takes the whole dialog
    	// area.
    	Composite dialog = (Composite) super.createDialogArea(parent);
		dialog.setLayout(new GridLayout());
		
		buildDashboardTable( dialog);
    	
        return dialog;
    }

    /* (non-JavaDoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell) {
    	// The title is read before the superclass configures the shell, and it is set afterwards
    	// so it replaces any text set there.
    	String name = WorkplacePlugin.getResourceString("ShowDashboards.label");
    	super.configureShell(shell);
    	shell.setText(name);
    }
    
    /* (non-JavaDoc)
     * @see org.eclipse.jface.window.Window#getInitialSize()
     */
    protected Point getInitialSize() {
    	Point initialSize = super.getInitialSize();
    	// The dialog keeps the default height but is 50 pixels narrower, so a computed 500 by 400
    	// becomes 450 by 400.
    	return new Point(initialSize.x - 50, initialSize.y);
    }

	/**
	 * Build the dashboard table viewer for object selection in the list.
	 * @param parent Parent composite.
	 */
	private void buildDashboardTable( Composite parent) {
		
		// MULTI lets several rows be selected, but only the first selected element is ever
		// recorded.
		dashboardViewer = new TableViewer( parent,SWT.BORDER|SWT.MULTI|SWT.FULL_SELECTION);
		
		Table viewTable = dashboardViewer.getTable();
		// The hint asks for 70 by 100 pixels, and grab lets the table take any extra space in both
		// directions.
		viewTable.setLayoutData(GridDataFactory.fillDefaults().grab( true, true).hint(70,100).create());
		
		TableColumn column1 = new TableColumn( viewTable, SWT.NONE);
		column1.setData(Integer.valueOf(100));		
		
		TableLayout tl_viewTable = new TableLayout();
		// With a single weighted column, that column gets the full table width.
		tl_viewTable.addColumnData( new ColumnWeightData( 100));
		viewTable.setLayout(tl_viewTable);
		
		viewTable.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click accepts and closes with OK. If no dashboard is selected, the
				// dialog stays open.
				IStructuredSelection selection = ((IStructuredSelection) dashboardViewer.getSelection());
				if (selection != null) {
					Object selectedObject = selection.getFirstElement();
					if (selectedObject instanceof Dashboard) {
						selectedDashboard = (Dashboard) selectedObject;
						setReturnCode(Window.OK);
						close();
					}
				}
			}
		});

		dashboardViewer.addSelectionChangedListener(new ISelectionChangedListener() {		
			
			public void selectionChanged(SelectionChangedEvent event) {
				// Selecting several rows records only the first; a selection with no dashboard in
				// it leaves the previous choice unchanged.
				IStructuredSelection selection = ((IStructuredSelection) event.getSelection());
				if (selection != null) {
					Object selectedObject = selection.getFirstElement();
					if (selectedObject instanceof Dashboard)
						selectedDashboard = (Dashboard) selectedObject;
				}
			}
		});

		dashboardViewer.setContentProvider(new IStructuredContentProvider() {			
			
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
			public void dispose() {
			}
			
			// The input object is ignored; rows are rebuilt from boards in list order.
			public Object[] getElements(Object inputElement) {
				if ( boards != null)
					return boards.toArray();
				else
					return new Object[] {};
			}
		});
		
		dashboardViewer.setLabelProvider( new ITableLabelProvider() {

			// The column index is ignored because there is only one column; elements that are not
			// dashboards show empty text.
			public String getColumnText(Object element, int columnIndex) {
				String label = "";
				if (element instanceof Dashboard)
					label = ((Dashboard) element).getDashboardName();
				return label;
			}

			public Image getColumnImage(Object element, int columnIndex) {
				if (element instanceof Dashboard) {
					// Only column 0 shows an image; every other case returns null.
					if (columnIndex == 0)
						return ((Dashboard) element).getImage();
				}
				return null;
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void addListener(ILabelProviderListener listener) {				
			}

			public void removeListener(ILabelProviderListener listener) {
			}
			
			public void dispose() {
			}
		});

		// Setting any non-null input makes the viewer ask the content provider for rows, which it
		// reads from boards.
		dashboardViewer.setInput( new Object()); 
	}
	
    /* (non-JavaDoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(final Composite parent) {
		// The OK button is labelled Open, and false means neither button is made the default
		// button.
		addCloseListener( createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OPEN_LABEL, false));
		addCloseListener( createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false)); 
    }

	/**
	 * Add a <code>SelectionAdapter</code> that 'close' the enclosing dialog.
	 * @param button The button to listen to.
	 */
	private void addCloseListener( Button button) {

		// Each listener calls close() itself when its button is selected.
		button.addSelectionListener(new SelectionAdapter() {
			 
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {		    	
				close();
			}
		});
	}
}
