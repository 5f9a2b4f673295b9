/*
 * Shows task objects from every registered dynamic space in one sortable, filterable table inside
 * a workbench view. Tasks are loaded into bobjectHelper, and the content provider passes that list
 * through the single shared TaskFilter, whose fields the filter combos, checkboxes and date
 * controls set. When the part opens, refreshDataAndFilters loads spaces, tasks, users and
 * statuses; then object, user and space-lifecycle listeners keep the helper and the combos current
 * and repaint through Display.syncExec. Column clicks re-sort the helper's list, and the context
 * menu, Enter, Delete and double-click open or delete the selected tasks.
 */
package com.belmemex.workplace.ui;

import com.belmemex.forms.UIForm;
import com.belmemex.forms.swt.date.DateControl;
import com.belmemex.forms.swt.date.IDateModifyListener;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.services.ClassDecorationManager;
import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.IDSLifecycleListener;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.actions.ExportGridToCSVAction;
import com.belmemex.workplace.ui.actions.OpenObjectAction;
import com.belmemex.workplace.ui.conflictbin.ConflictBinHelper;
import com.belmemex.workplace.ui.dialog.YesNoBox;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;
import com.belmemex.workplace.ui.task.TaskFilter;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The view is itself the IObjectChangeListener for task objects: getObjectChangeListener returns
 * this, and processAfterChanged adds, updates or removes rows in the helper list and then repaints
 * the table.
 */
