/*
 * Shows a dynamic space's folders and tasks as a tree on the left and a Nebula Gantt chart on the
 * right, and keeps the two in step. A recursive walk from the root folder creates one tree item
 * and one GanttEvent per folder and per task. It records them in two maps and draws dependency
 * arrows between the task events. The chart is often cleared and refilled from the expanded tree
 * items only, then scrolled so its rows line up with the tree's top item. Model-change callbacks
 * rebuild the tree and chart while keeping expansion and scroll position. Dragging or resizing
 * bars is validated and written back through TaskUtils, and the layout settings are saved on
 * dispose and read back in the constructor.
 */
package com.belmemex.workplace.ui;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.ObjectControllerFactory;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.objectmanager.ValidationResult;
import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.objectnavigator.AbstractMainPane;
import com.belmemex.workplace.ui.objectnavigator.ObjectComparator;
import com.belmemex.workplace.ui.objectnavigator.SpacesSettingsService;
import com.belmemex.workplace.ui.objectnavigator.TimeLineViewSettingBean;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.widgets.ganttchart.GanttChart;
import org.eclipse.nebula.widgets.ganttchart.GanttComposite;
import org.eclipse.nebula.widgets.ganttchart.GanttControlParent;
import org.eclipse.nebula.widgets.ganttchart.GanttEvent;
import org.eclipse.nebula.widgets.ganttchart.GanttEventListenerAdapter;
import org.eclipse.nebula.widgets.ganttchart.GanttScope;
import org.eclipse.nebula.widgets.ganttchart.ISettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The {@link AbstractTimeLineView} implementation with Gantt chart. This class
 * serves as view for DynamicSpaces model objects providing interface for chart
 * and list manipulations. It also aware to object changes which could be done
 * by other classes.
 * 
 **/

public class MainTimeLineView extends AbstractTimeLineView {

