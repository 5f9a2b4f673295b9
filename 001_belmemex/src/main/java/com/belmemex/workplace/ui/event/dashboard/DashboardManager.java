package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBar;
import com.belmemex.workplace.ui.event.TaskObjectsTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The dashboard manager is a window containing all dashboards. Whether the dashboard manager
 * is opened on activation depends on the preference 'ui.dashboard.startup.enabled'.
 * @see TaskDashboard
 */
public class DashboardManager extends Window {

	/**
	 * Reads from the same bundle as TaskAssignmentFilterCriteria; only the window title key is
	 * looked up here.
	 */
	private static final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			"com.belmemex.workplace.ui.event.dashboard.PersonalDashboard");

	// The minimum dash-board height and width.
	private static final Point MINIMUM_SIZE = new Point(150, 150);
	
	/**
	 * Created lazily by getInstance and never reset, so the same window object is reopened after a
	 * close.
	 */
	private static DashboardManager instance = null; 	// The singleton
	
	/**
	 * Null until the first getAllDashboards call; after that the same list is kept for the life of
	 * the instance.
	 */
	private List<Dashboard> boards = null;
	private String name;
	private boolean openOnStartup;
	
	/**
	 * Both bounds are saved in close so the next open restores them; while null, the Window
	 * defaults apply.
	 */
	private Point initialLocation;
	private Point initialSize;
	private CTabFolder tabFolder;
	private Color[] backgroundColor;

	/**
	 * Constructor that cannot be called directly.
	 * @param shell The parent shell, may be null. 
	 * @param title The name of this dashboard manager.
	 * @param openOnStartup When true, the manager is open when first activate.
	 * @see #activate()
	 */
	private DashboardManager(Shell shell, String title, boolean openOnStartup) {
		super(shell);
		// A resizable tool-style shell with a close box.
		setShellStyle(SWT.RESIZE|SWT.TOOL|SWT.CLOSE);
		name = title;
		this.openOnStartup = openOnStartup;
	}

	/**
	 * The first call takes the active workbench window's shell as parent and reads the title and
	 * startup preference once; later preference changes do not affect this instance.
	 */
	public static DashboardManager getInstance() {
		if (instance == null) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			String name = propertyGetter.getBundleProperty("dashboard.manager.window.title");
			boolean onStartup = WorkplacePlugin.getDefault().getPreferenceStore().getBoolean(
					"ui.dashboard.startup.enabled");
			instance = new DashboardManager(shell, name, onStartup);
		}
		return instance;
	}
	
	/**
	 * Activate this manager: open it when opening on startup is enabled.
	 */
	public void activate() {

		/*
		 * According to the preference 'ui.dashboard.startup.enabled', the dash-board is opened
		 * here only when 'true'.
		 */
		if ( openOnStartup)
			open();
	}
	
	/**
	 * Stop this manager by closing it.
	 */
	public void stop() {		
		// getShell is null before the first open and disposed after a close, so close is skipped
		// in both states.
		Shell currentShell = getShell();	
		if (( currentShell != null) && ( currentShell.isDisposed() == false))
			close();
	}

	/**
	 * Get all available dashboards. This list is used to add task or item list.
	 * @return A list of dashboard.
	 * @see Dashboard
	 */
	public List<Dashboard> getAllDashboards() {
		
		// Built on first use; only the task dashboard is registered.
		if ( boards == null) {
			
			boards = new ArrayList<Dashboard>();
			TaskDashboard taskBoard = new TaskDashboard();
			boards.add( taskBoard);
		}
		
		return boards;
	}

	/**
	 * Get opened state.
	 * @return True if dash-board is currently open or visible.
	 */
	public boolean isOpened() {
		boolean isOpen = false;
		Shell currentShell = getShell();	
		if (( currentShell != null) && ( currentShell.isDisposed() == false))
			isOpen = true;
		
		return isOpen;
	}
	
  	/* (non-JavaDoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell( Shell shell) {
		super.configureShell(shell);
		shell.setText(name);
		shell.setImage(ImageFactory.getImage("gauge2_16.png"));
		shell.setMinimumSize( MINIMUM_SIZE);
	}

	/* (non-JavaDoc)
	 * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		
		tabFolder = new CTabFolder( parent, SWT.TOP);
		gradient( tabFolder);
		tabFolder.setSimple(false);
		
		// Grabbing both directions lets the folder follow shell resizes down to MINIMUM_SIZE.
		tabFolder.setLayoutData(GridDataFactory.fillDefaults().grab( true, true).create());
		
		// Add all tabs corresponding to available dashboards into the manager's tab folder.
		List<Dashboard> theBoards = getAllDashboards();
		for ( Dashboard next : theBoards)
			addDashboard( tabFolder, next);
		
		return parent;
	}

  	/* (non-JavaDoc)
	 * @see org.eclipse.jface.window.Window#getInitialLocation(org.eclipse.swt.graphics.Point)
	 */
	protected Point getInitialLocation(Point initialSize) {
		if (initialLocation == null)
			return super.getInitialLocation(initialSize);
		return initialLocation;
	}

 	/* (non-JavaDoc)
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	protected Point getInitialSize() {
		if (initialSize == null)
			return super.getInitialSize();
		return initialSize;
	}
	
  	/*
  	 * (non-JavaDoc)
  	 * @see org.eclipse.jface.window.Window#open()
  	 */
  	public int open() {
 		// Refresh the toolbar only after the shell exists, so its state matches isOpened.
 		int returnCode = super.open();
 		ToolBar.getInstance().update();
  		return returnCode;
  	}

    /*
     * (non-JavaDoc)
     * @see org.eclipse.jface.window.Window#close()
     */
    public boolean close() {
		// Listeners are detached first so the tracker stops pushing task lists into widgets that
		// are about to be disposed.
		List<Dashboard> theBoards = getAllDashboards();
		for ( Dashboard next : theBoards)
			removeDashboard( next);
		
		Shell currentShell = getShell();	
		// Bounds must be read before super.close disposes the shell.
		initialLocation = currentShell.getLocation();
		initialSize = currentShell.getSize();
		
		// Free colours used while creation.
		if ( backgroundColor != null) {
			for ( Color nextColor : backgroundColor) {
				if (( nextColor != null) && ( nextColor.isDisposed() == false)) {
					nextColor.dispose();
					nextColor = null;
				}
			}
		}
		
		// The toolbar is updated after super.close so isOpened already reports false.
		boolean isClosed = super.close();
 		ToolBar.getInstance().update();
		return isClosed;
    }
    
    /**
     * Add a new tab for the given dashboard into the manager tab folder. 
     * @param tabFolder The tab folder of this dashboard manager.
     * @param dashboard The add dashboard.
     */
    private void addDashboard( CTabFolder tabFolder, Dashboard dashboard) {
    	
    	// Null entries get no tab.
    	if ( dashboard != null) {
   			CTabItem tabItem = new CTabItem( tabFolder, SWT.NONE);
    		// Registers the board with the tracker and pushes the current data once, before
    		// buildContent creates its widgets. The date-range check comes first, so a board that
    		// implements both interfaces only receives the date-range list.
    		if (dashboard instanceof ITaskListChangeListener) {
    			
    			TaskObjectsTracker tracker = TaskObjectsTracker.getInstance();
    			tracker.addTaskListListener((ITaskListChangeListener) dashboard);
    			
    			// Initial data check.
    			if (dashboard instanceof IRangedDateTaskListChangeListener) {
    				IRangedDateTaskListChangeListener ranged = (IRangedDateTaskListChangeListener) dashboard;
		    		ranged.update(TaskObjectsTracker.getDateRangeTasks( ranged.getStartRange(), ranged.getEndRange()));
    			}
    			else if (dashboard instanceof IUserTODOListListener) {
    				IUserTODOListListener assignedTasks = (IUserTODOListListener) dashboard;
		    		assignedTasks.update(TaskObjectsTracker.getUserTODOList( assignedTasks.getUserAccountIdList()));
    			}
    		}
			// The folder must be the parent because CTabItem.setControl takes only a child of its
			// folder.
			Composite content = dashboard.buildContent( tabFolder);
			
			tabItem.setText(dashboard.getDashboardName());
			tabItem.setToolTipText(dashboard.getDashboardDescription());
			tabItem.setImage(dashboard.getImage());
			tabItem.setControl(content);
   		}
    }

	/**
	 * Remove or stop the given dashboard. Actually, this method only free all data related to the 
	 * given dashboard.
	 * @param dashboard The add dashboard.
	 */
	private void removeDashboard( Dashboard dashboard) {
		// Only the tracker registration is undone; the tab widgets go away when the shell is
		// disposed.
		if (dashboard instanceof ITaskListChangeListener) {
			TaskObjectsTracker tracker = TaskObjectsTracker.getInstance();
			tracker.removeTaskListListener((ITaskListChangeListener) dashboard);
		}
	}
	
	/**
	 * Apply a blue-grey gradient as selection background of the given folder.
	 * @param tabFolder The folder to process.
	 */
	private void gradient( CTabFolder tabFolder) {
		
		Display display = Display.getDefault();
		
		// Each open allocates a new set of colours; close disposes them.
		backgroundColor = new Color[5];
		backgroundColor[0] = new Color(display, new RGB(255, 255, 255));
		backgroundColor[1] = new Color(display, new RGB(222, 226, 235));
		backgroundColor[2] = new Color(display, new RGB(179, 187, 209));
		backgroundColor[3] = new Color(display, new RGB(157, 167, 195));
		backgroundColor[4] = new Color(display, new RGB(157, 167, 195));
		
		// The int array gives the gradient stops as percentages of the tab height; true makes the
		// gradient vertical.
		tabFolder.setSelectionBackground( backgroundColor, new int[] { 15, 50, 100, 100}, true);
	}
}
