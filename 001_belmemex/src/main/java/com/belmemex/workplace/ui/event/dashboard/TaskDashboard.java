package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.database.Personal;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.ObjectFormUtils;
import com.belmemex.workplace.ui.event.IBObjectProvider;
import com.belmemex.workplace.ui.event.IEventInfoProvider;
import com.belmemex.workplace.ui.event.ITaskInfoProvider;
import com.belmemex.workplace.ui.event.TaskObjectsTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * TaskDashboard implements a dashboard that shows user's the upcoming tasks
 * that they need to work on. It uses the
 * {@link TaskObjectsTracker#getUserTODOList(List)} to get the user's to do
 * items.
 */
public class TaskDashboard extends Dashboard implements
		IUserTODOListListener {
	/**
	 * The same bundle base name is used by TaskDashboardColumnData and
	 * TaskStartDateFilterCriteria, so all dashboard texts come from one properties file.
	 */
	private static final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			"com.belmemex.workplace.ui.event.dashboard.PersonalDashboard");

	/**
	 * Horizontal indentation size for the fitler elements
	 */
	private static final int HORIZONTAL_INDENT = 25;

	/**
	 * Task table's width hint
	 */
	private static final int TABLE_WIDTH_HINT = 825;

	/**
	 * Stays null until buildContent runs; the filter listeners, update and isListening all check
	 * it first.
	 */
	private TableViewer taskViewer;
	/**
	 * Last client width the columns were sized for. Starting at 0 means the first resize with a
	 * real width always sets the column widths.
	 */
	private int latestTableWidth = 0;
	/**
	 * Read by the content provider on every refresh. Replacing it has no visible effect until the
	 * viewer is refreshed.
	 */
	private List<ITaskInfoProvider> events;
	/**
	 * How many days the user wants to see?
	 */
	private int currentDayRange = 2;

	/**
	 * How the user wants the tasks to get filtered? "Assigned to me" or "All"
	 */
	private TaskAssignmentFilterCriteria currentAssignCriteria = TaskAssignmentFilterCriteria.ASSIGNED_TO_ME;

	/**
	 * Constructor that clients use to create TaskDashboard instances. It will
	 * automatically get the user's to do item list.
	 */
	public TaskDashboard() {
		// Loads the to-do list only for the signed-in account, via getUserAccountIdList.
		super(propertyGetter.getBundleProperty("dashboard.task.title"),
				ImageFactory.getImage("task.gif"));

		// get the to do list of the user
		events = TaskObjectsTracker.getUserTODOList(getUserAccountIdList());
	}

	/**
	 * Constructor that can be used instead of the
	 * {@link #TaskDashboard(List, String, Image)}. If clients have a live item
	 * list that they would like to show using the dashboard user interface then
	 * they can use this constructor using the standard
	 * {@link Dashboard#getTitle()} and {@link Dashboard#getImage()} methods.
	 * 
	 * @param items
	 */
	public TaskDashboard(List<ITaskInfoProvider> items) {
		super(propertyGetter.getBundleProperty("dashboard.task.title"),
				ImageFactory.getImage("task.gif"));
		// The list is kept by reference, so later changes to it appear on the next refresh.
		this.events = items;
	}

	/**
	 * Constructor that clients use to create TaskDashboard instances which have
	 * a title and an image.
	 * 
	 * @param items
	 * @param title
	 * @param image
	 */
	public TaskDashboard(List<ITaskInfoProvider> items, String title, Image image) {
		super(title, image);
		this.events = items;
	}

	@Override
	public String getDashboardDescription() {
		return propertyGetter
				.getBundleProperty("dashboard.task.label.description.text");
	}

	/**
	 * Updates the dashboard tasks with the provided list.
	 * 
	 * @param items
	 */
	public void update(List<ITaskInfoProvider> items) {
		// The list is swapped on the calling thread and the refresh is posted to the UI thread,
		// where getElements reads the new list.
		this.events = items;

		// refresh the table viewer on the UI thread
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Skips the refresh if the content was never built or the table is already
				// disposed.
				if (taskViewer != null && taskViewer.getTable() != null
						&& !taskViewer.getTable().isDisposed()) {
					taskViewer.refresh();
				}
			}
		});
	}

	/**
	 * Always holds exactly one entry, the current account's id.
	 */
	public List<String> getUserAccountIdList() {
		List<String> ids = new ArrayList<String>();
		ids.add(Personal.getAccount().getAccountId());
		return ids;
	}

	/**
	 * If the task dashboard list is updated with live data then this method
	 * reports whether the dashboard is still updating the panel it represents
	 * with live data or not.
	 * 
	 * @return true if the dashboard still updates the form (user interface)
	 *         this object represents, false otherwise
	 */
	public boolean isListening() {
		// True only between buildContent and disposal of the table.
		if (taskViewer != null && taskViewer.getTable() != null
				&& !taskViewer.getTable().isDisposed()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the current day range value
	 * 
	 * @return how many days the user wants to see their tasks
	 */
	protected int getCurrentDayRange() {
		return currentDayRange;
	}

	/**
	 * Changes day range value
	 * 
	 * @param currentDayRange
	 *            how many days the user wants to see their tasks
	 */
	protected void setCurrentDayRange(int currentDayRange) {
		this.currentDayRange = currentDayRange;
	}

	/**
	 * They type of assignment filtering that has been applied to tasks
	 * 
	 * @return {@link TaskAssignmentFilterCriteria}
	 */
	protected TaskAssignmentFilterCriteria getCurrentAssignCriteria() {
		return currentAssignCriteria;
	}

	/**
	 * Method that can be used to set the task assignment filter criteria that
	 * is being used
	 * 
	 * @param currentAssignCriteria
	 */
	protected void setCurrentAssignCriteria(
			TaskAssignmentFilterCriteria currentAssignCriteria) {
		this.currentAssignCriteria = currentAssignCriteria;
	}

	@Override
	public Composite buildContent(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
				.create());
		// Display.getCurrent() is non-null only on the UI thread, so buildContent must run there.
		// INHERIT_FORCE gives every child the white background.
		content.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		content.setBackgroundMode(SWT.INHERIT_FORCE);
		content.setLayout(new GridLayout(1, true));

		// build the filters, then add table into the composite
		buildTaskFilter(content);
		// Filters are built first so they sit above the table in the one-column grid.
		// buildTaskTable sets taskViewer, which the filter listeners need before they change
		// anything.
		buildTaskTable(content);

		return content;
	}

	/**
	 * Builds the tasks filter group
	 * 
	 * @param parent
	 *            {@link Composite} that filter user interface elements will be
	 *            added to
	 */
	private void buildTaskFilter(Composite parent) {
		// filter GUIs
		Composite filterComposite = new Composite(parent, SWT.NONE);
		filterComposite.setLayoutData(GridDataFactory.fillDefaults().create());
		// Five columns keep the filter label, prefix, day text, suffix and checkbox on one row.
		filterComposite.setLayout(new GridLayout(5, false));

		Label filterLabel = new Label(filterComposite, SWT.NONE);
		filterLabel.setText(propertyGetter
				.getBundleProperty("dashboard.task.filter.label.text"));

		// label: Tasks due in the next
		Label nextLabel = new Label(filterComposite, SWT.NONE);
		nextLabel
				.setText(propertyGetter
						.getBundleProperty("dashboard.task.filter.date.label.prefix.text"));
		nextLabel.setLayoutData(GridDataFactory.swtDefaults()
				.indent(HORIZONTAL_INDENT, 0).create());

		// next value text box
		final Text dueDateFilterText = new Text(filterComposite, SWT.BORDER);

		// don't let the user enter more than 2 characters
		dueDateFilterText.setTextLimit(2);
		// set the default text
		int selectedDay = getCurrentDayRange();
		// A negative range is shown as an empty field, the same state the modify listener maps to
		// -1.
		if (selectedDay >= 0) {
			dueDateFilterText.setText(String.valueOf(selectedDay));
		} else {
			dueDateFilterText.setText("");
		}

		// make the text box twice as wide as its default size
		Point textSize = dueDateFilterText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The text is set before the modify listener is added, so the initial value does not
		// trigger a filter rebuild.
		dueDateFilterText.setLayoutData(GridDataFactory.swtDefaults()
				.hint(textSize.x * 2, SWT.DEFAULT).create());

		// allow user to enter integers
		dueDateFilterText.addVerifyListener(new VerifyListener() {
			/**
			 * Checks whether the text when added into the dueDateFilterText
			 * makes the input invalid or not
			 */
			@Override
			public void verifyText(VerifyEvent e) {
				// e.text holds only the inserted text, not the whole resulting value. An empty
				// string is a deletion and is always allowed.
				String textEntered = e.text;

				// accept the change by default
				e.doit = true;

				// allow numbers to be entered
				if (textEntered != null) {
					if (textEntered.equals("")) {
						return;
					}
					try {
						// Only inserted text that parses as an int is accepted. With the
						// 2-character limit the field holds values up to 99.
						Integer.parseInt(textEntered);
					} catch (NumberFormatException exp) {
						// ignore the character by not submitting to the text
						// box
						e.doit = false;
					}
				}
			}
		});

		dueDateFilterText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				String typedText = dueDateFilterText.getText();

				// Edits made before the table exists change nothing, not even the stored range.
				if (typedText != null && taskViewer != null) {
					int selectedDay = 0;

					// allow blank entries
					if (typedText.equals("")) {
						// -1 is the "no date limit" value; TaskDueDateFilter passes every element
						// when its offset is negative.
						selectedDay = -1;

						setCurrentDayRange(selectedDay);

						TaskDueDateFilter dateFilter = new TaskDueDateFilter(
								selectedDay);
						// setFilters replaces all filters, so the current assignment filter must
						// be rebuilt along with the date filter.
						taskViewer
								.setFilters(new ViewerFilter[] {
										new TaskAssignmentFilter(
												getCurrentAssignCriteria()),
										dateFilter });
					} else {
						// get the day range value
						try {
							selectedDay = Integer.parseInt(typedText);

							setCurrentDayRange(selectedDay);

							TaskDueDateFilter dateFilter = new TaskDueDateFilter(
									selectedDay);

							taskViewer
									.setFilters(new ViewerFilter[] {
											new TaskAssignmentFilter(
													getCurrentAssignCriteria()),
											dateFilter });
						} catch (NumberFormatException e) {
							// not a number, keep the current filters
							e.printStackTrace();
						}
					}
				}

			}
		});

		// label: day(s) from now.
		Label suffixLabel = new Label(filterComposite, SWT.NONE);
		suffixLabel
				.setText(propertyGetter
						.getBundleProperty("dashboard.task.filter.date.label.postfix.text"));

		final Button includeCreatedByMeButton = new Button(filterComposite,
				SWT.CHECK);
		// Unchecked matches the ASSIGNED_TO_ME default of currentAssignCriteria and of the initial
		// filters.
		includeCreatedByMeButton.setSelection(false);
		includeCreatedByMeButton
				.setText(propertyGetter
						.getBundleProperty("dashboard.task.filter.creator.label.text"));
		includeCreatedByMeButton.setLayoutData(GridDataFactory.swtDefaults()
				.indent(HORIZONTAL_INDENT, 0).create());
		includeCreatedByMeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (taskViewer != null) {
					// re-set the filters with the new filters
					if (includeCreatedByMeButton.getSelection()) {
						// selected, filter all

						setCurrentAssignCriteria(TaskAssignmentFilterCriteria.ALL);

						// The date filter is recreated too, so its range date is recalculated from
						// the current time.
						taskViewer
								.setFilters(new ViewerFilter[] {
										new TaskAssignmentFilter(
												TaskAssignmentFilterCriteria.ALL),
										new TaskDueDateFilter(
												getCurrentDayRange()) });
					} else {
						// not selected, filter only what
						// has
						// been assigned to the current user

						setCurrentAssignCriteria(TaskAssignmentFilterCriteria.ASSIGNED_TO_ME);

						taskViewer
								.setFilters(new ViewerFilter[] {
										new TaskAssignmentFilter(
												TaskAssignmentFilterCriteria.ASSIGNED_TO_ME),
										new TaskDueDateFilter(
												getCurrentDayRange()) });
					}
				}
			}
		});

		dueDateFilterText.setFocus();
	}

	/**
	 * Builds the table that will show user's the tasks
	 * 
	 * @param parent
	 *            {@link Composite} that this table will be added to
	 */
	private void buildTaskTable(Composite parent) {
		// create the table viewer where the tasks will be shown
		taskViewer = new TableViewer(parent, SWT.MULTI | SWT.READ_ONLY
				| SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		// Columns are created in enum declaration order. Each column stores its enum value, which
		// the resize listener and the label provider read back.
		final Table table = taskViewer.getTable();
		table.setHeaderVisible(true);

		// build the column headers and their data
		TableLayout tLayout = new TableLayout();
		TableColumn tColumn = null;
		for (TaskDashboardColumnData data : TaskDashboardColumnData.values()) {
			int dataWeight = data.getWeight();

			tLayout.addColumnData(new ColumnWeightData(dataWeight));
			tColumn = new TableColumn(table, SWT.NONE);
			tColumn.setText(data.getName());
			// This stored value, not the column index, tells the label provider which property to
			// show.
			tColumn.setData(data);// store the column data
			tColumn.setAlignment(data.getAlignment());
		}
		table.setLayout(tLayout);

		// The 825 hint is capped at the display's client width so the table does not request more
		// than the screen can show.
		int tableWidth = TABLE_WIDTH_HINT;

		// make sure the width hint is not greater than the client area's width
		// of the Display
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}

		Rectangle clientArea = display.getClientArea();
		if (tableWidth > clientArea.width) {
			tableWidth = clientArea.width;
		}

		// set the layout data of the table to grab horizontal and vertical space
		// only set the width and height as a hint, so that it can grow or
		// shrink as it needed.
		table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
				.hint(tableWidth, 200).create());

		// after the initial set up of the table configuration add a control
		// listener to re-set columns' width
		table.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				// Each column gets weight percent of the client width. For example, at 800 px the
				// widths are 104, 288, 248, 88 and 72. Integer division can leave the total a few
				// pixels short.
				int tableWidth = table.getClientArea().width;

				// do not call this method unless the table width has changed
				if (tableWidth != latestTableWidth) {
					latestTableWidth = tableWidth;
					TableColumn[] tableColumns = table.getColumns();
					Object tableColumnData = null;
					for (int i = 0; i < tableColumns.length; i++) {
						tableColumnData = tableColumns[i].getData();

						if (tableColumnData != null
								&& tableColumnData instanceof TaskDashboardColumnData) {
							int colWidth = (tableWidth * ((TaskDashboardColumnData) tableColumnData)
									.getWeight()) / 100;
							tableColumns[i].setWidth(colWidth);
						}
					}
				}
			}
		});

		// set the content provider
		taskViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// A null list shows an empty table instead of failing.
				if (events != null) {
					return events.toArray();
				}

				return new Object[0];
			}
		});

		// label provider implementation will use the events column data to know
		// which column corresponds to which property
		taskViewer.setLabelProvider(new TaskDashboardEventLabelProvider(table));

		// sort the input according to due date
		taskViewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Nulls and elements that are not IEventInfoProvider compare equal, so their order
				// is left unchanged.
				int result = 0;
				if (e1 != null && e2 != null) {
					if ((e1 instanceof IEventInfoProvider)
							&& (e2 instanceof IEventInfoProvider)) {
						IEventInfoProvider event1 = (IEventInfoProvider) e1;
						IEventInfoProvider event2 = (IEventInfoProvider) e2;
						// Comparing Calendars compares their millisecond times, so the earliest
						// due date comes first.
						Calendar c1 = Calendar.getInstance();
						c1.setTime(event1.getEventDueDate());
						Calendar c2 = Calendar.getInstance();
						c2.setTime(event2.getEventDueDate());

						// calendar compareTo already sorts in ascending order
						result = c1.compareTo(c2);
					}
				}

				return result;
			}
		});

		// add double click listener
		taskViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// With several rows selected, only the first one is opened, and only if it is an
				// IBObjectProvider.
				IStructuredSelection iss = (IStructuredSelection) event
						.getSelection();
				if (iss != null && !iss.isEmpty()) {
					Object selectedEvent = iss.getFirstElement();
					if (selectedEvent instanceof IBObjectProvider) {
						ObjectFormUtils
								.openEditObjectForm(((IBObjectProvider) selectedEvent)
										.getBObject());
					}
				}
			}
		});

		// filter the tasks by current assignment and date filters
		taskViewer.setFilters(new ViewerFilter[] {
				new TaskAssignmentFilter(TaskAssignmentFilterCriteria.ASSIGNED_TO_ME),
				new TaskDueDateFilter(getCurrentDayRange()) });

		// set a placeholder input; the content provider supplies the events
		taskViewer.setInput(new Object());
	}
}