	/**
	 * Regex character class matching '#' or '$'; every folder and task text shown in the tree or
	 * chart has these characters replaced by REPLACE_SYMBOL, so "Fix #3" becomes "Fix _3".
	 */
	private static final String DISALLOWED_SYMBOLS = "[#$]";
	private static final String REPLACE_SYMBOL = "_";
	/**
	 * Platform flags read once; they pick the per-platform row-height and scrolling workarounds
	 * used further down.
	 */
	private static final boolean isWin = SystemHelper.isWin();
	private static final boolean isLinux = SystemHelper.isLinux();
	/**
	 * Pixel gap between Gantt rows; the fixed Gantt row height is the tree row height minus this
	 * gap, so one chart row plus its gap fills one tree row.
	 */
	private static final int CHART_ROW_SPACER = 2;
	private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			ResourceBundle.getBundle("com.belmemex.workplace.ui.TimeLineView"));
	/**
	 * Orders task events inside a folder by start time, with ties broken by collated text; see
	 * TaskComparator below.
	 */
	private Comparator taskComparator = new TaskComparator();
	private BObjectClassDecorator decorator = new BObjectClassDecorator();
	private SashForm mainSashForm;
	private GanttControlParent ganttControlParent;
	private GanttComposite ganttComposite;
	/** The Gantt chart itself. */
	private GanttChart chart;
	/** Tree with task/scope names and parameters. */
	private Tree tree;
	/** Root element of the tree. */
	private TreeItem root;
	/** The widget for zooming in/out the chart. */
	private ZoomControl zoomer;
	/** Text font to be used for scopes. */
	private Font boldFont;
	/**
	 * Maps each task and each folder to its GanttEvent; used to find predecessor events when
	 * drawing connections, and to restore the top item after updateAll. Filled during the build
	 * and cleared before each full rebuild.
	 */
	private Map<IObject, GanttEvent> tasksToEvents = new HashMap<IObject, GanttEvent>();
	/**
	 * Maps each GanttEvent, folder or task, to its tree item; used to select the tree row when a
	 * chart event is clicked and to reformat all event texts.
	 */
	private Map<GanttEvent, TreeItem> eventsToItems = new HashMap<GanttEvent, TreeItem>();
	/**
	 * Cached header height for the chart; 0 means not yet computed, see getChartHeaderHight.
	 */
	private int chartHeaderHight = 0;
	// chart's settings
	private ISettings chartSettings;
	/**
	 * Top tree item and its pixel shift as seen at the last paint; the paint listener compares
	 * against them to detect scrolling and realign the chart.
	 */
	private TreeItem currentTopItem = null;
	private int currentTopShift = 0;
	/**
	 * Scratch set of expanded folder ids, filled and consumed inside updateAll and cleared at its
	 * end.
	 */
	private Set<String> expandedBranches = new HashSet<String>();
	private Collator collator = Collator.getInstance();
	private boolean isTaskNameShown = true;
	private boolean isAssigneeNameShown = true;
	/**
	 * True only while the task-name checkbox handler rebuilds the chart, so restoreAllEvents
	 * reapplies the text format to every re-added event.
	 */
	private boolean isTaskNameUpdateRequired = false;
	/**
	 * Saved layout for this dynamic space (column widths, sash weight, zoom, expanded folders,
	 * task-name flag); null when nothing was saved, in which case built-in defaults apply.
	 */
	private TimeLineViewSettingBean condition;
	private IAction openTaskAction;

	/**
	 * Creates view with passed container, dynamic space adapter and main pane
	 * as an owner of this view.
	 * 
	 * @param parent
	 *            the parent of this view
	 * @param dynamicSpaceAdapter
	 *            the input object(dynamic space itself in our case)
	 * @param pane
	 *            the main pane which contains this view
	 */
	public MainTimeLineView(Composite parent,
			IDynamicSpaceAdapter dynamicSpaceAdapter, AbstractMainPane pane) {
		super(parent, dynamicSpaceAdapter, pane);
		this.setLayout(new GridLayout(1, false));
		chartSettings = new TimeLineChartSettings();
		// Settings are keyed by the dynamic space id as a string, the same key the dispose
		// listener writes under.
		condition = SpacesSettingsService.getInstance().getTLVSettings(
				dynamicSpaceAdapter.getDynamicSpace().getId().toString());

		if (condition != null) {
			setTaskNameShown(condition.isShowTaskNames());
		}

		// The expandCollapseListener field initializer has already run at this point, because
		// field initializers run right after super returns, so createControl can register it.
		createControl(this);
		// On disposal, captures the current layout and stores it so the next view of the same
		// dynamic space opens the same way.
		this.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// The slider value and chart zoom level mirror each other around 13, so slider 8
				// is saved as chart level 5. buildGanttChart passes that saved level straight to
				// setZoomLevel.
				int levelValue = 13 - zoomer.getLevel();
				// Weight of the tree pane; createControl later accepts values from 0 to 1000, with
				// the chart taking the rest.
				int treeWeight = mainSashForm.getWeights()[0];
				TreeColumn[] columns = tree.getColumns();
				int[] columnsSizes = new int[columns.length];
				for (int i = 0; i < columns.length; i++) {
					columnsSizes[i] = columns[i].getWidth();
				}

				// Walks the whole tree and collects the ids of the objects behind expanded items,
				// so the same branches can be expanded on restore.
				Set<String> expandedIds = getAllExpandedFolderIds(root);

				String[] degenerate = new String[expandedIds.size()];
				degenerate = expandedIds.toArray(degenerate);

				TimeLineViewSettingBean bean = new TimeLineViewSettingBean(
						columnsSizes, treeWeight, levelValue, degenerate,
						isTaskNameShown());

				SpacesSettingsService.getInstance().putTLVSettings(
						getDynamicSpaceAdapter().getDynamicSpace().getId()
								.toString(), bean);

				// The bold font is created by this view, so it is disposed here; it is set to null
				// so the override of dispose does not dispose it a second time.
				if (boldFont != null && !boldFont.isDisposed()) {
					boldFont.dispose();
					boldFont = null;
				}

			}
		});
	}

	/**
	 * Every model-change callback below ignores its argument and rebuilds the whole tree and chart
	 * through updateAll.
	 */
	@Override
	/** Actions to perform when updating main object. */
	public void updateFromObject(BObject item) {
		updateAll();
	}

	@Override
	/** Actions to perform when inserting new object. */
	public void insertObject(BObject bObject) {
		updateAll();
	}

	@Override
	/** Actions to perform when deleting object. */
	public void deleteObject(BObject bObject) {

		updateAll();
	}

	@Override
	public void updateFromUser(User item) {
		updateAll();
	}

	@Override
	public void updateFromFolder(Folder folder) {
		updateAll();
	}

	/**
	 * Rebuilds tree items and Gantt events from the model, keeping which folders were expanded and
	 * which object was at the top of the tree.
	 */
	private void updateAll() {
		// withdraw selection to be able to restore after update
		IObject selectedItem = null;
		// Remembers the object behind the tree's current top item, not the selection, so the same
		// row can be scrolled back into view after the rebuild.
		GanttEvent selectedEvent = (GanttEvent) tree.getTopItem().getData();
		if (selectedEvent != null) {
			Object data = selectedEvent.getData();
			if (data != null && data instanceof IObject) {
				selectedItem = (IObject) data;
			}

		}

		// Both maps are refilled by buildTreeItemsAndGanttEvents, so stale entries from the old
		// build must go first.
		tasksToEvents.clear();
		eventsToItems.clear();

		// Drawing is paused while items are removed and recreated, and turned back on once the
		// tree is filled.
		tree.setRedraw(false);

		// Expanded ids must be read before removeAll destroys the items that carry the expansion
		// state.
		fillExpandSet(root, expandedBranches);

		tree.removeAll();
		ganttComposite.clearChart();
		buildTreeItemsAndGanttEvents();
		// Reopens the previously expanded branches and hides the chart children of collapsed
		// folders, so the new chart matches the tree.
		expandBranches(root, expandedBranches);

		TreeItem selectedItemObj = null;
		GanttEvent event = null;
		// If the old top object still exists, its new tree item becomes the top again; if it was
		// deleted or nothing was found, the tree scrolls back to the root.
		if (tasksToEvents.keySet().contains(selectedItem)) {
			event = tasksToEvents.get(selectedItem);
			if (event != null) {
				selectedItemObj = eventsToItems.get(event);
			} else {
				selectedItemObj = root;
			}
		} else {
			selectedItemObj = root;
			event = (GanttEvent) root.getData();
		}

		tree.setRedraw(true);
		tree.layout();
		tree.setTopItem(selectedItemObj);

		// Runs after setTopItem so the chart scroll is computed from the final tree position.
		rebuildGanttChart();

		expandedBranches.clear();
	}

	/**
	 * Recursively adds the id of every expanded item's object to the given set, descending into
	 * collapsed items too, so nested expanded folders under a collapsed one are also kept.
	 */
	private void fillExpandSet(TreeItem item, Set<String> expandedBranches) {
		if (item.getExpanded()) {
			GanttEvent gEvent = (GanttEvent) item.getData();
			if (gEvent != null && gEvent instanceof GanttEvent) {
				Object data = ((GanttEvent) gEvent).getData();
				if (data != null && data instanceof IObject) {
					expandedBranches.add(((IObject) data).getId().toString());
				}
			}
		}
		for (TreeItem item1 : item.getItems()) {
			fillExpandSet(item1, expandedBranches);
		}
	}

	/**
	 * Expands every item whose object id is in the set; a folder event not in the set has its
	 * chart children hidden, so collapsed folders show no child bars. The walk visits all items,
	 * expanded or not.
	 */
	private void expandBranches(TreeItem item, Set<String> expandedBranches) {
		final GanttEvent gEvent = (GanttEvent) item.getData();
		if (gEvent != null && gEvent instanceof GanttEvent) {
			GanttEvent gEvent2 = ((GanttEvent) gEvent);
			Object object = gEvent2.getData();
			if (object != null && object instanceof IObject) {
				if (expandedBranches.contains(((IObject) object).getId()
						.toString())) {
					item.setExpanded(true);
				} else if (gEvent2.isScope()) {
					gEvent2.hideAllChildren();
				}
			}

		}
		for (TreeItem item1 : item.getItems()) {
			expandBranches(item1, expandedBranches);
		}

	}

	/**
	 * Default used when no saved settings exist: every folder opens.
	 */
	private void expandAllBranches(TreeItem item) {
		item.setExpanded(true);
		for (TreeItem item1 : item.getItems()) {
			expandAllBranches(item1);
		}
	}

	/** Draws all UI elements on view. */
	protected void createControl(Composite parent) {
		// The toolbar comes first because it creates the zoom control and the task-name checkbox
		// above the sash.
		buildToolBar(parent);
		mainSashForm = new SashForm(parent, 272);
		mainSashForm.setLayoutData(GridDataFactory.fillDefaults().grab(true,
				true).create());
		// The chart must exist before the tree: buildTreeSkeleton sets the Gantt row height, and
		// the tree's parent is the GanttControlParent created in buildGanttChart.
		ganttComposite = buildGanttChart(mainSashForm);

		tree = buildTreeSkeleton(ganttControlParent);
		buildTreeItemsAndGanttEvents();

		// Sash weights are relative to a total of 1000; with the default 300 the tree gets 300 and
		// the chart 700. A saved weight outside 0..1000 is ignored.
		int treeInitialWeight = 300; // left panel initial weight
		if (condition != null) {
			int treeWeight = condition.getTreeWeight();
			if (treeWeight >= 0 && treeWeight <= 1000) {
				treeInitialWeight = treeWeight;
			}
		}
		mainSashForm.setWeights(new int[] { treeInitialWeight,
				1000 - treeInitialWeight });

		/* Provide common behavior for Gantt and tree: */
		addTreeListeners(tree, ganttComposite);

		// Scrolls the chart horizontally to the first event so the timeline opens where the tasks
		// begin.
		chart.getGanttComposite().jumpToEarliestEvent();
		currentTopItem = tree.getTopItem();
		// Saved expanded ids restore the previous state; otherwise all branches open.
		if (condition != null) {
			String[] expandedFoldersIds = condition.getExpandedFoldersIds();
			Set<String> idsSet = new HashSet<String>();
			for (String id : expandedFoldersIds) {
				idsSet.add(id);
			}
			expandBranches(root, idsSet);
		} else
			expandAllBranches(this.root);
		// The first full rebuild happens only after expansion is settled, because
		// rebuildGanttChart adds events for expanded branches only.
		rebuildGanttChart();
		addChartListeners();
		addTreeMenu();
	}

	/**
	 * Returns the ids of objects behind all expanded items in this subtree, descending into
	 * collapsed items as well.
	 */
	private Set<String> getAllExpandedFolderIds(TreeItem item) {
		Set<String> set = new HashSet<String>();
		if (item.getExpanded()) {
			GanttEvent data = (GanttEvent) item.getData();
			IObject ifolder = (IObject) data.getData();
			String id = ifolder.getId().toString();
			set.add(id);
		}
		TreeItem[] items = item.getItems();
		for (TreeItem li : items) {
			set.addAll(getAllExpandedFolderIds(li));
		}
		return set;
	}

	/**
	 * Size a CoolItem needs to fully show the given control at its preferred size.
	 */
	private Point getCoolItemPreferredSizeFromControl(final CoolItem item,
			final Control control) {
		final Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		return item.computeSize(size.x, size.y);
	}

	private void buildToolBar(Composite parent) {
		// Toolbar with three cool items: connect and disconnect buttons, the task-name checkbox,
		// and the zoom control.
		final CoolBar bar = new CoolBar(parent, SWT.HORIZONTAL);
		bar.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL,
				SWT.FILL).grab(true, false).create());

		// Give bar the height needed
		CoolItem coolItem = new CoolItem(bar, SWT.NONE);
		ToolBar toolbar = new ToolBar(bar, SWT.HORIZONTAL);
		ToolItem item = new ToolItem(toolbar, SWT.PUSH);
		item.setImage(ImageFactory.getImage("link_new_16.png"));
		item.setToolTipText(propertyGetter
				.getBundleProperty("TimeLineView.button.connect.label"));
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List events = ganttComposite.getSelectedEvents();
				// Connects the tasks behind the selected chart events only if TaskUtils accepts
				// them; eventSelected limits the selection to at most two events.
				ValidationResult result = TaskUtils.validateConnectEvents(getTasksFromEvents(events));
				if (!result.isOk()) {
					MessageDialog
							.openError(
									getShell(),
									propertyGetter
											.getBundleProperty("TimeLineView.task.update.error.dialog.title"),
									result.getMessage());
					// After a rejected connect, the chart is rebuilt so it shows the model's
					// current state.
					rebuildGanttChart();
				} else {
					TaskUtils
							.connectEvents(getTasksFromEvents(events));
				}

			}
		});

		item = new ToolItem(toolbar, SWT.PUSH);
		item.setImage(ImageFactory.getImage("link_delete_new_16.png"));
		item.setToolTipText(propertyGetter
				.getBundleProperty("TimeLineView.button.disconnect.label"));
		// Disconnect is applied to the selected events' tasks without validation.
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List events = ganttComposite.getSelectedEvents();
				TaskUtils
						.disconnectEvents(getTasksFromEvents(events));
			}
		});

		// Choose correct height
		Point size = getCoolItemPreferredSizeFromControl(coolItem, toolbar);
		coolItem.setPreferredSize(size);
		coolItem.setMinimumSize(size);

		// Add toolbar to bar
		coolItem.setControl(toolbar);
		coolItem = new CoolItem(bar, SWT.NONE);
		toolbar = new ToolBar(bar, SWT.HORIZONTAL);

		// A SEPARATOR tool item can host a control; its width is set to the checkbox's preferred
		// width below.
		item = new ToolItem(toolbar, SWT.SEPARATOR);
		final Button checkboxTaskName = new Button(toolbar, SWT.CHECK);
		checkboxTaskName.setText(propertyGetter
				.getBundleProperty("TimeLineView.checkbox.taskName.label"));
		checkboxTaskName.setToolTipText(propertyGetter
				.getBundleProperty("TimeLineView.checkbox.taskName.tooltip"));
		checkboxTaskName.setSelection(isTaskNameShown());
		checkboxTaskName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean taskNameShown = isTaskNameShown();
				// Toggles the flag, reformats every event's text, then rebuilds with the update
				// flag raised so events re-added by restoreAllEvents get the new format too.
				setTaskNameShown(taskNameShown ? false : true);
				for (GanttEvent evt : eventsToItems.keySet()) {
					applyEventTextFormat(evt);
				}
				setTaskNameUpdateRequired(true);
				rebuildGanttChart();
				setTaskNameUpdateRequired(false);
			}
		});
		Point bsize = checkboxTaskName.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		item.setWidth(bsize.x);
		item.setControl(checkboxTaskName);

		size = getCoolItemPreferredSizeFromControl(coolItem, toolbar);
		coolItem.setPreferredSize(size);
		coolItem.setMinimumSize(size);
		coolItem.setControl(toolbar);

		/** Zoom control for Gantt */
		coolItem = new CoolItem(bar, SWT.NONE);
		// Initial slider value, mirrored around 13 from the chart's initial zoom level, or from
		// the saved level when settings exist.
		int zoomer_value = 13 - chartSettings.getInitialZoomLevel();
		if (condition != null) {
			zoomer_value = 13 - condition.getZoomLevel();
		}
		zoomer = new ZoomControl(bar, 13, zoomer_value, 1,
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						int zoomValue = ((Slider) event.getSource())
								.getSelection();
						// Converts the slider value back into a chart zoom level, for example
						// slider 10 gives level 3.
						ganttComposite.setZoomLevel(13 - zoomValue);
					}
				});
		size = getCoolItemPreferredSizeFromControl(coolItem, zoomer);
		coolItem.setPreferredSize(size);
		coolItem.setMinimumSize(size);
		coolItem.setControl(zoomer);
	}

	/**
	 * Builds the root tree item and root scope, then recursively adds folders and tasks beneath
	 * them.
	 */
	private void buildTreeItemsAndGanttEvents() {
		root = new TreeItem(tree, SWT.NONE);
		Folder rootFolder = getDynamicSpaceAdapter().getRootFolder();
		String rootName = rootFolder.getName().replaceAll(DISALLOWED_SYMBOLS,
				REPLACE_SYMBOL);
		root.setText(0, rootName);

		GanttScope gantt_root = new GanttScope(chart, rootName);
		gantt_root.setVerticalEventAlignment(SWT.CENTER);

		// createChildFolders also sets the root item's data to gantt_root and records it in both
		// maps.
		createChildFolders(chart, root, gantt_root, rootFolder);

		// goes through its all to find connections between objects
		createEventConnections(ganttComposite.getEvents());

		// process all empty dynamic spaces
		if (gantt_root.getActualStartDate() == null) {
			Calendar startDate = Calendar.getInstance();
			startDate.setTime(getDynamicSpaceAdapter().getDynamicSpace()
					.getCreationTime());
			gantt_root.setStartDate(startDate);
		}
	}

	/**
	 * Header height plus the top spacer, computed from chart settings on first use and then
	 * cached.
	 */
	private int getChartHeaderHight() {
		if (chartHeaderHight == 0) {
			ISettings settings = this.chart.getSettings();
			chartHeaderHight = settings.getHeaderDayHeight()
					+ settings.getHeaderMonthHeight()
					+ settings.getEventsTopSpacer();
		}
		return chartHeaderHight;
	}

	/**
	 * Creates the chart inside the sash, and the control parent that hosts the tree beside it,
	 * which both later share row geometry.
	 */
	private GanttComposite buildGanttChart(Composite parent) {
		ganttControlParent = new GanttControlParent(parent, SWT.NONE);
		chart = new GanttChart(parent, SWT.MULTI | SWT.BORDER,
				chartSettings, null, new TimeLinePaintManager(),
				new TimeLineLanguageManager(propertyGetter));
		GanttComposite ganttComposite = chart.getGanttComposite();
		// Fixed spacing between rows so chart rows keep a constant pitch that matches the tree.
		ganttComposite.setEventSpacerOverride(CHART_ROW_SPACER);
		// The chart's own vertical scrollbar is disabled; vertical position is driven from the
		// tree through syncTopItems.
		ganttComposite.setVerticalBarEnabled(false);
		if (condition != null) {
			ganttComposite.setZoomLevel(condition.getZoomLevel());
		}
		ganttControlParent.setGanttChart(chart);
		return ganttComposite;
	}

	/**
	 * Creates the tree with seven columns; each column's data holds the property key used to fill
	 * its cells.
	 */
	private Tree buildTreeSkeleton(Composite parent) {
		Tree tree = new Tree(parent, SWT.H_SCROLL | SWT.BORDER
				| SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		// Target row height is the native item height times 1.25, for example 16 px gives 20 px.
		final int rowHeight = getRowHeight(tree);
		tree.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// On Linux the measured row height is reduced by 4 px, for example 20 becomes 16;
				// syncTopItems adds the row spacer to the item height on that platform.
				if (isLinux) {
					event.height = rowHeight - 4;
				} else {
					event.height = rowHeight;
				}
			}
		});
		// With a 20 px row and the 2 px spacer, Gantt rows are 18 px high so that each row plus
		// its gap takes 20 px.
		final int fixedRowHeightOverride = rowHeight - CHART_ROW_SPACER;
		// Make Gantt's row height = rowHeight minus the row spacer.
		chart.getGanttComposite().setFixedRowHeightOverride(
				fixedRowHeightOverride);

		// Default column widths; saved widths replace them only if at least seven values were
		// stored, so a shorter saved array is ignored.
		int[] cws = new int[] { 100, 100, 100, 120, 80, 80, 50 };
		if (condition != null) {
			int[] columnSizes = condition.getColumnSizes();
			if (columnSizes != null && columnSizes.length >= cws.length) {
				cws = columnSizes;
			}
		}
		createTreeColumn(
				tree,
				propertyGetter
						.getBundleProperty("TimeLineView.tree.column.taskHierarchy.name"),
				"subject", cws[0]);
		createTreeColumn(
				tree,
				propertyGetter
						.getBundleProperty("TimeLineView.tree.column.startDate.name"),
				"startTime", cws[1]);
		createTreeColumn(tree, propertyGetter
				.getBundleProperty("TimeLineView.tree.column.dueDate.name"),
				"dueTime", cws[2]);
		createTreeColumn(tree, propertyGetter
				.getBundleProperty("TimeLineView.tree.column.assignee.name"),
				"assignedTo", cws[3]);
		createTreeColumn(tree, propertyGetter
				.getBundleProperty("TimeLineView.tree.column.priority.name"),
				"priority", cws[4]);
		createTreeColumn(tree, propertyGetter
				.getBundleProperty("TimeLineView.tree.column.status.name"),
				"status", cws[5]);
		createTreeColumn(tree, propertyGetter
				.getBundleProperty("TimeLineView.tree.column.progress.name"),
				"progressStatus", cws[6]);

		return tree;
	}

	/**
	 * Scrolls the chart vertically so that topOverrideEvent sits at the same pixel offset from the
	 * chart top as the tree's top item sits from the tree top.
	 */
	private void syncTopItems(GanttEvent topOverrideEvent) {
		TreeItem ti = tree.getTopItem();
		int itemHeight = tree.getItemHeight();
		// On Linux the spacer is added back to the tree item height so the computed pitch matches
		// the chart rows.
		if (isLinux) {
			itemHeight += CHART_ROW_SPACER;
		}
		if (ti != null) {
			GanttEvent ge = (GanttEvent) ti.getData();
			// Scroll range is the row pitch times the event count plus three spare rows, plus the
			// header; for example 10 events at 20 px with a 40 px header give 300.
			ganttComposite.getVerticalBar().setMaximum(
					(ganttComposite.getEvents().size() + 3) * itemHeight
							+ this.getChartHeaderHight());
			if (topOverrideEvent == null) {
				topOverrideEvent = ganttComposite.getTopEvent();
			}

			// Starts at the header height; each event between the override event and the tree's
			// top event then adds or removes one row.
			ISettings settings = chart.getSettings();
			int desiredOffset = settings.getHeaderDayHeight()
					+ settings.getHeaderMonthHeight();
			// Trace: if the override event is at index 0 and the tree's top event at index 3, the
			// loop adds one row each at indexes 0, 1 and 2 and stops at 3. The result is the
			// header plus three rows. If the top event comes first, rows are subtracted instead,
			// and if both are the same event the offset stays at the header height.
			float offset = 0;
			for (GanttEvent event : (List<GanttEvent>) ganttComposite.getEvents()) {
				if (event.equals(ge)) {
					if (offset != 0) {
						// We've hit the top Tree item and adjusted the
						// offset but haven't hit the topOverrideEvent
						// yet. This means it's above (lower index in
						// ganttComposite.getEvents())
						// This happens when the topOverrideEvent is too far
						// down in
						// the
						// tree for there to be desiredOffset daylightness
						// above it.
						break;
					}
					offset -= itemHeight;
				}
				if (event.equals(topOverrideEvent)) {
					if (offset != 0) {
						// We've hit topOverrideEvent and adjusted the
						// offset but haven't hit the top Tree item yet.
						// This means
						// the
						// top Tree item is above (lower index in
						// ganttComposite.getEvents())
						// This happens when the top Tree item's
						// GanttEvent/Folder
						// is a child of the topOverrideEvent but the
						// child
						// has "tops" collapsed.
						break;
					}
					offset = itemHeight;
				}
				desiredOffset += offset;
			}
			// Pixel distance of the top tree item below the tree's header, which the chart offset
			// must match.
			int treeTopItemVertOffset = getTopItemShift(tree, ti);
			// We want the top GanttEvent (topOverrideEvent) to be at the
			// same
			// offset
			// from the top of the GanttComposite as the corresponding top
			// Tree item
			// (ti)
			// is from the top of Tree (i.e., treeTopItemVertOffset);
			ganttComposite.verticalScroll(desiredOffset
					- treeTopItemVertOffset);
		}

	}

	/**
	 * Distance of the item's top edge from the client area's top, minus the header height; it is
	 * negative or non-zero when a row is partly scrolled out.
	 */
	private int getTopItemShift(final Tree tree, final TreeItem item) {
		final Rectangle clientArea = tree.getClientArea();
		final int itemShift = (item.getBounds().y - clientArea.y)
				- tree.getHeaderHeight();
		return itemShift;
	}

	/** Calculates row's height in passed tree. */
	private int getRowHeight(Tree tree) {
		int rowHeight = 0;
		if (tree != null && !tree.isDisposed()) {
			// Returns 0 for a null or disposed tree; otherwise 1.25 times the item height,
			// truncated.
			rowHeight = new Double(tree.getItemHeight() * 1.25).intValue();
		}
		return rowHeight;
	}

	/** Add all listeners which operates on both Tree & Gantt. */
	private void addTreeListeners(final Tree tree,
			final GanttComposite ganttComposite) {
		// Selecting a tree row selects its event in the chart and tells the main pane which folder
		// is active.
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (tree.getSelectionCount() == 0) {
					return;
				}
				GanttEvent event = (GanttEvent) tree.getSelection()[0]
						.getData();
				ganttComposite.setSelection(event);
				Folder folder = getActiveFolder();
				getMainPane().setFolder(folder);
			}
		});
		// Double-clicking a task row opens its edit form; folder rows carry a Folder, which the
		// code only opens when it is a BObject.
		tree.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (tree.getSelectionCount() == 0) {
					return;
				}
				GanttEvent event = (GanttEvent) tree.getSelection()[0]
						.getData();
				Object data = event.getData();
				if (data != null && data instanceof BObject) {
					openTask((BObject) data);
				}
			}

			// Mouse clicks may expand or collapse rows, so the chart is rebuilt after each click.
			public void mouseUp(MouseEvent e) {
				rebuildGanttChart();
			};
		});

		// Left and right arrow keys collapse or expand tree rows, so the chart is rebuilt after
		// them.
		tree.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ev) {
				if (ev.keyCode == SWT.ARROW_LEFT || ev.keyCode == SWT.ARROW_RIGHT) {
					rebuildGanttChart();
				}
			}
		});

		// On platforms other than Windows, dragging the tree scrollbar rebuilds the chart
		// immediately.
		if (!isWin) {
			tree.getVerticalBar().addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					rebuildGanttChart();
				}
			});
		}
		// Any paint that follows a change of the top item or its pixel shift rebuilds the chart,
		// which keeps both panes aligned while scrolling. The first paint only records the state.
		tree.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				TreeItem ti = tree.getTopItem();
				final int syncOffset = getTopItemShift(tree, ti);
				if (currentTopItem != null) {
					if (!currentTopItem.equals(ti)) {
						rebuildGanttChart();
					} else if (currentTopShift != syncOffset) {
						rebuildGanttChart();
					}
				}

				currentTopItem = ti;
				currentTopShift = syncOffset;
			}
		});
		// Collapse and expand also hide or show the chart children of the affected folder event.
		tree.addListener(SWT.Collapse, expandCollapseListener);
		tree.addListener(SWT.Expand, expandCollapseListener);
	}

	/**
	 * Returns the folder of the selected row; for a task row this is the folder of its parent row.
	 * Returns null when nothing is selected.
	 */
	private Folder getActiveFolder() {
		Folder folder = null;
		TreeItem[] selection = tree.getSelection();
		if (selection != null && selection.length > 0) {
			TreeItem item = selection[0];
			GanttEvent event = (GanttEvent) item.getData();
			if (!event.isScope()) {
				event = (GanttEvent) item.getParentItem().getData();
			}
			folder = (Folder) event.getData();
		}
		return folder;
	}

	/**
	 * Context menu with a single open-task action.
	 */
	private void addTreeMenu() {
		MenuManager mgr = new MenuManager();
		openTaskAction = new OpenTaskAction();
		mgr.add(openTaskAction);
		mgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				updateMenuActions();
			}
		});

		tree.setMenu(mgr.createContextMenu(tree));

	}

	/**
	 * Runs just before the menu shows; the overridden isEnabled computes the state from the
	 * current selection, and setEnabled pushes it to the menu item.
	 */
	private void updateMenuActions() {

		openTaskAction.setEnabled(openTaskAction.isEnabled());

	}

	/** Add all listeners which operates on the chart. */
	private void addChartListeners() {
		// Chart interactions: bars dragged or resized are validated and saved, double-clicks open
		// tasks, selection is mirrored to the tree, and zoom changes update the slider.
		chart.addGanttEventListener(new GanttEventListenerAdapter() {
			public void eventsMoveFinished(List changedEvents, MouseEvent e) {

				// Validation may reset the failing event's dates; on failure the error is shown
				// and the chart rebuilt so the bars show the model's dates.
				ValidationResult result = validateUpdateTasks(changedEvents);
				if (result.isOk()) {
					updateTasks(changedEvents);
				} else {
					MessageDialog
							.openError(
									getShell(),
									propertyGetter
											.getBundleProperty("TimeLineView.task.update.error.dialog.title"),
									result.getMessage());
					rebuildGanttChart();
				}

			};

			@Override
			public void eventsResizeFinished(List changedEvents, MouseEvent e) {
				ValidationResult result = validateUpdateTasks(changedEvents);

				if (result.isOk()) {
					updateTasks(changedEvents);
				} else {
					MessageDialog
							.openError(
									getShell(),
									propertyGetter
											.getBundleProperty("TimeLineView.task.update.error.dialog.title"),
									result.getMessage());
					rebuildGanttChart();
				}

			}

			// Only task events open a form; folder scopes are ignored.
			public void eventDoubleClicked(GanttEvent event, MouseEvent e) {
				if (!event.isScope()) {
					BObject object = (BObject) event.getData();
					openTask(object);
				}
			};

			// avoid selecting more than two events
			public void eventSelected(GanttEvent event,
					java.util.List selectedEvents, MouseEvent mouseEvent) {
				// When a third event is selected, only the first two are kept, which matches the
				// connect action that links two tasks. Otherwise the event's tree row is selected.
				if (selectedEvents.size() > 2) {
					List selected = new ArrayList();
					selected.add(selectedEvents.get(0));
					selected.add(selectedEvents.get(1));
					ganttComposite.setSelection(selected);
				} else {
					TreeItem treeItem = eventsToItems.get(event);
					if (treeItem != null) {
						tree.setSelection(treeItem);
					}
				}
			};

			@Override
			public void zoomedIn(int newLevel) {
				// Chart zoom levels map back to the slider through 13 minus the level, the same
				// mirror used elsewhere.
				updateZoomControl(13 - newLevel);
			}

			@Override
			public void zoomedOut(int newLevel) {
				updateZoomControl(13 - newLevel);
			}

			public void zoomReset() {
				updateZoomControl(13
						- chart.getSettings().getInitialZoomLevel());
			};
		});
	}

	/**
	 * Moves the zoom slider without changing the chart, which has already zoomed.
	 */
	private void updateZoomControl(int level) {
		zoomer.setLevel(level);
	}

	/**
	 * The property key is stored as column data; getTreeItemText reads it to fill that column.
	 */
	private void createTreeColumn(Tree tree, String text, String obj_property,
			int width) {
		TreeColumn column = new TreeColumn(tree, SWT.NONE);
		column.setText(text);
		column.setData(obj_property);
		column.setWidth(width);
	}

	/**
	 * Writes the new dates of each moved or resized event to its task; non-GanttEvent entries are
	 * skipped.
	 */
	private void updateTasks(List changedEvents) {
		for (Object object : changedEvents) {
			if (object instanceof GanttEvent) {
				GanttEvent event = (GanttEvent) object;
				IObject task = (IObject) event.getData();
				Date startDate = getNewStartDate(task, event);
				Date dueDate = getNewDueDate(task, event, startDate);
				TaskUtils.updateTask(task, startDate, dueDate);
			}
		}
	}

	/**
	 * Checks every changed event; it stops at the first failure and resets only that event's bar
	 * to the task's stored dates.
	 */
	private ValidationResult validateUpdateTasks(List changedEvents) {
		ValidationResult result = new ValidationResult();
		for (Object object : changedEvents) {
			if (!(object instanceof GanttEvent)) {
				continue;
			}
			GanttEvent event = (GanttEvent) object;
			IObject task = (IObject) event.getData();
			Date startDate = getNewStartDate(task, event);
			Date dueDate = getNewDueDate(task, event, startDate);

			// The previous result is passed in, so this check builds on the outcome of the earlier
			// events.
			result = TaskUtils.validateShiftDependantTasks(result, task, dueDate);

			if (!result.isOk()) {
				revertEventChanges(task, event);
				break;
			}

			// A second check on the new start and due dates themselves, run only if the dependency
			// check passed.
			result = TaskUtils.validateUpdateTaskRanges(task, startDate, dueDate);

			if (!result.isOk()) {
				revertEventChanges(task, event);
				break;
			}
		}

		return result;
	}

	/**
	 * Timed tasks take the bar's end as is; all-day tasks get a due date rounded by TaskUtils from
	 * the new start and the bar's end.
	 */
	private Date getNewDueDate(IObject task, GanttEvent event, Date startDate) {
		Date dueDate;

		if (!TaskUtils.isAllDayTask(task)) {
			dueDate = event.getActualEndDate().getTime();
		} else {

			Calendar endCalendar1 = event.getActualEndDate();
			Calendar endCalendar2 = Calendar.getInstance();
			endCalendar2.setTime(startDate);

			dueDate = TaskUtils.getRoundDueDate(endCalendar2, endCalendar1);
		}
		return dueDate;
	}

	/**
	 * Timed tasks take the bar's start as is; all-day tasks get a start rounded by TaskUtils from
	 * the bar's start and end.
	 */
	private Date getNewStartDate(IObject task, GanttEvent event) {
		Date startDate;
		if (!TaskUtils.isAllDayTask(task)) {
			startDate = event.getActualStartDate().getTime();
		} else {
			Calendar startCalendar1 = event.getActualStartDate();
			Calendar startCalendar2 = Calendar.getInstance();
			startCalendar2.setTime(TaskUtils.getStartDate(task));
			startDate = TaskUtils.getRoundStartDate(startCalendar1,
					event.getActualEndDate());
		}
		return startDate;
	}

	/**
	 * Puts the bar back on the task's stored start and due dates, setting both the plain and the
	 * revised values.
	 */
	private void revertEventChanges(IObject task, GanttEvent event) {
		Calendar startDate1 = Calendar.getInstance();
		startDate1.setTime(TaskUtils.getStartDate(task));
		Calendar dueDate = Calendar.getInstance();
		dueDate.setTime(TaskUtils.getDueDate(task, startDate1.getTime()));
		event.setStartDate(startDate1);
		event.setRevisedStart(startDate1);
		event.setEndDate(dueDate);
		event.setRevisedEnd(dueDate);
	}

	/**
	 * Builds the bar for one task: dates and progress come from TaskUtils, colour from
	 * TaskUIUtils, and the event is recorded in tasksToEvents. The caller records it in
	 * eventsToItems.
	 */
	private GanttEvent createEvent(BObject object, GanttChart chart) {
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(TaskUtils.getStartDate(object));
		Calendar endDate = Calendar.getInstance();
		// The due date is computed relative to the task's own start.
		endDate.setTime(TaskUtils.getDueDate(object, startDate.getTime()));

		Integer progress = TaskUtils.getTaskProgress(object);
		String text = getEventText(object);
		GanttEvent event = new GanttEvent(chart, text, startDate, endDate,
				progress.intValue());

		Color color = TaskUIUtils.getTaskColor(object, chart.getSettings()
				.getDefaultGradientEventColor(), progress.intValue(), endDate);

		event.setVerticalEventAlignment(SWT.CENTER);
		event.setData(object); // This is the object the event refers to

		event.setShowBoldText(false);
		event.setGradientStatusColor(color);

		// Objects the controller does not allow to be edited get a bar that cannot be moved or
		// resized.
		if (!ObjectControllerFactory.getInstance()
				.getObjectController(object).isEditingAllowed(object).isOk()) {
			event.setMoveable(false);
			event.setResizable(false);
		}

		applyEventTextFormat(event);

		tasksToEvents.put(object, event);
		return event;
	}

	/**
	 * Event text is the subject followed by the assignee in parentheses, for example "Fix #3"
	 * assigned to "QA" gives "Fix _3 (QA)".
	 */
	private String getEventText(BObject object) {
		String text = "";
		StringBuilder builder = new StringBuilder();
		builder.append((String) object.getProperty("subject"));

		String assignedTo = decorator.getPropertyValue("assignedTo", object);

		builder.append(" (").append(assignedTo).append(")");

		text = builder.toString().replaceAll(DISALLOWED_SYMBOLS,
				REPLACE_SYMBOL);

		return text;
	}

	/** Returns the font to be used for scopes ("Tops" in Gantt terminology). */
	private Font getBoldFont() {
		// Created lazily from the chart font's first FontData, bold and 2 points larger, for
		// example 9 pt becomes 11 pt bold. It is owned by this view and disposed with it.
		if (boldFont == null && chart.getFont().getFontData() != null
				&& chart.getFont().getFontData().length > 0) {
			FontData baseFontData = chart.getFont().getFontData()[0];
			baseFontData.setStyle(baseFontData.getStyle() | SWT.BOLD);
			baseFontData.setHeight(baseFontData.getHeight() + 2);
			boldFont = new Font(getDisplay(), baseFontData);
		}
		return boldFont;
	}

	/**
	 * Shows a wait cursor while the edit form opens, then restores the previous cursor and frees
	 * the wait cursor.
	 */
	private void openTask(final BObject task) {
		final Shell shell = getShell();
		final Cursor oldCursor = shell.getCursor();
		final Cursor waitCursor = new Cursor(Display.getCurrent(),
				SWT.CURSOR_WAIT);
		shell.setCursor(waitCursor);

		ObjectFormUtils.openEditObjectForm(getDynamicSpaceAdapter(), task);

		shell.setCursor(oldCursor);
		waitCursor.dispose();
	}

	/**
	 * Clears the chart and re-adds events in tree order for visible branches only, then redraws
	 * connections and realigns the scroll with the root event as reference.
	 */
	private void rebuildGanttChart() {
		// Skips all work once any of the widgets is disposed, since paint and scroll listeners can
		// still fire then.
		if (chart != null && !chart.isDisposed() && tree != null
				&& !tree.isDisposed() && root != null && !root.isDisposed()) {
			ganttComposite.clearChart();
			restoreAllEvents(root);
			createEventConnections(ganttComposite.getEvents());
			syncTopItems((GanttEvent) root.getData());

			// Records the new top item so the paint listener does not rebuild again for the same
			// position.
			currentTopItem = tree.getTopItem();
		}
	}

	/**
	 * Adds the item's event to the chart in depth-first tree order, and descends only into
	 * expanded items, so tasks in collapsed folders get no rows.
	 */
	private GanttEvent restoreAllEvents(TreeItem item) {
		Object data = item.getData();
		GanttEvent evt = null;
		if (data != null) {
			evt = (GanttEvent) data;
			if (isTaskNameUpdateRequired()) {
				applyEventTextFormat(evt);
			}
			ganttComposite.addEvent(evt);
		}

		if (item.getExpanded()) {
			for (TreeItem child_item : item.getItems()) {
				restoreAllEvents(child_item);
			}
		}

		return evt;
	}

	/**
	 * Pulls the task objects out of a list of chart events, skipping anything that is not a
	 * GanttEvent.
	 */
	private List<IObject> getTasksFromEvents(List events) {
		List tasks = new ArrayList();

		for (Object object : events) {
			if (object instanceof GanttEvent) {
				GanttEvent event = (GanttEvent) object;
				tasks.add((IObject) event.getData());
			}
		}

		return tasks;
	}

	/**
	 * Draws dependency arrows into every event backed by a BObject.
	 */
	private void createEventConnections(List events) {
		for (Object object : events) {
			if (object instanceof GanttEvent) {
				GanttEvent successor = (GanttEvent) object;
				Object data = successor.getData();
				if (data instanceof BObject) {
					BObject successorObject = (BObject) data;
					processTaskConnections(events, successor, successorObject);
				}
			}
		}
	}

	/**
	 * Looks up each predecessor of the task through the "TaskDependency" relation; predecessors
	 * with no event in this view are skipped.
	 */
	private void processTaskConnections(List events, GanttEvent successor,
			BObject successorObject) {
		for (Object object : successorObject.getObjectsByRelation(
				"TaskDependency", "predecessor")) {
			if (object instanceof BObject) {
				BObject predecessorObject = (BObject) object;
				GanttEvent predecessor = tasksToEvents.get(predecessorObject);
				if (predecessor != null) {
					// An arrow is drawn only when both bars are visible, but the move limit below
					// is applied even when one is hidden.
					if (!predecessor.isHidden() && !successor.isHidden()) {
						chart.addConnection(predecessor, successor);
					}
					// The successor may not be dragged before its latest predecessor end: with
					// predecessors ending on the 3rd and the 5th, the limit ends up on the 5th.
					Calendar noMoveBeforeDate = successor.getNoMoveBeforeDate();
					Calendar endDate = predecessor.getEndDate();
					if (noMoveBeforeDate == null
							|| noMoveBeforeDate.before(endDate)) {
						successor.setNoMoveBeforeDate(endDate);
					}
				}
			}
		}
	}

	/**
	 * Recursively builds the subtree for one folder: subfolders that contain tasks, then the
	 * folder's own tasks, then the folder event's dates and map entries.
	 */
	@SuppressWarnings("unchecked")
	private void createChildFolders(GanttChart chart, TreeItem item,
			GanttEvent event, Folder folder) {

		Collection<Folder> childFolders = folder.getVisibleChildren();

		Object childFolder_arr[] = new Object[childFolders.size()];
		childFolder_arr = childFolders.toArray(childFolder_arr);

		// Subfolders are shown in FolderComparator order; folders without any task beneath them
		// are left out.
		Arrays.sort(childFolder_arr, new FolderComparator());

		for (Object obj : childFolder_arr) {
			if (obj instanceof Folder && containsTasks((Folder) obj)) {
				TreeItem child_folder_item = new TreeItem(item, SWT.NONE);
				String text = getScopeEventText((Folder) obj);
				child_folder_item.setText(0, text);

				GanttEvent child_event = new GanttEvent(chart, (Folder) obj,
						text);
				child_event.setVerticalEventAlignment(SWT.CENTER);
				// Temporary dates so the scope is never undated; the recursive call below replaces
				// them with the span of its children.
				Calendar cal = Calendar.getInstance();
				cal
						.setTime(getDynamicSpaceAdapter().getDynamicSpace()
								.getCreationTime());
				child_event.setStartDate(cal); // initial dates, never left null
				child_event.setEndDate(cal);

				event.addScopeEvent(child_event); // The caller passes in the
													// "parent" event.

				createChildFolders(chart, child_folder_item, child_event, (Folder) obj);
			}
		}
		// Task rows come after the subfolder rows within each folder.
		createNodeEvents(folder.getObjects(), item, event, chart);

		// Set the start and end dates for the parent folder.
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		// The folder spans from its earliest child's start to its latest child's end; with no
		// children, both ends stay at the current time.
		GanttEvent startEvent = event.getEarliestScopeEvent();
		if (startEvent != null) {
			startDate = startEvent.getStartDate();
		}
		GanttEvent endEvent = event.getLatestScopeEvent();
		if (endEvent != null) {
			endDate = endEvent.getEndDate();
		}
		event.setData(folder);
		event.setStartDate(startDate);
		event.setEndDate(endDate);
		applyEventTextFormat(event);
		// The folder event is registered only after its children, so the root is the last entry
		// added.
		eventsToItems.put(event, item);
		tasksToEvents.put(folder, event);
		item.setFont(getBoldFont());
		item.setData(event);
	}

	private String getScopeEventText(Folder fld) {
		String ret = "";
		ret = fld.getName().replaceAll(DISALLOWED_SYMBOLS, REPLACE_SYMBOL);
		return ret;
	}

	/**
	 * "#name#" shows the event's name on its bar and an empty format shows no text; the name is
	 * then set again after the format change.
	 */
	private void applyEventTextFormat(GanttEvent event) {
		if (isTaskNameShown()) {
			event.setTextDisplayFormat("#name#");
		} else {
			event.setTextDisplayFormat("");
		}
		event.setName(event.getName());
	}

	/** Checks whether the folder or any of its visible subfolders holds a task. */
	private boolean containsTasks(Folder folder) {
		// Looks at the folder's direct objects first and recurses into visible subfolders only if
		// none of them is a task.
		boolean ret = false;

		for (Object iobj : folder.getObjects()) {
			if (iobj instanceof IObject
					&& ((IObject) iobj)
							.getClassDescriptor()
							.getFullName()
							.equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR)) {
				ret = true;
				break;
			}
		}

		if (!ret) {
			for (Object f : folder.getVisibleChildren()) {
				if (f instanceof Folder && containsTasks((Folder) f)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Keeps only objects of the task class, sorts them, and adds one chart event and one tree row
	 * per task under the given folder.
	 */
	@SuppressWarnings("unchecked")
	private List<IObject> createNodeEvents(Collection objects, TreeItem item,
			GanttEvent event, GanttChart chart) {
		List<IObject> taskList = new ArrayList<IObject>();
		for (Object object : objects) {
			if (object instanceof IObject
					&& (((IObject) object).getClassDescriptor().getFullName()
							.equals(TaskObjectsProvider.TASK_CLASS_DESCRIPTOR))) {
				taskList.add((IObject) object);
			}

		}
		// Sorting here fixes the order of rows in both the tree and the chart.
		Collections.sort(taskList, taskComparator);

		for (IObject object : taskList) {
			if (object instanceof BObject) {
				BObject task = (BObject) object;
				GanttEvent nodeEvent = createEvent(task, chart);
				TreeItem nodeItem = new TreeItem(item, SWT.NONE);
				// Cell texts are filled column by column using the property keys stored on the
				// tree's columns.
				nodeItem.setText(getTreeItemText(task, item.getParent()
						.getColumns()));
				nodeItem.setData(nodeEvent);
				eventsToItems.put(nodeEvent, nodeItem);
				event.addScopeEvent(nodeEvent);
			}
		}

		return taskList;
	}

	/**
	 * Returns one string per column, taken from the decorator for that column's property.
	 */
	private String[] getTreeItemText(BObject obj, TreeColumn[] columns) {
		int len = columns.length;
		String[] res = new String[len];

		for (int i = 0; i < len; i++) {
			String property = columns[i].getData().toString();
			String value = decorator.getPropertyValue(property, obj);
			// Progress gets a percent sign unless empty, so "40" becomes "40%".
			if (property.equals("progressStatus") && !value.equals("")) {
				value += "%";
			}
			res[i] = value;
		}

		return res;
	}

	public boolean isTaskNameShown() {
		return isTaskNameShown;
	}

	private void setTaskNameShown(boolean isTaskNameShown) {
		this.isTaskNameShown = isTaskNameShown;
	}

	public boolean isAssigneeNameShown() {
		return isAssigneeNameShown;
	}

	private void setAssigneeNameShown(boolean isAssigneeNameShown) {
		this.isAssigneeNameShown = isAssigneeNameShown;
	}

	/**
	 * Read by restoreAllEvents; only the task-name checkbox handler sets it, around a single
	 * rebuild.
	 */
	public boolean isTaskNameUpdateRequired() {
		return isTaskNameUpdateRequired;
	}

	public void setTaskNameUpdateRequired(boolean isTaskNameUpdateRequired) {
		this.isTaskNameUpdateRequired = isTaskNameUpdateRequired;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Frees the bold font if the dispose listener has not already done so.
		if (boldFont != null && !boldFont.isDisposed()) {
			boldFont.dispose();
			boldFont = null;
		}
	}

	/**
	 * Mirrors tree expand and collapse on the folder's chart event by showing or hiding its
	 * children.
	 */
	Listener expandCollapseListener = new Listener() {
		public void handleEvent(final Event e) {
			final TreeItem tItem = (TreeItem) e.item;
			final GanttEvent gEvent = (GanttEvent) tItem.getData();
			if (e.type == SWT.Collapse) {
				gEvent.hideAllChildren();
			} else {
				gEvent.showAllChildren();
			}
		}
	};

	/**
	 * Uses the parent comparator built with the "startTime" key; when that returns 0 for two
	 * non-null objects, their toString texts are compared with the locale collator.
	 */
	private class TaskComparator extends ObjectComparator {

		public TaskComparator() {
			super("startTime");
		}

		@Override
		public int compare(Object left, Object right) {
			int result = super.compare(left, right);

			if (result == 0 && left != null && right != null) {
				result = collator.compare(left.toString(), right.toString());
			}

			return result;
		}
	}

	/**
	 * Context-menu action that opens the selected task; its text comes from the resource bundle
	 * each time it is asked for.
	 */
	private class OpenTaskAction extends Action {

		@Override
		public String getText() {
			return propertyGetter
					.getBundleProperty("TimeLineView.menu.item.openTask.label");
		}

		/**
		 * Assumes the selected row holds a task; isEnabled keeps the action disabled for folder
		 * rows.
		 */
		@Override
		public void run() {
			TreeItem[] selections = tree.getSelection();
			if (selections.length > 0) {
				openTask((BObject) ((GanttEvent) selections[0].getData())
						.getData());
			}
		}

		/**
		 * Enabled only when the first selected row is a task, not a folder scope.
		 */
		@Override
		public boolean isEnabled() {

			TreeItem[] selections = tree.getSelection();
			boolean enabled = false;
			if (selections.length > 0) {
				GanttEvent event = (GanttEvent) selections[0].getData();

				enabled = !event.isScope();
			}

			return enabled;
		}
	}
}
