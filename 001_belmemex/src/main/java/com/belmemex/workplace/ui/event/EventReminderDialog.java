/*
 * Shows due reminder events in a non-modal, resizable dialog where the user can open, dismiss or
 * postpone them. The dialog and the selected-item info area read and change the shared `events`
 * list. The table's content provider reads it on each refresh, and dismiss and postpone actions
 * remove entries from it. As a change listener, the dialog asks only for events that are not
 * dismissed or postponed, within a window from now to a set number of hours ahead. `update` swaps
 * in a new list and refreshes on the display thread. `close` postpones whatever is still listed by
 * the last chosen duration.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ObjectFormUtils;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.event.dashboard.IReminderTaskListChangeListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EventReminderDialog extends Dialog implements
		IReminderTaskListChangeListener {

	/**
	 * Client width in pixels above which the resize listener sets column widths; at or below it,
	 * columns keep their last widths.
	 */
	private static final int RESIZE_THRESHOLD = 350;

	private IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			ResourceBundle.getBundle(this.getClass().getCanonicalName()));

	/**
	 * Volatile because `update` may replace the list from outside the display thread; the UI work
	 * that reads it is queued through `asyncExec`.
	 */
	private volatile List<? extends IEventInfoProvider> events;

	private Composite mainArea;

	private Label infoTitleLabel;

	private Composite infoComposite;

	private Button dismissButton;

	private Button dismissAllButton;

	private Button openButton;

	private Button postponeButton;

	private Label postponeLabel;

	private Combo postponeCombo;

	/**
	 * Last client width seen by the resize listener, so repeated resize events with an unchanged
	 * width do nothing.
	 */
	private int latestTableWidth = 0;

	private Font boldFont;

	private TableViewer eventViewer;

	/**
	 * Maps combo list index to minutes (0→5, 1→15, 2→30, 3→60); filled in `buildPostponeControls`
	 * in the same order the items are added.
	 */
	private Map<Integer, Integer> postponeComboItemIndexToMinutes = new HashMap<Integer, Integer>();

	/**
	 * Last postpone duration picked from the combo list; starts at 5 to match item 0 and is what
	 * `close` uses for the remaining events.
	 */
	private int currentPostponeMinutes = 5;

	/**
	 * @wbp.parser.constructor
	 */
	public EventReminderDialog(final Shell parentShell,
			final List<IEventInfoProvider> events) {
		super(parentShell);
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE);
		// Non-blocking, so `open()` returns at once and the dialog can stay up while `update`
		// feeds it new lists.
		setBlockOnOpen(false);
		// The field holds the caller's own list, so dismiss and postpone remove entries from that
		// same list object.
		this.events = events;
	}

	public List<? extends IEventInfoProvider> getEvents() {
		return events;
	}

	/**
	 * Reports closed both before the shell exists and after it has been disposed.
	 */
	public boolean isClosed() {
		Shell shell = getShell();
		if (shell == null) {
			return true;
		} else {
			return shell.isDisposed();
		}
	}

	/**
	 * The runnable tests the list passed in here, not the field, so an empty update closes the
	 * dialog; otherwise it refreshes rows, the info area and the count in the title.
	 */
	public void update(final List<ITaskInfoProvider> events) {
		this.events = events;
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell = getShell();
				if (shell != null && !shell.isDisposed()
						&& eventViewer != null) {
					if (events.isEmpty()) {
						close();
					} else {
						eventViewer.refresh();
						IStructuredSelection selection = (IStructuredSelection) eventViewer
								.getSelection();
						updateInfoLabel(selection);
						updateTitle(getShell(), events);
					}
				}
			}; // end run()
		}); // end anonymous class for runnable
	}

	/**
	 * Returning false for both flags tells the list provider to leave out items already dismissed
	 * or postponed.
	 */
	@Override
	public boolean includeDismissed() {
		return false;
	}

	@Override
	public boolean includePostponed() {
		return false;
	}

	@Override
	public Calendar getStartRange() {
		return Calendar.getInstance();
	}

	/**
	 * Looks ahead by the preference value in hours, for example 2 at 10:00 gives an end of 12:00.
	 */
	@Override
	public Calendar getEndRange() {
		Calendar now = Calendar.getInstance();
		now.add(Calendar.HOUR_OF_DAY,
				WorkplacePlugin.getDefault().getPreferenceStore()
						.getInt("ui.notification.task.setting"));
		return now;
	}

	/**
	 * Listening only while the shell is alive, so a provider stops pushing updates once the dialog
	 * is gone.
	 */
	@Override
	public boolean isListening() {
		Shell shell = getShell();
		if (shell == null || shell.isDisposed()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
				.create());
		final GridLayout gridLayout_1 = new GridLayout(1, false);
		gridLayout_1.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT
				.getValue();
		gridLayout_1.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
		composite.setLayout(gridLayout_1);

		buildEventTable(composite);

		buildTableButtons(composite);

		buildPostponeControls(composite);

		// `updateInfoLabel` adds its title label and detail composite to this one-column area and
		// moves them above the table.
		mainArea = composite;

		return composite;
	}

	/**
	 * No standard button bar; every action button lives in the dialog area, and closing the shell
	 * goes through `close`.
	 */
	@Override
	protected Control createButtonBar(final Composite parent) {
		return null;
	}

	@Override
	protected void configureShell(final Shell shell) {
		// The title carries the event count, so it is set as soon as the shell is configured.
		super.configureShell(shell);
		// set title
		updateTitle(shell, events);
	}

	private Composite createInfoComposite(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = BelmemexUIConstants.HORIZONTAL_SPACING
				.getValue();
		composite.setLayout(gridLayout);
		return composite;
	}

	/**
	 * Builds the multi-select table, sorted by due date, with subject, two due-in columns and
	 * priority. Double-click opens the first selected item, and selection changes refresh the info
	 * area and buttons.
	 */
	private void buildEventTable(final Composite parent) {
		this.eventViewer = new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION);
		Table table = eventViewer.getTable();
		table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
				.hint(600, 200).create());

		// Column weights add up to 100 and match the percentages the resize listener uses.
		TableLayout tableLayout = new TableLayout();
		final ColumnWeightData subjectWeightData = new ColumnWeightData(50);
		tableLayout.addColumnData(subjectWeightData);
		final ColumnWeightData startTimeWeightData = new ColumnWeightData(15);
		tableLayout.addColumnData(startTimeWeightData);
		final ColumnWeightData endTimeWeightData = new ColumnWeightData(15);
		tableLayout.addColumnData(endTimeWeightData);
		final ColumnWeightData priorityWeightData = new ColumnWeightData(20);
		tableLayout.addColumnData(priorityWeightData);

		final TableColumn subjectColumn = new TableColumn(table, SWT.NONE);
		subjectColumn.setText(propertyGetter
				.getBundleProperty("dialog.events.table.column.subject.text"));
		final TableColumn startTimeColumn = new TableColumn(table, SWT.NONE);
		startTimeColumn
				.setText(propertyGetter
						.getBundleProperty("dialog.events.table.column.dueInStart.text"));
		final TableColumn endTimeColumn = new TableColumn(table, SWT.NONE);
		endTimeColumn
				.setText(propertyGetter
						.getBundleProperty("dialog.events.table.column.dueInEnd.text"));
		final TableColumn priorityColumn = new TableColumn(table, SWT.NONE);
		priorityColumn
				.setText(propertyGetter
						.getBundleProperty("dialog.events.table.column.priority.text"));

		// show the headers
		table.setHeaderVisible(true);

		table.setLayout(tableLayout);

		table.addControlListener(new ControlAdapter() {
			public void controlResized(final ControlEvent event) {
				int parentWidth = ((Table) event.getSource()).getClientArea().width;
				if (parentWidth != latestTableWidth) {
					latestTableWidth = parentWidth;
					if (parentWidth > RESIZE_THRESHOLD) {
						// Integer division truncates first: width 480 gives 480/100 = 4, so the
						// widths are 200, 60, 60 and 80 and 80 px stay unused.
						subjectColumn.setWidth(parentWidth / 100 * 50);
						startTimeColumn.setWidth(parentWidth / 100 * 15);
						endTimeColumn.setWidth(parentWidth / 100 * 15);
						priorityColumn.setWidth(parentWidth / 100 * 20);
					}
				}
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent event) {
				openItem((IStructuredSelection) eventViewer.getSelection());
			}
		});

		// set the label provider
		this.eventViewer.setLabelProvider(new EventLabelProvider(
				this.propertyGetter));
		// The viewer input is ignored; `getElements` reads the `events` field at each refresh, so
		// swapping the field and calling `refresh` shows the new list.
		this.eventViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(final Object inputElement) {
				if (events != null) {
					return events.toArray();
				} else {
					return new Object[] {};
				}
			}

			@Override
			public void inputChanged(final Viewer viewer, final Object oldInput,
					final Object newInput) {
			}

			@Override
			public void dispose() {
			}
		});

		// placeholder input; the content provider reads the events list
		eventViewer.setInput(new Object());

		this.eventViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(final SelectionChangedEvent event) {
						IStructuredSelection selection = (IStructuredSelection) event
								.getSelection();
						updateInfoLabel(selection);
						updateButtonsEnablement(selection);
					}
				});

		// sort the items by due date
		this.eventViewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(final Viewer viewer, final Object obj1,
					final Object obj2) {
				// Items that are not event providers, or that lack a due date, compare as equal
				// and keep no defined order relative to others.
				int result = 0;
				if (obj1 != null && obj2 != null
						&& obj1 instanceof IEventInfoProvider
						&& obj2 instanceof IEventInfoProvider) {
					IEventInfoProvider taskInfo1 = (IEventInfoProvider) obj1;
					IEventInfoProvider taskInfo2 = (IEventInfoProvider) obj2;
					Date date1 = taskInfo1.getEventDueDate();
					Date date2 = taskInfo2.getEventDueDate();
					if (date1 != null && date2 != null) {
						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(date1);
						Calendar cal2 = Calendar.getInstance();
						cal2.setTime(date2);
						result = cal1.compareTo(cal2);
					}
				}
				return result;
			}
		});
	}

	/**
	 * A programmatic `select` fires no selection event, so the info area and buttons are updated
	 * by hand; with the sorter, row 0 is the earliest due item.
	 */
	private void selectTopTableItem() {
		Table table = eventViewer.getTable();
		if (table.getItemCount() > 0) {
			table.select(0);
			IStructuredSelection selection = (IStructuredSelection) eventViewer
					.getSelection();
			updateInfoLabel(selection);
			updateButtonsEnablement(selection);
		}
	}

	private void buildTableButtons(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		composite.setLayout(gridLayout);

		// custom button ids 101 - 104
		this.dismissButton = createButton(composite, 101,
				this.propertyGetter
						.getBundleProperty("dialog.events.button.dismiss.text"),
				false);
		this.dismissButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				dismissItems((IStructuredSelection) eventViewer.getSelection());
			}
		});

		// Passing true makes Open the shell's default button; each `createButton` call also adds a
		// column to the composite's grid so the buttons sit in one row.
		this.openButton = createButton(composite, 102,
				this.propertyGetter
						.getBundleProperty("dialog.events.button.open.text"),
				true);
		this.openButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				openItem((IStructuredSelection) eventViewer.getSelection());
			}
		});
		setButtonLayoutData(this.openButton);

		this.dismissAllButton = createButton(
				composite,
				103,
				this.propertyGetter
						.getBundleProperty("dialog.events.button.dismissAll.text"),
				false);
		this.dismissAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Dismissing everything empties `events`, so the postpone step inside `close`
				// finds nothing left.
				dismissAllItems(eventViewer.getTable());
				close();
			}
		});
		setButtonLayoutData(this.dismissAllButton);

		// make sure the selection dependent buttons are disabled
		updateButtonsEnablement(null);
	}

	private void buildPostponeControls(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
				.create());
		composite.setLayout(new GridLayout(2, false));

		this.postponeLabel = new Label(composite, SWT.NONE);
		this.postponeLabel.setText(propertyGetter
				.getBundleProperty("dialog.events.label.postpone.text"));

		// `DROP_DOWN` leaves the text editable; typed text has selection index -1 and matches no
		// entry in the minutes map.
		this.postponeCombo = new Combo(composite, SWT.DROP_DOWN);
		this.postponeCombo.setLayoutData(GridDataFactory.fillDefaults()
				.grab(true, false).create());

		// combo of exp. times for postpone button
		String details = propertyGetter
				.getBundleProperty("dialog.events.combo.postpone.minutes");

		Integer postponeMinutes = 5;
		this.postponeCombo.add(postponeMinutes + " " + details);
		this.postponeComboItemIndexToMinutes.put(0, postponeMinutes);
		postponeMinutes = 15;
		this.postponeCombo.add(postponeMinutes + " " + details);
		this.postponeComboItemIndexToMinutes.put(1, postponeMinutes);
		postponeMinutes = 30;
		this.postponeCombo.add(postponeMinutes + " " + details);
		this.postponeComboItemIndexToMinutes.put(2, postponeMinutes);
		postponeMinutes = 60;
		details = propertyGetter
				.getBundleProperty("dialog.events.combo.postpone.hour");
		// The hour entry is built by hand as "1 " plus the hour label while the map stores 60
		// minutes for index 3.
		this.postponeCombo.add("1 " + details);
		this.postponeComboItemIndexToMinutes.put(3, postponeMinutes);
		// Only list picks change `currentPostponeMinutes`; typed text leaves the last picked value
		// in force.
		this.postponeCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				Integer minutes = postponeComboItemIndexToMinutes
						.get(postponeCombo.getSelectionIndex());
				// typed text has no list index
				if (minutes != null) {
					currentPostponeMinutes = minutes;
				}
			}
		});
		// Starts on the 5-minute item, matching the initial `currentPostponeMinutes`.
		this.postponeCombo.select(0);

		this.postponeButton = createButton(composite, 104,
				propertyGetter.getBundleProperty("dialog.events.button.postpone.text"),
				false);
		this.postponeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				postponeEvents((IStructuredSelection) eventViewer.getSelection());
			}
		});

	}

	/*
	 * postpone selected items
	 */
	private void postponeEvents(final IStructuredSelection selection) {
		// Takes minutes from the combo's current list index and falls back to the last picked
		// value when the text was typed (index -1 gives no map entry).
		Integer selectedIndex = this.postponeCombo.getSelectionIndex();
		Integer selectedMinutes = postponeComboItemIndexToMinutes
				.get(selectedIndex);
		int postponeMinutes = selectedMinutes != null ? selectedMinutes
				: currentPostponeMinutes;
		if (selection != null && !selection.isEmpty()) {
			Object[] objectsToPostpone = selection.toArray();
			postponeEvents(objectsToPostpone, postponeMinutes);
			// remove parked objects from viewer
			eventViewer.remove(objectsToPostpone);
			if (events.isEmpty()) {
				close();
			} else {
				// make sure the label is updated
				updateTitle(getShell(), events);
				selectTopTableItem();
			}
		} else {
			// With nothing selected, Postpone just closes, and `close` postpones every remaining
			// event by `currentPostponeMinutes`.
			close();
		}
	}

	/*
	 * postpone the given list of ICyclicallyPostponable objects for the given
	 * number of minutes
	 */
	private void postponeEvents(final Object[] list, final int postponeMinutes) {
		// Marks each postponable item as postponed from now for the given minutes, then takes any
		// event item out of the shared list; the viewer is updated separately by the caller.
		for (Object item : list) {
			if (item instanceof ICyclicallyPostponable) {
				ICyclicallyPostponable postponeObj = (ICyclicallyPostponable) item;
				postponeObj.setPostponed(true);
				// start the postpone period now
				Calendar now = Calendar.getInstance();
				postponeObj.setPostponeStartDate(now.getTime());
				postponeObj.setPostponeMinutes(postponeMinutes);
			}
			if (item instanceof IEventInfoProvider) {
				events.remove(item);
			}
		}
	}

	/**
	 * Only Dismiss and Open depend on the selection; Dismiss All and Postpone stay enabled.
	 */
	private void updateButtonsEnablement(
			final IStructuredSelection selection) {
		boolean somethingSelected = false;
		if (selection != null && !selection.isEmpty()) {
			somethingSelected = true;
		}
		this.dismissButton.setEnabled(somethingSelected);
		this.openButton.setEnabled(somethingSelected);
	}

	/**
	 * Uses the first selected event and builds the heading as "subject (priority)"; an empty or
	 * null selection passes empty strings, which leaves both parts unchanged.
	 */
	private void updateInfoLabel(final IStructuredSelection selection) {
		if (selection != null && !selection.isEmpty()) {
			Object selectedObj = selection.getFirstElement();
			if (selectedObj instanceof IEventInfoProvider) {
				IEventInfoProvider taskObj = (IEventInfoProvider) selectedObj;
				StringBuilder sb = new StringBuilder(taskObj.getEventSubject());
				sb.append(" (").append(taskObj.getPriority()).append(")");
				updateInfoLabel(sb.toString(), taskObj.getEventDetails());
			}
		} else {
			updateInfoLabel("", "");
		}
	}

	/*
	 * updates the title label and the details of the info section
	 */
	private void updateInfoLabel(final String title, final String details) {
		// Tracks shell height: the old label's or composite's height is subtracted before it is
		// disposed, and the new one's height is added, so the table keeps its room.
		Point size = getShell().getSize();
		int height = size.y;
		if (title != null && !title.equals("")) {
			if (this.infoTitleLabel != null && !this.infoTitleLabel.isDisposed()) {
				int labelHeight = infoTitleLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
				height -= labelHeight;
				this.infoTitleLabel.dispose();
			}
			// create Label to hold dialog title information
			this.infoTitleLabel = new Label(mainArea, SWT.NONE);
			this.infoTitleLabel.setFont(getBoldFont());
			this.infoTitleLabel.setText(title);
			this.infoTitleLabel.moveAbove(eventViewer.getControl());
			int labelHeight = infoTitleLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			height += labelHeight;
		}
		if (details != null && !details.equals("")) {
			if (this.infoComposite != null && !this.infoComposite.isDisposed()) {
				int infoCompositeHeight = infoComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
				height -= infoCompositeHeight;
				this.infoComposite.dispose();
			}
			// create composite to hold pairs of label - information details
			this.infoComposite = createInfoComposite(mainArea);
			// split items at new lines -> if a detail is organized like this
			// "label:information", the two items will be appear as two labels
			// spearated by a colon
			String[] detailItems = details.split("\n");
			for (String detailItem : detailItems) {
				// Splitting at the first colon only, "Start Time:  12:30" gives label "Start
				// Time:" and value "  12:30"; a line with no colon gets a label ending in ":" and
				// a blank value.
				String[] infoItems = detailItem.split(":", 2);
				Label label = new Label(this.infoComposite, SWT.NONE);
				Label information = new Label(this.infoComposite, SWT.NONE);
				if (infoItems != null) {
					if (infoItems.length > 0) {
						label.setText(infoItems[0] + ":");
					} else {
						label.setText(" ");
					}
					if (infoItems.length > 1) {
						information.setText(infoItems[1]);
					} else {
						information.setText(" ");
					}
				} else {
					label.setText(" ");
					information.setText(" ");
				}
			}
			this.infoComposite.moveAbove(this.eventViewer.getControl());
			int infoCompositeHeight = infoComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			height += infoCompositeHeight;
		}

		// Width stays as it was; only the height changes by the net difference of the replaced
		// parts.
		getShell().setSize(size.x, height);

		mainArea.layout();
	}

	/**
	 * Opens the edit form only for the first selected element, and only if it provides a non-null
	 * `BObject`.
	 */
	private void openItem(final IStructuredSelection selection) {
		if (selection != null && !selection.isEmpty()) {
			Object selectedObj = selection.getFirstElement();
			if (selectedObj instanceof IBObjectProvider) {
				IBObjectProvider bOProvider = (IBObjectProvider) selectedObj;
				BObject bObject = bOProvider.getBObject();
				if (bObject != null) {
					ObjectFormUtils.openEditObjectForm(bObject);
				}
			}
		}
	}

	/**
	 * Rows go out of the viewer first, then the items are flagged as dismissed and removed from
	 * `events`; an empty list closes the dialog, otherwise the title count and top selection are
	 * refreshed.
	 */
	private void dismissItems(final IStructuredSelection selection) {
		if (selection != null) {
			Object[] dismissItemList = selection.toArray();
			this.eventViewer.remove(dismissItemList);
			dismissItems(dismissItemList);
			if (events.isEmpty()) {
				close();
			} else {
				// make sure the label is updated
				updateTitle(getShell(), events);
				selectTopTableItem();
			}
		}
	}

	/*
	 * dismiss given objects from the view
	 */
	private void dismissItems(final Object[] list) {
		// Non-postponable items are still removed from `events` if they are event providers; they
		// just carry no dismissed flag.
		for (Object item : list) {
			if (item instanceof ICyclicallyPostponable) {
				ICyclicallyPostponable dismissObj = (ICyclicallyPostponable) item;
				dismissObj.setDismissed(true);
			}
			if (item instanceof IEventInfoProvider) {
				events.remove(item);
			}
		}
	}

	/*
	 * dismiss all display items from table viewer and update controls
	 */
	private void dismissAllItems(final Table table) {
		// Iterates over a snapshot from `toArray` because `dismissItems` removes entries from the
		// same list while looping.
		table.removeAll();
		if (events != null) {
			// commit response for all items
			dismissItems(events.toArray());
		}
		// update the state of dialog -> title, info label
		updateTitle(getShell(), events);
		updateInfoLabel(null);
		close();
	}

	/**
	 * The count is followed by the "many" text only for more than one item, so both 0 and 1 use
	 * the "one" text; a null list shows that text with no count.
	 */
	private void updateTitle(final Shell shell,
			final List<? extends IEventInfoProvider> items) {
		StringBuilder title = new StringBuilder();
		// append the # of due items
		if (items != null) {
			title.append(items.size()).append(" ");
			if (items.size() > 1) { // many
				title.append(propertyGetter
						.getBundleProperty("dialog.events.title.many.text"));
			} else {
				title.append(propertyGetter
						.getBundleProperty("dialog.events.title.one.text"));
			}
		} else {
			title.append(propertyGetter
					.getBundleProperty("dialog.events.title.one.text"));
		}
		shell.setText(title.toString());
	}

	/**
	 * The bold font is created by this dialog, so it is disposed here; then every event still
	 * listed is postponed by `currentPostponeMinutes` before the shell closes.
	 */
	@Override
	public boolean close() {
		if (this.boldFont != null && !this.boldFont.isDisposed()) {
			this.boldFont.dispose();
		}
		// items still listed are postponed by the selected duration
		postponeEvents(events.toArray(), currentPostponeMinutes);
		return super.close();
	}

	/*
	 * @return a bold, slightly larger variant of the shell font
	 */
	private Font getBoldFont() {
		// Built once from the shell's first font entry with bold added and height raised by 2
		// points, then cached until disposed; if the shell font has no entries, the cached value
		// is returned unchanged.
		if (this.boldFont == null || this.boldFont.isDisposed()) {
			FontData[] fontData = getShell().getFont().getFontData();
			if (fontData != null && fontData.length > 0) {
				FontData fd = fontData[0];
				fd.setStyle(fd.getStyle() | SWT.BOLD);
				fd.setHeight(fd.getHeight() + 2);
				this.boldFont = new Font(getShell().getDisplay(), fd);
			}
		}
		return this.boldFont;
	}

	/*
	 * ONLY USED FOR TESTING EventReminderDialog AS A STANDALONE
	 */
	public static void main(final String[] args) {
		// Builds ten sample tasks due 8 minutes apart, each ending 800000 ms (13 min 20 s) after
		// its start, with "label: value" detail lines, and opens the dialog blocking.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		List<IEventInfoProvider> list = new ArrayList<IEventInfoProvider>();
		long currentTims = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			long dueInMillis = currentTims + i * 1000 * 60 * 8; // 8 mins
																// different
																// from previous
																// one
			Date startTime = new Date(dueInMillis);
			Date endTime = new Date(dueInMillis + 800000L);
			StringBuilder sb = new StringBuilder();
			sb.append("Start Time:  ...........\n");
			sb.append("End Time:    ...........\n");
			sb.append("Created By:  ...........\n");
			sb.append("Assigned To: ...........\n");
			list.add(new TaskEventWrapper(startTime, sb.toString(), "Event" + i,
					endTime, "High", 0, null));

		}
		EventReminderDialog erd = new EventReminderDialog(shell, list);
		erd.setBlockOnOpen(true);
		erd.open();
	}
}