public class TasksOverview extends ViewPart implements IObjectChangeListener {
	/**
	 * partOpened and partClosed compare site ids against the same text written out as a literal,
	 * so a change to this id has to be made there as well.
	 */
	public static final String ID = "com.belmemex.workplace.ui.TasksOverview";
	// Container for multilingual support
	private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			ResourceBundle.getBundle("com.belmemex.workplace.ui.TasksOverviewMessages"));

	/**
	 * Loads the same bundle name as propertyGetter; every label lookup passes BUNDLE to
	 * getBundleProperty, which hands it on to propertyGetter.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
			"com.belmemex.workplace.ui.TasksOverviewMessages");

	/*
	 * Constants for layout
	 */
	// if view-layout less than this magic constant, columns should not be
	// resized
	private static final int RESIZE_THRESHOLD = 350;

	private Label dateToLabel;

	// Actions
	private IAction openWorkspaceAction;
	private IAction openTaskAction;
	private IAction deleteTaskAction;
	private IAction exportAction;

	// Grid
	private TableColumn priorityColumn;
	private TableColumn progressColumn;
	private TableColumn statusColumn;
	private TableColumn dueDateColumn;
	private TableColumn assignedToColumn;
	private TableColumn workplaceColumn;
	private TableColumn subjectColumn;

	private Table table;
	private TableViewer tableViewer;
	private TableLayout tasksTableLayout;
	private Composite taskComposite;

	private Combo creatorCombo;
	private Label creatorLabel;
	private Label dateFromLabel;
	private Combo workplaceCombo;
	private Label workplaceLabel;

	private Group filterGroup;
	private DateControl fromCalendar;
	private DateControl toCalendar;

	private Label assignedToLabel;
	private Label statusLabel;
	private Combo assignedToCombo;
	private Combo statusCombo;

	/**
	 * Client width of the table at the last column re-spread; it starts at 0, so the first resize
	 * event with a non-zero width always re-spreads the columns.
	 */
	private int latestTableWidth = 0;

	private Button enableFromDateFilterButton;
	private Button enableToDateFilterButton;
	private int viewSiteShellWidth = 600;

	// constants for columns
	public static final String TASK_CLASS_DESCRIPTOR = TaskObjectsProvider.TASK_CLASS_DESCRIPTOR;

	/**
	 * Permission descriptor that DeleteTaskAction.isEnabled checks against the class name of the
	 * first selected task.
	 */
	public static final String DELETE_DESCRIPTOR = "Delete";

	/**
	 * Permission descriptor that OpenTaskAction.isEnabled checks against the class name of the
	 * first selected task.
	 */
	public static final String OPEN_DESCRIPTOR = "View";

	public static final String UNKNOWN_USER_ID = "[unknown]";

	/**
	 * Equals the number of TableColumns created in createPartControl, the number of
	 * TaskColumnWeight constants and the label-provider indices 0 to 6.
	 */
	public static final int COLUMN_COUNT = 7;

	// Attribute names for tasks
	public static final String SUBJECT_ATTR = "subject";

	public static final String ASSIGNEDTO_ATTR = "assignedTo";

	public static final String DUEDATE_ATTR = "dueDate";

	public static final String STATUS_ATTR = "status";

	public static final String PROGRESS_ATTR = "progressStatus";

	public static final String PRIORITY_ATTR = "priority";

	public static final String STARTDATE_ATTR = "startDate";

	public static final String COMMENTS_ATTR = "comments";

	/**
	 * Attribute names handed to the helper with every add and update. The list holds "dueTime"
	 * rather than DUEDATE_ATTR, and TableLabelProvider also reads the due-date cell from
	 * "dueTime".
	 */
	String[] definedAttrs = new String[] { SUBJECT_ATTR, ASSIGNEDTO_ATTR,
			"dueTime", STATUS_ATTR, PRIORITY_ATTR, PROGRESS_ATTR };

	// end constants

	// registered dynamic spaces set
	Set<IDynamicSpaceAdapter> dynamicSpaces = Collections
			.synchronizedSet(new HashSet<IDynamicSpaceAdapter>());

	// Map of known users
	// key is an account id, value is the user's full name
	Map<String,String> knownUsers = Collections
			.synchronizedMap(new HashMap<String,String>());

	// Map that extracts and store account id to key - positional id of the
	// combo
	// item
	Map<Integer,String> creatorComboToUsers = Collections
			.synchronizedMap(new HashMap<Integer,String>());

	// Assigned to combo
	Map<Integer,String> assignedComboToUsers = Collections
			.synchronizedMap(new HashMap<Integer,String>());

	/**
	 * Replaced on every openTask with a provider bound to the opened task's space adapter; the
	 * form's data controller receives this provider.
	 */
	private FolderObjectsContentProvider objectsContentProvider;

	/**
	 * Parallel to the status combo: index 0 holds the localized 'all' text, and any other index is
	 * the status value passed to the filter. refreshData replaces the whole list.
	 */
	List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Current sort key and direction. It starts on subject ascending, matching the header
	 * indicator set at the end of createPartControl, and every re-sort after a column click, an
	 * add or an update reads it.
	 */
	SortInfo sortInfo = new SortInfo(SUBJECT_ATTR, TaskTableSorter.SORT_DIRECTION_ASC);

	/**
	 * Holds the in-memory task list. getTasksFromAllDS, the lifecycle listener and
	 * processAfterChanged write to it, while ContentProvider, sort and updateAssignedTasks read
	 * from it.
	 */
	BObjectHelper bobjectHelper = new BObjectHelper();

	// Workplaces
	List<LocalInfo> workspaceInfo;

	/**
	 * A single TaskFilter lives for the whole life of the view. It is constructed with null for
	 * every criterion and with the helper; the filter listeners change its fields and then pass
	 * this same object to setInput.
	 */
	TaskFilter filter = new TaskFilter(null, null, null, null, null, null,
			bobjectHelper);

	/**
	 * Brings this view to the front of the page whenever the perspective with the given id becomes
	 * active; perspective changes are ignored.
	 */
	IPerspectiveListener perspectiveListener = new IPerspectiveListener() {

		public void perspectiveActivated(IWorkbenchPage page,
				IPerspectiveDescriptor perspective) {
			// Compares the perspective id only; activating any other perspective leaves the page
			// untouched.
			if (perspective.getId().equals("com.belmemex.workplace.ui.TaskPerspective")) {
				page.activate(TasksOverview.this);
			}
		}

		public void perspectiveChanged(IWorkbenchPage page,
				IPerspectiveDescriptor perspective, String changeId) {
		}
	};

	private IPartListener partListener = new IPartListener() {

		// This runs for any part activated on the page, but focus moves only for this view.
		public void partActivated(IWorkbenchPart part) {
			if (part == TasksOverview.this) {
				tableViewer.getTable().setFocus();
			}
		}

		// Runs for every part opened on the page; only the opening of this view itself triggers
		// the load.
		public void partOpened(IWorkbenchPart part) {
			if (part.getSite().getId()
					.equals("com.belmemex.workplace.ui.TasksOverview")) {
				// refreshData replaces dynamicSpaces with the set from SpacesService, so the
				// listener registration below covers exactly the spaces just loaded. The helper
				// list is sorted with the stored criterion before the viewer repaints from it.
				refreshDataAndFilters();
				// refresh filters
				// fill task table
				bobjectHelper.sortBObjectsList(sortInfo.getAttr(),
						sortInfo.getDirection());
				// The viewer is null until createPartControl has run, and the repaint is skipped
				// in that case.
				if (tableViewer != null
						&& tableViewer.getContentProvider() != null) {
					tableViewer.refresh();
				}
				// register listeners
				registerObjectChangeListener(getObjectChangeListener(),
						dynamicSpaces);
				// The user listener goes to the same spaces but is registered for the User class
				// descriptor, so user edits reach userChangeListener and not processAfterChanged.
				registerUserChangeListener(userChangeListener, dynamicSpaces);
				SpacesService.getInstance().addDSLifecycleListener(
						dsLifecycleListener);
			}
		}

		public void partDeactivated(IWorkbenchPart part) {
		}

		public void partBroughtToTop(IWorkbenchPart part) {

		}

		// Mirrors partOpened: both change listeners are removed from every connection in
		// dynamicSpaces, and the lifecycle listener is removed from SpacesService.
		public void partClosed(IWorkbenchPart part) {
			if (part.getSite().getId()
					.equals("com.belmemex.workplace.ui.TasksOverview")) {
				// listener for element if they changed
				removeObjectChangeListener(getObjectChangeListener(),
						dynamicSpaces);
				removeObjectChangeListener(userChangeListener, dynamicSpaces);
				// remove dynamic spaces lifecycle changes
				SpacesService.getInstance().removeDSLifecycleListener(
						dsLifecycleListener);
			}
		}

	};

	/**
	 * Instance of dynamic space lifecycle listener. Registered as a part of
	 * events supported by SpaceService object
	 */
	private IDSLifecycleListener dsLifecycleListener = new IDSLifecycleListener() {

		// Called for each new dynamic space. Set.add returns false for an adapter already present,
		// so a repeated event registers no second pair of listeners and adds no task a second
		// time.
		public void processCreate(DSLifecycleEvent event) {
			IDynamicSpaceAdapter newDSAdapter = event.getDSAdapter();
			if (dynamicSpaces.add(newDSAdapter)) {
				// register listener for this space
				registerObjectChangeListener(getObjectChangeListener(),
						newDSAdapter);
				registerUserChangeListener(userChangeListener, newDSAdapter);
				// The workspace list is rebuilt from the whole set, and the combo is refilled on
				// the display thread; the earlier choice is kept by its id.
				workspaceInfo = getWorkspacesInfo(dynamicSpaces);
				syncRefreshWorkspaceFilter();

				// add tasks from the new space
				List<IObject> newDSObjects = new TaskObjectsProvider()
						.getDynamicSpaceObjects(newDSAdapter
								.getDynamicSpace());
				// getDynamicSpaceObjects may return null or an empty list; in either case no tasks
				// are added and the table is not repainted.
				if (newDSObjects != null && newDSObjects.size() > 0) {
					ClassDecorationManager classDecorationManager = newDSAdapter
							.getGlobalSpaceAdapter()
							.getClassDecorationManager();
					bobjectHelper.addBObjectList(
							wrapIObjectListToBObjectList(newDSObjects),
							classDecorationManager, definedAttrs);
					if (tableViewer != null) {
						syncRefreshTaskTable();
					}
				}

				// add users for this space
				for (Object obj : newDSAdapter.getDynamicSpace().getUsers()) {
					if (obj instanceof User) {
						User user = (User) obj;
						String accountId = user.getAccountId();
						if (!TasksOverview.this.knownUsers
								.containsKey(accountId)) {
							TasksOverview.this.knownUsers.put(accountId, user
									.getFullName());
							syncRefreshAssignedToFilter();
							syncRefreshCreatorFilter();
						}
					}
				}
			}

		}

		public void processDelete(DSLifecycleEvent event) {
			// remember old elements amount for table redrawing
			int oldTaskAmount = bobjectHelper.getBObjectListSize();

			IDynamicSpaceAdapter dsAdapter = event.getDSAdapter();
			// The adapter leaves the set before the user loop runs, so isUserInAnySpace below sees
			// only the remaining spaces. A user is dropped only once no remaining space has the
			// account.
			if (dynamicSpaces.remove(dsAdapter)) {
				// remove listener
				removeObjectChangeListener(getObjectChangeListener(), dsAdapter);
				removeObjectChangeListener(userChangeListener, dsAdapter);
				workspaceInfo = getWorkspacesInfo(dynamicSpaces);
				syncRefreshWorkspaceFilter();

				// delete tasks from this space
				// call delete method for every element for this space
				bobjectHelper.removeBObjectsByDsAdapter(dsAdapter);
				// Example: 12 tasks before, 4 of them from the removed space, so the size becomes
				// 8 and the table repaints. If the space had no tasks the size stays 12 and no
				// repaint is made.
				if (bobjectHelper.getBObjectListSize() != oldTaskAmount
						&& tableViewer != null) {
					syncRefreshTaskTable();
				}

				// delete users for this object
				for (Object obj : dsAdapter.getDynamicSpace().getUsers()) {
					if (obj instanceof User) {
						User user = (User) obj;
						if (!TasksOverview.this.isUserInAnySpace(user,
								dynamicSpaces)) {
							TasksOverview.this.knownUsers.remove(user
									.getAccountId());
							syncRefreshAssignedToFilter();
							syncRefreshCreatorFilter();
						}
					}
				}
			}
		}

		// Rebuilds the workspace entries from the current set and repaints the table; the task
		// list and the user map are left as they are.
		public void processUpdate(DSLifecycleEvent event) {
			workspaceInfo = getWorkspacesInfo(dynamicSpaces);
			syncRefreshWorkspaceFilter();
			if (tableViewer != null) {
				syncRefreshTaskTable();
			}
		}

		public void processClose(DSLifecycleEvent event) {
		}

	};

	/**
	 * local instance of IObjectChangeListener. It is registered on every DS for
	 * receive new users events and update them in the filter.
	 */
	private IObjectChangeListener userChangeListener = new IObjectChangeListener() {
		public void processBeforeChanging(ObjectBeforeChangeEvent event) {
		}

		// Only User objects are handled; any other object reaching this listener is ignored.
		public void processAfterChanged(ObjectAfterChangeEvent event) {
			// force update users
			IObject obj = event.getObject();
			if (obj instanceof User) {
				User user = (User) obj;
				String newUserAccId = user.getAccountId();
				boolean refreshObjects = false;
				// Actions 0 and 1 add a new account, or, when the full name differs, store the new name
				// and recompute the tasks assigned to that account so their shown name follows.
				// Action 2 drops the account only when no registered space still has it.
				switch (event.getAction()) {
				case 0:
				case 1:
					if (!TasksOverview.this.knownUsers.containsKey(newUserAccId)) {
						TasksOverview.this.knownUsers.put(newUserAccId, user
								.getFullName());
						refreshObjects = true;
					} else {
						if (!TasksOverview.this.knownUsers.get(newUserAccId)
								.equals(user.getFullName())) {
							// if name was changed
							TasksOverview.this.knownUsers.put(newUserAccId,
									user.getFullName());
							updateAssignedTasks(newUserAccId);
							refreshObjects = true;
						}
					}
					break;
				case 2:
					if (!isUserInAnySpace(user, dynamicSpaces)) {
						TasksOverview.this.knownUsers.remove(newUserAccId);
						updateAssignedTasks(newUserAccId);
						refreshObjects = true;
					}
					break;
				default:
					break;
				}
				// Both combos are rebuilt only when the known-user map changed, and each rebuild
				// restores its selection by account id.
				if (refreshObjects) {
					syncRefreshCreatorFilter();
					syncRefreshAssignedToFilter();
				}
			}

		}

	};

	/**
	 * Keeps, in order, only the elements that are BObject instances and drops the rest. Example:
	 * three objects where the second is not a BObject give a two-element list. The result is never
	 * null.
	 */
	private List<BObject> wrapIObjectListToBObjectList(List<IObject> decorObjects) {
		List<BObject> bobjects = new ArrayList<BObject>();
		for (IObject decorField : decorObjects) {
			if (decorField instanceof BObject) {
				bobjects.add((BObject) decorField);
			}
		}
		return bobjects;
	}

	/**
	 * Builds the view's widgets and connects every filter control to the shared filter. Each
	 * filter listener follows one pattern: read the control, set one field of filter, then pass
	 * filter to setInput so the content provider computes the rows again. The table, its seven
	 * sortable columns, the providers, the key and mouse handlers, the actions and the context
	 * menu come after the filters.
	 */
	@Override
	public void createPartControl(final Composite parent) {
		GridLayout gl_main = new GridLayout(1, false);
		gl_main.marginWidth = 20;
		gl_main.marginHeight = 20;

		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(gl_main);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;

		filterGroup = new Group(composite, SWT.NONE);
		GridData groupData = new GridData(SWT.LEFT, SWT.CENTER, true,
				false);

		filterGroup.setLayoutData(groupData);
		// Seven grid columns: the first row takes workplace label and combo, assigned-to label and
		// combo, from-checkbox, from-label and from-calendar; the second row takes the creator,
		// status and to-date controls in the same pattern. The order in which the controls are
		// created decides where each one is placed.
		gridLayout.numColumns = 7;
		filterGroup.setLayout(gridLayout);
		filterGroup.setText(" "
				+ getBundleProperty(BUNDLE, "TasksOverview.filterGroup.label")
				+ " ");

		workplaceLabel = new Label(filterGroup, SWT.NONE);
		workplaceLabel.setLayoutData(new GridData(100, SWT.DEFAULT));
		workplaceLabel.setText(getBundleProperty(BUNDLE,
				"TasksOverview.workplaceLabel.text"));

		workplaceCombo = new Combo(filterGroup, SWT.READ_ONLY);
		workplaceCombo.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Index 0 is the 'all' entry and clears the workspace restriction. Any other index
				// is looked up in workspaceInfo, whose order matches the combo items because
				// fillWorkspaceComboItems adds them from that same list. Example: items all, A, B
				// with B picked give index 2 and workspaceInfo.get(2).getId().
				int selection = TasksOverview.this.workplaceCombo
						.getSelectionIndex();
				// -1 means no item is selected, and the event is then ignored.
				if (selection != -1) {
					if (selection == 0) {
						TasksOverview.this.filter.setWorkspaceId(null);

					} else {
						// obtain selected ID
						LocalInfo selLocalInfo = TasksOverview.this.workspaceInfo
								.get(selection);
						TasksOverview.this.filter.setWorkspaceId(selLocalInfo
								.getId());
					}
					// setInput is skipped while the viewer has no content provider, which is set
					// only later in createPartControl.
					if (tableViewer.getContentProvider() != null) {
						tableViewer.setInput(filter);

					}
				}
			}

		});
		GridData comboData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		comboData.widthHint = 240;
		workplaceCombo.setLayoutData(comboData);

		assignedToLabel = new Label(filterGroup, SWT.NONE);

		GridData labelData = new GridData(110, SWT.DEFAULT);
		labelData.horizontalIndent = 10;
		assignedToLabel.setLayoutData(labelData);
		assignedToLabel.setText(getBundleProperty(BUNDLE,
				"TasksOverview.assignedToLabel.text"));

		assignedToCombo = new Combo(filterGroup, SWT.READ_ONLY);
		assignedToCombo.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// assignedComboToUsers maps index 0 to null for the 'all' entry, index 1 to the
				// string "-1" for the 'none' entry, and each further index to an account id; that
				// value goes straight to the filter.
				int selection = assignedToCombo.getSelectionIndex();
				if (selection != -1) {
					filter.setAssignedTo(assignedComboToUsers.get(selection));
					if (tableViewer.getContentProvider() != null) {
						tableViewer.setInput(filter);

					}
				}
			}

		});
		GridData assignedToComboData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		assignedToComboData.widthHint = 220;
		assignedToCombo.setLayoutData(assignedToComboData);

		// add checkbox to enable/disable date filter search
		enableFromDateFilterButton = new Button(filterGroup, SWT.CHECK);
		// Both date checkboxes start checked, so date filtering is on as soon as a date is picked.
		enableFromDateFilterButton.setSelection(true);
		enableFromDateFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Checking puts the calendar's current date back into the filter; unchecking
				// clears the filter date while the calendar keeps its value for a later re-check.
				if (enableFromDateFilterButton.getSelection()) {
					fromCalendar.setEnabledLookAndFeel(true);
					dateFromLabel.setEnabled(true);
					filter.setFromDate(fromCalendar.getDate());
				} else {
					fromCalendar.setEnabledLookAndFeel(false);
					dateFromLabel.setEnabled(false);
					filter.setFromDate(null);
				}
				// only if date param not null table should be refreshed
				if (fromCalendar.getDate() != null) {
					tableViewer.refresh();
				}

			}
		});
		GridData datefromCheckboxGridData = new GridData();
		datefromCheckboxGridData.horizontalIndent = 15;
		enableFromDateFilterButton.setLayoutData(datefromCheckboxGridData);

		dateFromLabel = new Label(filterGroup, SWT.NONE);
		GridData calendarLabelData = new GridData(110, SWT.DEFAULT);
		dateFromLabel.setLayoutData(calendarLabelData);
		dateFromLabel.setText(getBundleProperty(BUNDLE,
				"TasksOverview.dateFromLabel.text"));

		fromCalendar = new DateControl(filterGroup, SWT.DROP_DOWN);
		fromCalendar.addModifyListener(new IDateModifyListener() {

			public void dateModify(Date newDate) {
				// Compares Date references, not values: a new Date object with the same time still
				// updates the filter and resets the input.
				if (filter.getFromDate() != newDate) {
					filter.setFromDate(newDate);
					if (tableViewer.getContentProvider() != null) {
						tableViewer.setInput(filter);

					}
				}
			}

			public void incorrectValue(String errorMessage) {
				// do nothing now
			}

		});
		GridData calendarData = new GridData();

		calendarData.widthHint = 110;
		// The calendar gets the preferred height of the workplace combo, so the date field is as
		// tall as the combos in its row.
		calendarData.heightHint = workplaceCombo.computeSize(SWT.DEFAULT,
				SWT.DEFAULT).y;
		fromCalendar.setLayoutData(calendarData);

		// new filter - creator
		creatorLabel = new Label(filterGroup, SWT.NONE);
		creatorLabel.setLayoutData(new GridData(100, SWT.DEFAULT));
		creatorLabel.setText(getBundleProperty(BUNDLE,
				"TasksOverview.creatorLabel.text"));

		creatorCombo = new Combo(filterGroup, SWT.READ_ONLY);
		creatorCombo.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				int selection = creatorCombo.getSelectionIndex();
				if (selection != -1) {
					// Index 0 maps to null for the 'all' entry; each other index maps to the
					// account id stored when the combo was filled.
					String creatorId = creatorComboToUsers.get(selection);
					filter.setCreatorId(creatorId);
					if (tableViewer.getContentProvider() != null) {
						tableViewer.setInput(filter);

					}
				}
			}
		});
		GridData creatorComboData = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		creatorCombo.setLayoutData(creatorComboData);

		statusLabel = new Label(filterGroup, SWT.NONE);

		statusLabel.setLayoutData(labelData);
		statusLabel.setText(getBundleProperty(BUNDLE,
				"TasksOverview.statusLabel.text"));

		statusCombo = new Combo(filterGroup, SWT.READ_ONLY);
		statusCombo.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				int selection = statusCombo.getSelectionIndex();
				if (selection != -1) {
					// Index 0 is the 'all' text at the head of statuses and clears the status
					// restriction; any other index takes the status string at the same position in
					// statuses.
					if (selection == 0) {
						filter.setStatus(null);
					} else {

						filter.setStatus(statuses
								.get(selection));
					}
					if (tableViewer.getContentProvider() != null) {
						tableViewer.setInput(filter);

					}
				}
			}

		});

		// Shares its layout data with the assigned-to combo, so both have a width hint of 220.
		statusCombo.setLayoutData(assignedToComboData);

		// add checkbox to enable/disable date filter search
		enableToDateFilterButton = new Button(filterGroup, SWT.CHECK);
		enableToDateFilterButton.setSelection(true);
		enableToDateFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (enableToDateFilterButton.getSelection()) {
					toCalendar.setEnabledLookAndFeel(true);
					dateToLabel.setEnabled(true);
					filter.setToDate(toCalendar.getDate());
				} else {
					toCalendar.setEnabledLookAndFeel(false);
					dateToLabel.setEnabled(false);
					filter.setToDate(null);
				}
				// only if date param not null table should be refreshed
				if (toCalendar.getDate() != null) {
					tableViewer.refresh();
				}

			}
		});
		// Reuses the layout data of the from-checkbox, with its horizontal indent of 15.
		enableToDateFilterButton.setLayoutData(datefromCheckboxGridData);

		dateToLabel = new Label(filterGroup, SWT.NONE);
		GridData toCalendarLabelData = new GridData(110, SWT.DEFAULT);
		dateToLabel.setLayoutData(toCalendarLabelData);
		dateToLabel.setText(getBundleProperty(BUNDLE,
				"TasksOverview.dateToLabel.text"));

		toCalendar = new DateControl(filterGroup, SWT.DROP_DOWN);
		toCalendar.addModifyListener(new IDateModifyListener() {

			public void dateModify(Date newDate) {
				if (filter.getToDate() != newDate) {
					filter.setToDate(newDate);
					if (tableViewer.getContentProvider() != null) {
						tableViewer.setInput(filter);

					}
				}

			}

			public void incorrectValue(String errorMessage) {
				// do nothing now
			}

		});
		// Reuses calendarData, so both calendars get the same width and height hints.
		toCalendar.setLayoutData(calendarData);

		// filters ended, table is the next
		// composite for tasks table with own grid layout
		taskComposite = new Composite(composite, SWT.NONE);
		GridData taskCompositeData = new GridData(GridData.FILL_BOTH);
		taskComposite.setLayoutData(taskCompositeData);
		GridLayout taskCompositeGridLayout = new GridLayout();
		taskCompositeGridLayout.marginWidth = 0;
		taskCompositeGridLayout.marginBottom = 0;
		taskCompositeGridLayout.marginTop = 10;
		taskComposite.setLayout(taskCompositeGridLayout);

		// MULTI allows several selected rows: the delete path walks the whole selection, while
		// opening and the permission checks use the first element.
		tableViewer = new TableViewer(taskComposite, SWT.MULTI
				| SWT.FULL_SELECTION | SWT.BORDER);

		// layout for table
		tasksTableLayout = new TableLayout();
		// ColumnWeightData takes weight, minimum width in pixels and resizable. Each minimum is
		// twice the weight, so subject gets weight 22 and at least 44 pixels. The seven entries
		// must keep the same order as the TableColumns created below.
		tasksTableLayout.addColumnData(new ColumnWeightData(
				TaskColumnWeight.SUBJECT.weight,
				TaskColumnWeight.SUBJECT.weight * 2, true));
		tasksTableLayout.addColumnData(new ColumnWeightData(
				TaskColumnWeight.WORKPLACE.weight,
				TaskColumnWeight.WORKPLACE.weight * 2, true));
		tasksTableLayout.addColumnData(new ColumnWeightData(
				TaskColumnWeight.ASSIGNED_TO.weight,
				TaskColumnWeight.ASSIGNED_TO.weight * 2, true));
		tasksTableLayout.addColumnData(new ColumnWeightData(
				TaskColumnWeight.DUE_DATE.weight,
				TaskColumnWeight.DUE_DATE.weight * 2, true));
		tasksTableLayout.addColumnData(new ColumnWeightData(
				TaskColumnWeight.STATUS.weight,
				TaskColumnWeight.STATUS.weight * 2, true));
		tasksTableLayout.addColumnData(new ColumnWeightData(
				TaskColumnWeight.PROGRESS.weight,
				TaskColumnWeight.PROGRESS.weight * 2, true));
		tasksTableLayout.addColumnData(new ColumnWeightData(
				TaskColumnWeight.PRIORITY.weight,
				TaskColumnWeight.PRIORITY.weight * 2, true));

		table = tableViewer.getTable();
		table.setLayout(tasksTableLayout);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// The table's width hint is the shell width at creation time. Its height hint is the shell
		// height minus two label heights and 28 pixels, e.g. 800 - 2*15 - 28 = 742 for an
		// 800-pixel shell with 15-pixel labels.
		viewSiteShellWidth = getViewSite().getShell().getSize().x;
		// layout for table
		gridData.widthHint = viewSiteShellWidth;
		gridData.heightHint = composite.getShell().getSize().y - 2
				* workplaceLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y - 28;

		table.setLayoutData(gridData);
		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Columns are re-spread only when the client width changes, so resizes that change
				// only the height leave the column widths alone.
				int newWidth = table.getClientArea().width;
				if (newWidth != latestTableWidth) {
					latestTableWidth = newWidth;
					resizeTableColumns(newWidth);
				}
			}
		});
		// define grid
		subjectColumn = new TableColumn(table, SWT.NONE);
		// Every column header click calls sort with that column's key. The columns are created in
		// the order subject, workplace, assigned to, due date, status, progress, priority, and the
		// label-provider indices, the TaskColumnWeight constants and the layout entries follow
		// that same order.
		subjectColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sort(SUBJECT_ATTR, subjectColumn);
			}
		});
		subjectColumn.setText(getBundleProperty(BUNDLE,
				"TasksOverview.subjectColumn.text"));

		workplaceColumn = new TableColumn(table, SWT.NONE);
		workplaceColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The workplace column sorts on the key "WS_Sort", while its cell text comes from
				// the "wsName" property in TableLabelProvider.
				sort("WS_Sort", workplaceColumn);
			}
		});
		workplaceColumn.setText(getBundleProperty(BUNDLE,
				"TasksOverview.workplaceColumn.text"));

		assignedToColumn = new TableColumn(table, SWT.NONE);
		assignedToColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sort(ASSIGNEDTO_ATTR, assignedToColumn);
			}
		});
		assignedToColumn.setText(getBundleProperty(BUNDLE,
				"TasksOverview.assignedToColumn.text"));

		dueDateColumn = new TableColumn(table, SWT.NONE);
		dueDateColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The due-date column sorts on DUEDATE_ATTR, while its cell shows the "dueTime"
				// property.
				sort(DUEDATE_ATTR, dueDateColumn);
			}
		});
		dueDateColumn.setText(getBundleProperty(BUNDLE,
				"TasksOverview.dueDateColumn.text"));

		statusColumn = new TableColumn(table, SWT.NONE);
		statusColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sort(STATUS_ATTR, statusColumn);
			}
		});
		statusColumn.setText(getBundleProperty(BUNDLE,
				"TasksOverview.statusColumn.text"));

		progressColumn = new TableColumn(table, SWT.NONE);
		progressColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sort(PROGRESS_ATTR, progressColumn);
			}
		});
		progressColumn.setText(getBundleProperty(BUNDLE,
				"TasksOverview.progressColumn.text"));

		priorityColumn = new TableColumn(table, SWT.NONE);
		priorityColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sort(PRIORITY_ATTR, priorityColumn);
			}
		});
		priorityColumn.setText(getBundleProperty(BUNDLE,
				"TasksOverview.priorityColumn.text"));

		// content and label providers connection
		tableViewer.setLabelProvider(this.new TableLabelProvider());
		tableViewer.setContentProvider(this.new ContentProvider());
		// Lets the viewer map elements to table items through a hash table built on the elements'
		// equals and hashCode.
		tableViewer.setUseHashlookup(true);

		// filter is assigned in a field initializer and is therefore already non-null here; this
		// first setInput makes the table show the helper's current contents.
		if (filter != null) {
			tableViewer.setInput(filter);
		}

		// add keyboard listener
		tableViewer.getTable().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Enter opens the first selected task; Delete asks about each selected task in
				// turn.
				if (e.keyCode == SWT.CR) {
					openTaskFromTable();
				}
				if (e.keyCode == SWT.DEL) {
					deleteTaskFromTable();
				}

			}

			public void keyReleased(KeyEvent e) {
			}
		});

		// add mouse listener
		tableViewer.getTable().addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
				openTaskFromTable();
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}

		});

		// A DOWN arrow on subject matches the subject/ascending start state of sortInfo, and sort
		// keeps showing ascending as DOWN.
		table.setSortDirection(SWT.DOWN);
		table.setSortColumn(subjectColumn);

		// set actions
		createActions();
		// Contribute actions to the local tool and menu bar
		initializeToolBar();
		// The actions have to exist before initializeMenu adds them to the context menu, so
		// createActions runs first.
		initializeMenu();
	}

	/**
	 * Method that update menu state based on table selection
	 * 
	 * @param manager
	 */
	private void updateMenu(IMenuManager manager) {
		// recalculate permissions
		openWorkspaceAction.setEnabled(openWorkspaceAction.isEnabled());
		// Each action's isEnabled is computed from the current selection, plus a permission check
		// for open and delete; passing that back through setEnabled records the state before the
		// menu appears.
		openTaskAction.setEnabled(openTaskAction.isEnabled());
		deleteTaskAction.setEnabled(deleteTaskAction.isEnabled());
		exportAction.setEnabled(exportAction.isEnabled());
	}

	/**
	 * Create actions for task overview
	 */
	private void createActions() {
		// The three inner action classes read tableViewer when they run, and the export action
		// receives the viewer directly, so all four are created after the viewer exists.
		openWorkspaceAction = new OpenWorkspaceAction();
		openTaskAction = new OpenTaskAction();
		deleteTaskAction = new DeleteTaskAction();
		exportAction = new ExportGridToCSVAction(tableViewer,
				getSite().getWorkbenchWindow());
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
	}

	/**
	 * Initialize the menu.
	 */
	private void initializeMenu() {
		// updateMenu runs from menuAboutToShow, so enablement is computed again each time the
		// context menu opens.
		MenuManager menuManager = new MenuManager();
		// add actions to this menu
		menuManager.add(openTaskAction);
		menuManager.add(deleteTaskAction);
		menuManager.add(openWorkspaceAction);
		menuManager.add(new Separator());
		menuManager.add(exportAction);
		// wrap into menu listener
		menuManager.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				updateMenu(menuManager);
			}
		});
		// add menu to the table
		table.setMenu(menuManager.createContextMenu(table));
	}

	@Override
	public void setFocus() {
		// nothing to do here
	}

	/**
	 * Method that deletes task from table
	 */
	private void deleteTaskFromTable() {
		// Each selected BObject gets its own confirmation, built with MessageFormat from the
		// localized pattern, the task's text and the name of its dynamic space.
		IStructuredSelection selection = (IStructuredSelection) tableViewer
				.getSelection();
		if (selection != null && selection.size() > 0) {
			Object[] selectedItems = selection.toArray();
			for (Object selItem : selectedItems) {
				if (selItem instanceof BObject) {
					BObject task = (BObject) selItem;
					YesNoBox deleteTaskQuestion = new YesNoBox();
					deleteTaskQuestion
							.setTitle(getBundleProperty(BUNDLE,
									"TasksOverview.deleteTaskItem.question.title"));
					deleteTaskQuestion
							.setMessage(MessageFormat.format(
									getBundleProperty(BUNDLE,
											"TasksOverview.deleteTaskItem.question"),
									task.toString(), task.getConnection()
											.getDynamicSpace().getName()));
					deleteTaskQuestion.setBlockOnOpen(true);
					if (deleteTaskQuestion.open() == SWT.YES) {
						// Example: 5 rows with row 4, the last one, selected: oldId becomes 3, so
						// the row that becomes last is selected. With row 2 selected, oldId stays
						// 2.
						int oldId = table.getSelectionIndex();
						// after deletion table loses selection - memorize
						// current index
						// track only if selected last row - otherwise table
						// selects next row automatically
						if (oldId == table.getItemCount() - 1) {
							oldId--;
						}
						deleteTask(task);
						table.setSelection(oldId);
					}

				}
			}

		}
	}

	/**
	 * The unread mark is removed before the object is deleted; after that, a "Delete " statistic
	 * with the class's full name is recorded.
	 */
	private void deleteTask(final BObject task) {
		// remove unread mark
		if (UnreadMarkManager.getInstance().hasUnreadMark(task)) {
			UnreadMarkManager.getInstance().removeUnreadMark(task);
		}
		task.delete(true);
		WPStatisticService.getInstance().operate("Delete ",
				task.getClassDescriptor().getFullName());
	}

	/**
	 * Method that open task correspondent form from table
	 */
	private void openTaskFromTable() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer
				.getSelection();
		if (selection != null && selection.size() > 0) {
			// Only the first selected element is opened; the cast relies on the rows being
			// BObjects, which is what ContentProvider supplies.
			BObject task = (BObject) selection.getFirstElement();
			// open task
			openTask(task);
		}
	}

	/**
	 * Method opens the default form of the task's class
	 */
	private void openTask(BObject task) {
		// The provider is bound to the adapter of the task's own space, found by space id among
		// the registered spaces.
		objectsContentProvider = new FolderObjectsContentProvider(
				getDSAdapterByObject(task, dynamicSpaces));
		IClassDescriptor classDescriptor = task.getClassDescriptor();
		// A class with no forms, or one whose default-form lookup returns null, is not opened and
		// nothing is reported.
		if (classDescriptor.getForms().length > 0) {
			IFormDescriptor formDescriptor = FormManager.getDefaultForm(
					objectsContentProvider.getDynamicSpaceAdapter()
							.getGlobalSpaceAdapter(), classDescriptor);
			if (formDescriptor != null) {
				// object on the form will be updated automatically
				UIForm form = BusinessFormManager
						.openForm(new SWTFormDataController(formDescriptor,
								objectsContentProvider, task));
				// The statistic is recorded only when a form was actually opened.
				if (form != null) {
					WPStatisticService.getInstance().operate("Open ",
							task.getClassDescriptor().getFullName());

					form.show();
				}
			}
		}

	}

	/**
	 * Collects the name and id of each dynamic space, preceded by an 'all'
	 * item.
	 * 
	 * @param dynamicSpaces
	 *            set of all registered DS to show
	 * @return list of LocalInfo objects, null if dynamicSpaces is null
	 */
	private List<LocalInfo> getWorkspacesInfo(
			Set<IDynamicSpaceAdapter> dynamicSpaces) {
		// Example: spaces X and Y give [all/null, X/idX, Y/idY]. After the 'all' entry, the order
		// follows the iteration order of the set.
		if (dynamicSpaces != null) {
			List<LocalInfo> spacesInfo = Collections
					.synchronizedList(new ArrayList<LocalInfo>());
			// add 'all' item to the beginning
			spacesInfo.add(new LocalInfo(getBundleProperty(BUNDLE,
					"TasksOverview.workplaceCombo.all"), null));
			for (IDynamicSpaceAdapter dsAdapter : dynamicSpaces) {
				LocalInfo info = new LocalInfo(dsAdapter.getDynamicSpace()
						.getName(), dsAdapter.getDynamicSpace().getId()
						.toString());
				spacesInfo.add(info);
			}
			return spacesInfo;
		}
		return null;
	}

	/**
	 * Method that fill workspace combo
	 * 
	 * @param newItems
	 */
	private void fillWorkspaceComboItems(final List<LocalInfo> newItems) {
		Iterator<LocalInfo> iterator = newItems.iterator();
		// The previously selected workplace is reselected by its id. With no previous selection,
		// or when that workplace is gone, the 'all' entry is selected.
		int oldSelection = workplaceCombo.getSelectionIndex();
		// The previous item list is kept in the combo's data slot so the id of the old selection
		// can still be found after workspaceInfo has already been replaced by the caller.
		List<?> oldItems = (List<?>) workplaceCombo.getData();
		String oldId = (oldSelection > 0 && oldItems != null) ? ((LocalInfo) oldItems
				.get(oldSelection)).getId() : null;
		if (workplaceCombo.getItemCount() > 0) {
			workplaceCombo.removeAll();
		}
		while (iterator.hasNext()) {
			LocalInfo info = iterator.next();
			workplaceCombo.add(info.getName());
		}
		workplaceCombo.setData(newItems);
		// set selection
		int newSelection = 0;
		// The loop starts at 1, so the 'all' entry with its null id is never compared. Example:
		// old id idY at index 2 and a new list [all, idY] select index 1.
		for (int i = 1; oldId != null && i < newItems.size(); i++) {
			if (oldId.equals(newItems.get(i).getId())) {
				newSelection = i;
			}
		}
		workplaceCombo.select(newSelection);
		// When the earlier workplace is no longer listed, the filter's workspace is cleared and
		// the input reset, so the rows match the 'all' selection now shown.
		if (oldId != null && newSelection == 0) {
			filter.setWorkspaceId(null);
			if (tableViewer.getContentProvider() != null) {
				tableViewer.setInput(filter);
			}
		}
	}

	/**
	 * Method that fill creator combo
	 * 
	 * @param knownUsers
	 */
	private void fillCreatorComboItems(final Map<String,String> knownUsers) {
		Iterator<String> iterator = knownUsers.keySet().iterator();
		// On the first fill getSelectionIndex gives -1; the map has no key -1, so oldAccId is null
		// and 'all' is selected.
		int oldSelection = creatorCombo.getSelectionIndex();
		// account id selected before the rebuild
		String oldAccId = creatorComboToUsers.get(oldSelection);
		creatorComboToUsers.clear();
		int newSelection = 0;
		if (creatorCombo.getItemCount() > 0) {
			creatorCombo.removeAll();
		}
		// add 'all' item
		String comboItem = getBundleProperty(BUNDLE,
				"TasksOverview.creatorCombo.all");
		creatorCombo.add(comboItem);
		creatorComboToUsers.put(0, null);
		// Items follow the key order of the map, and combo index i is stored with its account id
		// so the listener can turn a selection back into an id.
		for (int i = 1; iterator.hasNext(); i++) {
			// account id
			String accId = iterator.next();
			// user name
			String userName = knownUsers.get(accId);
			// A null name shows the account id, and an empty name shows the text [unknown].
			// Example: {a1: null} shows a1 and {a2: ""} shows [unknown].
			if (userName == null) {
				userName = accId;
			} else if (userName.equals("")) {
				userName = "[unknown]";
			}
			creatorCombo.add(userName);
			// remember account id
			creatorComboToUsers.put(i, accId);
			if (oldAccId != null && oldAccId.equals(accId)) {
				newSelection = i;
			}
		}
		// set selection
		// The previous selection is restored by account id, so adding or removing other users
		// keeps the same creator. A removed creator falls back to the 'all' entry.
		creatorCombo.select(newSelection);
		// Only in this case is the filter changed; while the creator is still listed, the filter
		// keeps the same id and the input is not reset.
		if (oldAccId != null && newSelection == 0) {
			filter.setCreatorId(null);
			if (tableViewer.getContentProvider() != null) {
				tableViewer.setInput(filter);
			}
		}
	}

	/**
	 * Method that fill Assigned to combo
	 * 
	 * @param knownUsers
	 */
	private void fillAssignedToComboItems(final Map<String,String> knownUsers) {
		Iterator<String> iterator = knownUsers.keySet().iterator();
		int oldSelection = assignedToCombo.getSelectionIndex();
		// account id selected before the rebuild
		String oldAccId = assignedComboToUsers.get(oldSelection);
		assignedComboToUsers.clear();
		// "-1" is the value stored for the 'none' entry at its fixed index 1, so it is restored
		// here directly and not found in the loop.
		int newSelection = "-1".equals(oldAccId) ? 1 : 0;
		if (assignedToCombo.getItemCount() > 0) {
			assignedToCombo.removeAll();
		}
		// add 'all' and 'none' items according to the list
		String comboItem = getBundleProperty(BUNDLE,
				"TasksOverview.assignedToCombo.all");
		assignedToCombo.add(comboItem);
		assignedComboToUsers.put(0, null);
		comboItem = getBundleProperty(BUNDLE,
				"TasksOverview.assignedToCombo.none");
		assignedToCombo.add(comboItem);
		assignedComboToUsers.put(1, "-1");
		// User entries start at index 2, after 'all' and 'none'. Unlike the creator combo, an
		// empty full name is shown as it is.
		for (int i = 2; iterator.hasNext(); i++) {
			// account id
			String accName = iterator.next();
			// user name
			String creatorName = knownUsers.get(accName);
			if (creatorName == null) {
				creatorName = accName;
			}
			assignedToCombo.add(creatorName);
			// remember account id
			assignedComboToUsers.put(i, accName);
			if (oldAccId != null && oldAccId.equals(accName)) {
				newSelection = i;
			}
		}
		// set selection
		// The previous selection is restored by account id, so adding or removing other users
		// keeps the same assignee. A removed assignee falls back to the 'all' entry.
		assignedToCombo.select(newSelection);
		if (oldAccId != null && newSelection == 0) {
			filter.setAssignedTo(null);
			if (tableViewer.getContentProvider() != null) {
				tableViewer.setInput(filter);
			}
		}
	}

	/**
	 * Method that fill status list
	 * 
	 * @param newItems
	 */
	private void fillStatusComboItems(final List<String> newItems) {
		// Status entries are restored by position, not by value. On the first fill nothing is
		// selected, so index 0, the 'all' entry, is chosen.
		int oldSelection = statusCombo.getSelectionIndex();
		if (statusCombo.getItemCount() > 0) {
			statusCombo.removeAll();
		}
		// add all items of the list
		for (String status : newItems) {
			statusCombo.add(status);
		}

		// set selection
		if (oldSelection != -1) {
			statusCombo.select(oldSelection);
		} else {
			statusCombo.select(0);
		}
	}

	/**
	 * Method that creates list of all available statuses for given dynamic
	 * spaces
	 * 
	 * @param dynamicSpaces
	 * @return
	 */
	private List<String> getAllStatuses(Set<IDynamicSpaceAdapter> dynamicSpaces) {
		// add dummy status to handle 'all statuses' variant
		List<String> statuses = new ArrayList<String>();
		// The localized 'all' text is placed at index 0 so positions line up with the combo, whose
		// listener treats index 0 as no restriction.
		statuses.add(getBundleProperty(BUNDLE,
				"TasksOverview.statusCombo.all"));
		IDynamicSpaceObjectsProvider dsObjectsProvider = new TaskObjectsProvider();
		List<IObject> tasks;
		List<BObject> bobjects;
		ClassDecorationManager classDecorationManager;
		Set<String> bObjectAttributes;
		// run through all elements of all dynamic spaces
		for (IDynamicSpaceAdapter dsAdapter : dynamicSpaces) {
			tasks = dsObjectsProvider.getDynamicSpaceObjects(dsAdapter
					.getDynamicSpace());
			if (tasks == null || tasks.isEmpty()) {
				continue;
			}
			classDecorationManager = dsAdapter.getGlobalSpaceAdapter()
					.getClassDecorationManager();
			// Status values are read from the first task of each space with
			// getBobjectAttributeEnumValues for STATUS_ATTR and appended in space order; a space
			// with no tasks contributes nothing.
			bobjects = wrapIObjectListToBObjectList(tasks);
			if (bobjects != null && !bobjects.isEmpty()) {
				bObjectAttributes = bobjectHelper
						.getBobjectAttributeEnumValues(bobjects.get(0),
								classDecorationManager, STATUS_ATTR);
				statuses.addAll(bObjectAttributes);
			}

		}
		return statuses;

	}

	/**
	 * Method that collects tasks from the given dynamic spaces into the
	 * bobjectHelper
	 */
	private void getTasksFromAllDS(Set<IDynamicSpaceAdapter> dynamicSpaces) {
		// Adds to the helper without clearing it; refreshData calls clearAll first. The tasks of
		// each space are added with that space's ClassDecorationManager and with definedAttrs.
		IDynamicSpaceObjectsProvider dsObjectsProvider = new TaskObjectsProvider();
		List<IObject> tasks;
		List<BObject> bobjects;
		ClassDecorationManager classDecorationManager;
		// run through all elements of all dynamic spaces
		for (IDynamicSpaceAdapter dsAdapter : dynamicSpaces) {
			tasks = dsObjectsProvider.getDynamicSpaceObjects(dsAdapter
					.getDynamicSpace());
			// Only null is skipped here; unlike getAllStatuses, an empty list still reaches
			// addBObjectList.
			if (tasks == null) {
				continue;
			}
			classDecorationManager = dsAdapter.getGlobalSpaceAdapter()
					.getClassDecorationManager();
			bobjects = wrapIObjectListToBObjectList(tasks);
			bobjectHelper.addBObjectList(bobjects, classDecorationManager,
					definedAttrs);
		}

	}

	/**
	 * Method that finds all users for all spaces that are indexed and represents
	 * map, where key is users' account id and value is users' full name
	 * 
	 * @return
	 */
	private Map<String, String> getAllUsersMap(
			Set<IDynamicSpaceAdapter> dynamicSpaces) {
		// The first space that lists an account decides its full name, and later duplicates are
		// ignored. Entries of getUsers that are not User objects are skipped.
		Map<String, String> allUsers = Collections
				.synchronizedMap(new HashMap<String, String>());
		Iterator<IDynamicSpaceAdapter> dsIterator = dynamicSpaces.iterator();
		IDynamicSpaceAdapter dsAdapter;

		while (dsIterator.hasNext()) {
			dsAdapter = dsIterator.next();
			for (Object obj : dsAdapter.getDynamicSpace().getUsers()) {
				if (obj instanceof User) {
					User user = (User) obj;
					String accountId = user.getAccountId();
					if (!allUsers.containsKey(accountId)) {
						allUsers.put(accountId, user.getFullName());
					}
				}
			}
		}

		return allUsers;

	}

	/**
	 * Method that find dynamic space adapter by space id
	 * 
	 * @param dsList
	 *            list of all indexed adapters
	 * @param spaceId
	 *            id of searching space
	 * @return IDynamicSpaceAdapter object or null if not found
	 */
	public static IDynamicSpaceAdapter getAdapterBySpaceID(
			Set<IDynamicSpaceAdapter> dsList, ObjectId spaceId) {
		// Linear scan returning the first adapter whose space id equals spaceId, or null when none
		// matches or the set is empty.
		IDynamicSpaceAdapter result = null;
		for (IDynamicSpaceAdapter dsAdapter : dsList) {
			if (dsAdapter.getDynamicSpace().getId().equals(spaceId)) {
				result = dsAdapter;
				break;
			}
		}
		return result;
	}

	/**
	 * Method that looks for all dynamic space adapters and collect all required
	 * fields into memory maps
	 */
	private void refreshData() {
		// dynamicSpaces is replaced first, so the helper, the workspace list, the users and the
		// statuses are all built from the same set. A NullPointerException anywhere stops the
		// sequence: fields assigned before it keep their new values and the later ones keep their
		// old values.
		try {
			dynamicSpaces = SpacesService.getInstance().getAllDynamicSpaces();
			// clearAll runs before loading because getTasksFromAllDS only adds, so a reload starts
			// from an empty list.
			bobjectHelper.clearAll();
			getTasksFromAllDS(dynamicSpaces);
			workspaceInfo = getWorkspacesInfo(dynamicSpaces);
			knownUsers = getAllUsersMap(dynamicSpaces);
			statuses = getAllStatuses(dynamicSpaces);
		} catch (NullPointerException exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Register object change listener for provided dynamic spaces
	 * 
	 * @param dsAdapters
	 *            DS adapters
	 */
	private void registerObjectChangeListener(IObjectChangeListener listener,
			Set<IDynamicSpaceAdapter> dsAdapters) {
		// Each connection resolves the BObject class descriptor from its own repository descriptor
		// before the listener is added for that class.
		IClassDescriptor classDescriptor = null;
		for (IDynamicSpaceAdapter dsAdapter : dsAdapters) {
			classDescriptor = dsAdapter.getConnection()
					.getRepositoryDescriptor().getClassDescriptor(BObject.class);
			dsAdapter.getConnection().addObjectChangeListener(classDescriptor,
					listener);
		}
	}

	private void registerObjectChangeListener(IObjectChangeListener listener,
			IDynamicSpaceAdapter dsAdapter) {
		IClassDescriptor classDescriptor = null;
		classDescriptor = dsAdapter.getConnection().getRepositoryDescriptor()
				.getClassDescriptor(BObject.class);
		dsAdapter.getConnection().addObjectChangeListener(classDescriptor,
				listener);
	}

	/**
	 * Register user change listener for provided dynamic spaces
	 * 
	 * @param listener
	 */
	private void registerUserChangeListener(IObjectChangeListener listener,
			Set<IDynamicSpaceAdapter> dsAdapters) {
		// Same as the registration above but for the User class descriptor; partClosed and
		// processDelete remove it with removeObjectChangeListener, which takes no class
		// descriptor.
		IClassDescriptor classDescriptor = null;
		for (IDynamicSpaceAdapter dsAdapter : dsAdapters) {
			classDescriptor = dsAdapter.getConnection()
					.getRepositoryDescriptor().getClassDescriptor(User.class);
			dsAdapter.getConnection().addObjectChangeListener(classDescriptor,
					listener);
		}
	}

	private void registerUserChangeListener(IObjectChangeListener listener,
			IDynamicSpaceAdapter dsAdapter) {
		IClassDescriptor classDescriptor = null;
		classDescriptor = dsAdapter.getConnection().getRepositoryDescriptor()
				.getClassDescriptor(User.class);
		dsAdapter.getConnection().addObjectChangeListener(classDescriptor,
				listener);
	}

	/**
	 * Unregister object change listener for provided dynamic spaces
	 * 
	 * @param dsAdapters
	 *            DS adapters
	 */
	private void removeObjectChangeListener(IObjectChangeListener listener,
			Set<IDynamicSpaceAdapter> dsAdapters) {
		// Calls removeObjectChangeListener on each connection, passing only the listener and no
		// class descriptor.
		for (IDynamicSpaceAdapter dsAdapter : dsAdapters) {

			dsAdapter.getConnection().removeObjectChangeListener(listener);
		}
	}

	/**
	 * Unregister object change listener for one dynamic space
	 * 
	 * @param dsAdapter
	 *            DS adapter
	 */
	private void removeObjectChangeListener(IObjectChangeListener listener,
			IDynamicSpaceAdapter dsAdapter) {
		dsAdapter.getConnection().removeObjectChangeListener(listener);
	}

	/**
	 * Method that finds the adapter of the dynamic space the element belongs to
	 * 
	 * @param element
	 * @param dsAdapters
	 * @return
	 */
	public static IDynamicSpaceAdapter getDSAdapterByObject(BObject element,
			Set<IDynamicSpaceAdapter> dsAdapters) {

		// Resolves through the object's own connection: its dynamic space id is matched against
		// the adapters, giving null when that space is not in the set.
		return getAdapterBySpaceID(dsAdapters, element.getConnection()
				.getDynamicSpace().getId());
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Listeners are attached before super.init; the part listener is what triggers the data
		// load in partOpened, and dispose removes both listeners.
		IWorkbenchWindow window = site.getWorkbenchWindow();
		window.addPerspectiveListener(perspectiveListener);
		site.getPage().addPartListener(partListener);
		super.init(site, memento);
	}

	public void processBeforeChanging(ObjectBeforeChangeEvent event) {
	}

	/**
	 * Process object after changing
	 */
	public void processAfterChanged(ObjectAfterChangeEvent event) {
		// Only BObjects whose class full name equals TASK_CLASS_DESCRIPTOR and that are not in the
		// conflict bin are handled; all other objects return without a repaint.
		IObject object = event.getObject();
		if (object instanceof BObject) {
			BObject tobj = (BObject) object;
			// skip elements from conflict bin folder
			if (ConflictBinHelper.isConflictBinObject(tobj)) {
				// do nothing
				return;
			} else if (tobj.getClassDescriptor().getFullName()
					.equals(TASK_CLASS_DESCRIPTOR)) {

				// Action 0 adds the task with its space's decoration manager, 1 computes its
				// stored values again, and 2 removes it from the helper. Adds and updates re-sort
				// the list with the current sortInfo.
				switch (event.getAction()) {
				case 0:
					ClassDecorationManager cdManager = TasksOverview
							.getDSAdapterByObject(tobj, dynamicSpaces)
							.getGlobalSpaceAdapter()
							.getClassDecorationManager();
					bobjectHelper.addBObject(tobj, cdManager, definedAttrs);
					bobjectHelper.sortBObjectsList(sortInfo.getAttr(),
							sortInfo.getDirection());
					break;
				case 1:
					updateTask(tobj);
					bobjectHelper.sortBObjectsList(sortInfo.getAttr(),
							sortInfo.getDirection());
					break;
				case 2:
					bobjectHelper.removeBObject(tobj);
					break;
				default:
					break;
				}
				// Runs for every handled task event, including actions other than 0 to 2.
				syncRefreshTaskTable();
			}
		}

	}

	/**
	 * Returns the view itself, so the inner listener classes can register and remove the outer
	 * instance as the object-change listener.
	 */
	private IObjectChangeListener getObjectChangeListener() {
		return this;
	}

	/**
	 * Method that update element in task storage
	 * 
	 * @param tobj
	 */
	private void updateTask(BObject tobj) {
		// Looks up the decoration manager of the task's space and has the helper compute the
		// stored values for definedAttrs again.
		ClassDecorationManager cdManager = TasksOverview
				.getDSAdapterByObject(tobj, dynamicSpaces)
				.getGlobalSpaceAdapter().getClassDecorationManager();
		bobjectHelper.updateBObject(tobj, cdManager, definedAttrs);
	}

	class ContentProvider implements IStructuredContentProvider {

		/**
		 * The input only triggers this call: the rows always come from the helper's list passed
		 * through the field filter. A null or empty result becomes an empty array.
		 */
		public Object[] getElements(Object inputElement) {
			List<BObject> tasksList = filter
					.getFilteredTaskList(bobjectHelper.getBObjectList());
			if (tasksList != null && tasksList.size() > 0) {
				return tasksList.toArray();
			}
			return new BObject[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}

	}

	/**
	 * Clicking the active column reverses the direction by negating it, and a new column starts
	 * ascending; SWT.DOWN marks ascending and SWT.UP descending. Example: subject ascending, click
	 * subject gives a negated direction and an UP arrow; then click status gives status ascending
	 * and a DOWN arrow.
	 */
	private void sort(String criteria, TableColumn column) {
		if (criteria != null && column != null) {
			// if criteria already has been used for another direction
			if (sortInfo.getAttr().equals(criteria)) {
				// change direction
				sortInfo.setDirection(-sortInfo.getDirection());
				// for proper representation on grid
				if (sortInfo.getDirection() == TaskTableSorter.SORT_DIRECTION_ASC) {
					table.setSortDirection(SWT.DOWN);
				} else {
					table.setSortDirection(SWT.UP);
				}
			} else {
				// new criteria used
				sortInfo.setAttr(criteria);
				sortInfo.setDirection(TaskTableSorter.SORT_DIRECTION_ASC);
				table.setSortDirection(SWT.DOWN);
			}
			table.setSortColumn(column);

			bobjectHelper.sortBObjectsList(sortInfo.getAttr(), sortInfo
					.getDirection());
			tableViewer.refresh();
		}

	}

	/**
	 * Loads the data, then refills each combo only if it has been created and is not disposed, so
	 * this can run before createPartControl or after the widgets are gone.
	 */
	private void refreshDataAndFilters() {

		refreshData();

		if (workplaceCombo != null && !workplaceCombo.isDisposed()) {
			fillWorkspaceComboItems(workspaceInfo);
		}
		if (creatorCombo != null && !creatorCombo.isDisposed()) {
			fillCreatorComboItems(knownUsers);
		}
		if (assignedToCombo != null && !assignedToCombo.isDisposed()) {
			fillAssignedToComboItems(knownUsers);
		}
		if (statusCombo != null && !statusCombo.isDisposed()) {
			fillStatusComboItems(statuses);
		}

	}

	/**
	 * Method executes on other thread and refresh table in UI thread
	 */
	private void syncRefreshTaskTable() {
		// Listener callbacks may arrive on other threads; syncExec runs the refresh on the display
		// thread and blocks the caller until it has finished.
		tableViewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				if (tableViewer != null) {
					tableViewer.refresh();
				}
			}
		});
	}

	private void syncRefreshCreatorFilter() {
		// The runnable reads knownUsers only when the display thread runs it, so it uses whatever
		// map is assigned at that moment.
		filterGroup.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (creatorCombo != null && !creatorCombo.isDisposed()) {
					fillCreatorComboItems(knownUsers);
				}
			}
		});
	}

	private void syncRefreshAssignedToFilter() {
		filterGroup.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (assignedToCombo != null && !assignedToCombo.isDisposed()) {
					fillAssignedToComboItems(knownUsers);
				}
			}
		});
	}

	private void syncRefreshWorkspaceFilter() {
		filterGroup.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (workplaceCombo != null && !workplaceCombo.isDisposed()) {
					fillWorkspaceComboItems(workspaceInfo);
				}
			}
		});
	}

	/**
	 * If default column width sum exceeds layout dimensions, columns are
	 * resized, according to their percentage weight in TaskColumnWeight
	 */
	private void resizeTableColumns(final int emulatedWidth) {
		// Widths at or below RESIZE_THRESHOLD leave the columns unchanged. The weights add up to
		// 100, so each column gets its percent of the width by integer division, and the running
		// total is kept at width minus one or less. Example: 500 pixels gives 110, 90, 70, 45, 65,
		// 60, and the last 60 would make 500, so it is cut to 59 for a total of 499.
		if (emulatedWidth > RESIZE_THRESHOLD) {
			final TaskColumnWeight[] weights = TaskColumnWeight.values();
			final TableColumn[] columns = table.getColumns();
			// There must be one weight for each column; if the counts differ, nothing is resized.
			if (weights.length != columns.length) {
				return;
			}
			if (table != null) {
				table.getDisplay().syncExec(new Runnable() {

					public void run() {
						int index = 0;
						int currentAllocated = 0;
						int allocated = 0;
						for (index = 0; index < columns.length; index++) {
							allocated = emulatedWidth * weights[index].weight
									/ 100;
							currentAllocated += allocated;
							while (currentAllocated > (emulatedWidth - 1)) {
								allocated--;
								currentAllocated--;
							}
							columns[index].setWidth(allocated);
						}
					}
				});
			}
		}
	}

	@Override
	public void dispose() {
		// Undoes init by removing the perspective and part listeners before super.dispose; the
		// change and lifecycle listeners are removed in partClosed.
		IWorkbenchWindow window = getSite().getWorkbenchWindow();
		window.removePerspectiveListener(perspectiveListener);
		getSite().getPage().removePartListener(partListener);
		super.dispose();
	}

	public BObjectHelper getBobjectHelper() {
		return bobjectHelper;
	}

	public void setBobjectHelper(BObjectHelper bobjectHelper) {
		this.bobjectHelper = bobjectHelper;
	}

	/**
	 * Method iterates over the set of provided spaces and tries to find user
	 * with the user's account id
	 * 
	 * @param user
	 *            user to look for
	 * @param spaces
	 *            set of dynamic spaces to search in
	 * @return true if found
	 */
	private boolean isUserInAnySpace(User user, Set<IDynamicSpaceAdapter> spaces) {
		// Matches by account id through getUserByAccountId on each space and returns false for an
		// empty set.
		String accountId = user.getAccountId();
		for (IDynamicSpaceAdapter dsAdapter : spaces) {
			if (dsAdapter.getDynamicSpace().getUserByAccountId(accountId) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method that find tasks with assignedTo == userId and update them
	 * 
	 * @param userId
	 */
	private void updateAssignedTasks(String userId) {
		// Matches tasks whose raw assignedTo property is a String equal to userId. All matches are
		// gathered before any update, so the iteration over getBObjectList has finished before
		// updateBObject runs.
		List<BObject> elementsForUpdate = new ArrayList<BObject>();
		for (BObject task : bobjectHelper.getBObjectList()) {
			Object assignedToUser = task.getProperty(ASSIGNEDTO_ATTR);

			if (assignedToUser != null && assignedToUser instanceof String) {
				if (((String) assignedToUser).equals(userId)) {
					elementsForUpdate.add(task);
				}
			}
		}
		for (BObject task : elementsForUpdate) {
			updateTask(task);
		}
	}

	/**
	 * Field initializers run before the constructor body, so the constructor's arguments replace
	 * the subject/ascending defaults.
	 */
	class SortInfo {
		public SortInfo(String attr, int direction) {
			this.attr = attr;
			this.direction = direction;
		}

		private String attr = SUBJECT_ATTR;

		private int direction = TaskTableSorter.SORT_DIRECTION_ASC;

		public String getAttr() {
			return attr;
		}

		public int getDirection() {
			return direction;
		}

		public void setAttr(String attr) {
			this.attr = attr;
		}

		public void setDirection(int direction) {
			this.direction = direction;
		}
	}

	/**
	 * The weights add up to 100 (22+18+14+9+13+12+12) and serve both as ColumnWeightData weights
	 * and as percents in resizeTableColumns; the declaration order must match the order in which
	 * the columns are created.
	 */
	private enum TaskColumnWeight {
		SUBJECT(22), WORKPLACE(18), ASSIGNED_TO(14), DUE_DATE(9), STATUS(13), PROGRESS(
				12), PRIORITY(12);

		int weight;

		TaskColumnWeight(int weight) {
			this.weight = weight;
		}
	}

	/**
	 * Name and id of one DS
	 * 
	 */
	public class LocalInfo {
		private String name;

		/**
		 * Null for the leading 'all' entry; for every other entry it is the toString of the
		 * dynamic space id.
		 */
		private String id;

		public LocalInfo(String name, String id) {
			this.name = name;
			this.id = id;
		}

		/**
		 * name of the workspace
		 * 
		 * @return
		 */
		public String getName() {
			return name;
		}

		/**
		 * workspace id, may be null
		 * 
		 * @return
		 */
		public String getId() {
			return id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setId(String id) {
			this.id = id;
		}

	}

	class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * Called when a display state field needs an object's label.
		 */
		public String getColumnText(Object element, int columnIndex) {
			// The column index maps to a property key in column creation order. A
			// NullPointerException while reading a property gives an empty cell, and the repaint
			// goes on.
			String result = "";
			BObject task = (BObject) element;
			if (task == null) {
				return result;
			}
			try {
				switch (columnIndex) {
				case 0:
					result = bobjectHelper.getPropertyValue(task, SUBJECT_ATTR);
					break;
				case 1:
					result = bobjectHelper.getPropertyValue(task, "wsName");
					break;
				case 2:
					result = bobjectHelper.getPropertyValue(task,
							ASSIGNEDTO_ATTR);
					break;
				case 3:
					result = bobjectHelper.getPropertyValue(task, "dueTime");
					break;
				case 4:
					result = bobjectHelper.getPropertyValue(task, STATUS_ATTR);
					break;
				case 5:
					result = bobjectHelper.getPropertyValue(task, PROGRESS_ATTR);
					// A percent sign is added only to a non-empty value: 40 shows as 40%, and an
					// empty value stays empty.
					StringBuffer progressValue = new StringBuffer(result);
					if (!result.equals("")) {
						progressValue.append("%");
					}
					result = progressValue.toString();
					break;
				case 6:
					result = bobjectHelper
							.getPropertyValue(task, PRIORITY_ATTR);
					break;
				default:
					result = "";
				}
			} catch (NullPointerException e) {
				result = "";
			}

			return result;
		}

		/**
		 * No column has an image; every cell is text only.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	// implementation of all actions

	/**
	 * open task action with correspondent form
	 * 
	 */
	private class OpenTaskAction extends Action {

		@Override
		public void run() {
			openTaskFromTable();
		}

		public String getText() {
			return getBundleProperty(BUNDLE,
					"TasksOverview.openTaskItem.text");
		}

		@Override
		public boolean isEnabled() {
			// Enabled when at least one row is selected and the connection of the first selected
			// task permits the View descriptor for its class name.
			IStructuredSelection selection = (IStructuredSelection) tableViewer
					.getSelection();
			if (selection != null
					&& selection.size() > 0
					&& ((BObject) selection.getFirstElement()).getConnection()
							.getPermissionManager().isPermitted(
									((BObject) selection.getFirstElement())
											.getClassDescriptor().getName(),
									OPEN_DESCRIPTOR)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * opens the workspace folder containing the selected task
	 * 
	 */
	private class OpenWorkspaceAction extends Action {

		@Override
		public void run() {
			IStructuredSelection selection = (IStructuredSelection) tableViewer
					.getSelection();
			if (selection != null && selection.size() > 0) {
				BObject task = (BObject) selection.getFirstElement();
				// Opens the first folder that getFolders returns for the first selected task,
				// together with that task's dynamic space.
				Folder folder = (Folder) task.getFolders().toArray()[0];

				OpenObjectAction openWorkspaceAction = new OpenObjectAction(task
						.getConnection().getDynamicSpace(), folder, task);
				openWorkspaceAction.run();
			}
		}

		public String getText() {
			return getBundleProperty(BUNDLE,
					"TasksOverview.openWorkspaceItem.text");
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return ImageFactory.getImageDescriptor("workspase-16.png");
		}

		@Override
		public boolean isEnabled() {
			IStructuredSelection selection = (IStructuredSelection) tableViewer
					.getSelection();
			// Enabled for any non-empty selection, with no permission check.
			if (selection != null && selection.size() > 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * deletes the selected tasks
	 * 
	 */
	private class DeleteTaskAction extends Action {

		@Override
		public void run() {
			deleteTaskFromTable();
		}

		public String getText() {
			return getBundleProperty(BUNDLE,
					"TasksOverview.deleteTaskItem.text");
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE);
		}

		@Override
		public boolean isEnabled() {
			// Checks the Delete descriptor for the class of the first selected element; run then
			// walks every selected task.
			IStructuredSelection selection = (IStructuredSelection) tableViewer
					.getSelection();
			if (selection != null
					&& selection.size() > 0
					&& ((BObject) selection.getFirstElement()).getConnection()
							.getPermissionManager().isPermitted(
									((BObject) selection.getFirstElement())
											.getClassDescriptor().getName(),
									DELETE_DESCRIPTOR)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Method performs translation of resource bundle and return the localized
	 * value as a String for the specified key.
	 * 
	 * @param bundle
	 *            - resource bundle
	 * @param key
	 *            - property key in the resource bundle
	 * @return localized value for the specified key as a String or null if the
	 *         key not found.
	 */
	private String getBundleProperty(ResourceBundle bundle, String key) {
		// Delegates to the shared static propertyGetter, passing the bundle and the key through
		// unchanged.
		return (TasksOverview.propertyGetter.getBundleProperty(bundle, key));
	}
}
