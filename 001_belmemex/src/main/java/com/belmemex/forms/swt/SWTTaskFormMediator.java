/*
 * Drives a task editing form built as an SWTForm. It looks up the form's named components, fills
 * start and due values from plugin preferences for new tasks, and wires listeners on the date,
 * time, all-day, assignee, subject, comment and status controls. It also enables or hides controls
 * according to the current user's role. Shared fields carry state between listeners: userRole is
 * recomputed from owner, assignee and group membership, assigneeId follows the assignee combo, and
 * isCommentsNeed links a rejection to the next comment edit. Date, time and subject changes are
 * validated through TaskUtils and the object controller, and errors go to both the UI form and the
 * SWT form's message area.
 */
package com.belmemex.forms.swt;

import com.belmemex.database.Personal;
import com.belmemex.forms.IUIFormChangeListener;
import com.belmemex.forms.UIForm;
import com.belmemex.forms.swt.date.IDateModifyListener;
import com.belmemex.forms.swt.task.IMediator;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectController;
import com.belmemex.objectmanager.ObjectControllerFactory;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.objectmanager.ValidationResult;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.preferences.TaskRoundUpModel;
import com.belmemex.workplace.ui.preferences.TaskTypeModel;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Registers itself as a form change listener in initialize so the before and after handlers are
 * called, but only beforeSaveHandle does any work.
 */
public class SWTTaskFormMediator implements IMediator, IUIFormChangeListener {

	/**
	 * Bundle key of the MessageFormat pattern appended to the comments on rejection, filled with
	 * the current date as argument 0 and the user's full name as argument 1.
	 */
	private static final String TASK_REJECTION_PATTERN = "task.rejection.pattern";

	private static final String TASK_REJECTION_WARNING = "task.rejection.warning";

	/**
	 * Component names matched by getControlByName against each UI component's name, so they must
	 * equal the names used when the form was built.
	 */
	private static final String CLOSE_BUTTON = "closeButton";
	private static final String DEFER_BUTTON = "deferButton";
	private static final String REJECT_BUTTON = "rejectButton";
	private static final String ACCEPT_BUTTON = "acceptButton";

	/**
	 * Keys looked up in the SWTStringResource bundle through propertyGetter.
	 */
	private static final String TASK_INCORRECT_DATE_VALUE = "task.incorrect.date.value";
	private static final String CLOSED_TASK_CANNOT_BE_CHANGED = "task.warning.closed.status";
	private static final String TASK_HISTORY_TITLE = "task.history.title";
	private static final String TASK_HISTORICAL_CHANGES = "task.history.button";
	private static final String TASK_ACTION_LABEL = "task.action.label";

	private static final String ALL_DAY_TASK_CONTROL = "allDayTaskControl";
	private static final String CHANGE_LOG_CONTROL = "changeLogControl";
	private static final String START_TIME_CONTROL = "startTimeControl";
	private static final String DUE_TIME_CONTROL = "dueTimeControl";
	private static final String DUE_DATE_CONTROL = "dueDateControl";
	private static final String START_DATE_CONTROL = "startDateControl";
	private static final String STATUS_CONTROL = "statusControl";
	private static final String PROGRESS_CONTROL = "progressControl";

	/**
	 * setDateTime formats the date part with DATE_FORMAT and parses the joined "date time" text
	 * with the combined pattern below.
	 */
	private static String DATE_FORMAT = "dd.MM.yyyy";
	private static String TIME_FORMAT = "HH:mm";
	/**
	 * Role flags summed into userRole; being distinct powers of two, a sum can be tested with a
	 * bitwise AND, and GUEST (0) means no flag is set.
	 */
	private static final byte GUEST = 0;
	private static final byte PARTICIPANT = 1;
	private static final byte ASSIGNEE = 2;
	private static final byte MANAGER = 4;
	private static final byte OWNER = 8;
	/**
	 * Static formatters shared by every mediator instance.
	 */
	private static SimpleDateFormat SDF_DATE = new SimpleDateFormat(DATE_FORMAT);
	private static SimpleDateFormat SDF_DATE_TIME = new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT);
	/**
	 * Static, so the resource bundle is loaded once for the class.
	 */
	private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(ResourceBundle
			.getBundle("com.belmemex.forms.swt.SWTStringResource"));
	/**
	 * Plugin preference store read by getPreferences for new-task defaults.
	 */
	private IPreferenceStore preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();

	private SWTForm swtForm;
	private UIForm uiForm;
	private BObject taskObj;
	private boolean isNew;
	/**
	 * Stays "-1" when the task has no creator and is not new, so the owner comparison in
	 * definePermissions then fails for every account; new tasks overwrite it with the current
	 * user.
	 */
	private String taskOwnerAccountId = "-1";
	private String currentUserAccountId;
	/**
	 * Set by initAssignTo and changeStatus; it stays null when the form has no assignee combo, and
	 * then no account matches it in definePermissions.
	 */
	private String assigneeId;

	private SWTDate dueDate;
	private SWTDate startDate;
	private SWTTime dueTime;
	private SWTTime startTime;
	private SWTCheck allDayTask;
	private SWTTaskStatus status;
	private SWTSpinner progress;
	private SWTTextArea comments;
	private SWTAssignedToCombo assignTo;
	private SWTCommand acceptBtn;
	private SWTCommand rejectBtn;
	private SWTCommand deferBtn;
	private SWTCommand closeBtn;
	private SWTLink historyBtn;
	/**
	 * Rebuilt from GUEST on every definePermissions call, so it reflects the latest assignee.
	 */
	private byte userRole = GUEST;
	/**
	 * Raised by the reject button and cleared by the comments listener once the comment text is
	 * non-empty.
	 */
	private boolean isCommentsNeed = false;

	private IObjectController controller;
	/**
	 * Fallback values used when getPreferences is not called, which happens for existing tasks;
	 * the minute fields are minutes, aroundStartTime is the round-up step in minutes.
	 */
	private boolean allDayTaskDefault = false;
	private boolean autoRecalculateEndDate = false;
	private int durationHours = 1;
	private int durationMinutes = 0;
	private int aroundStartTime = 15;
	private int defaultHours = 2;
	private int defaultMinutes = 0;
	private SWTEdit subjectControl;

	/**
	 * All setup happens here, so the SWTForm must already hold its components, because initialize
	 * looks them up by name.
	 */
	public SWTTaskFormMediator(SWTForm swtForm) {
		super();
		this.swtForm = swtForm;
		initialize();
	}

	/**
	 * The task type and round-up preferences are stored as enum ordinals. The type is compared to
	 * the ALL_DAY_TASK ordinal, and the round-up ordinal is mapped to that constant's minutes. If
	 * no TaskRoundUpModel ordinal matches, aroundStartTime keeps its previous value (15 by
	 * default).
	 */
	private void getPreferences() {
		this.allDayTaskDefault = this.preferenceStore.getInt("ui.task.defaults.type") == TaskTypeModel.ALL_DAY_TASK
				.ordinal();
		this.autoRecalculateEndDate = this.preferenceStore.getBoolean("ui.task.defaults.auto.recalculate.end.date");
		this.durationHours = this.preferenceStore.getInt("ui.task.defaults.duration.hours");
		this.durationMinutes = this.preferenceStore.getInt("ui.task.defaults.duration.minutes");
		int startUp = this.preferenceStore.getInt("ui.task.defaults.start.roundUp");
		for (TaskRoundUpModel roundUpModel : TaskRoundUpModel.values()) {
			if (roundUpModel.ordinal() == startUp) {
				this.aroundStartTime = roundUpModel.getMinutes();
				break;
			}
		}
		this.defaultHours = this.preferenceStore.getInt("ui.task.defaults.start.hour");
		this.defaultMinutes = this.preferenceStore.getInt("ui.task.defaults.start.minute");

	}

	/**
	 * The order is significant: controls must be looked up before anything configures them, and
	 * initStatusToolBar must run before decorateControls, which reads the status combo and the
	 * assigneeId set by initAssignTo.
	 */
	private void initialize() {
		this.uiForm = this.swtForm.getUIForm();
		this.uiForm.addFormChangeListener(this);
		this.taskObj = (BObject)this.uiForm.getIcebergObject();
		controller = ObjectControllerFactory.getInstance().getObjectController(this.taskObj);
		// A task counts as new when the connection returns no stored object for its id.
		this.isNew = getPersistantTask() == null;
		this.currentUserAccountId = Personal.getAccount().getAccountId();
		if (taskObj.getCreatedBy() != null) {
			this.taskOwnerAccountId = this.taskObj.getCreatedBy().getAccountId();
		}

		getControls();

		// Preferences are read only for new tasks; the date listeners also use them only when
		// isNew is true.
		if (isNew) {
			getPreferences();
			initNewTaskByPrefernces();
		}

		if (this.historyBtn != null) {
			configHistoryButton();
		}
		if (this.allDayTask != null) {
			configAllDayTaskCheckBox();
		}

		// Not null-guarded, so the form must contain the start and due date and time components.
		configDateTimeControls();

		if (this.comments != null) {
			initComments();
		}
		if (this.assignTo != null) {
			initAssignTo();
		}
		initStatusToolBar();

		initProgress();
		decorateControls();
		configSubjectControl();
	}

	/**
	 * Absent components leave their field null, since getControlByName returns null and casting
	 * null succeeds.
	 */
	private void getControls() {
		startDate = (SWTDate)getControlByName(START_DATE_CONTROL);
		dueDate = (SWTDate)getControlByName(DUE_DATE_CONTROL);
		dueTime = (SWTTime)getControlByName(DUE_TIME_CONTROL);
		startTime = (SWTTime)getControlByName(START_TIME_CONTROL);
		assignTo = (SWTAssignedToCombo)getControlByName("assignedToControl");
		comments = (SWTTextArea)getControlByName("commentsControl");
		progress = (SWTSpinner)getControlByName(PROGRESS_CONTROL);
		historyBtn = (SWTLink)getControlByName(CHANGE_LOG_CONTROL);
		allDayTask = (SWTCheck)getControlByName(ALL_DAY_TASK_CONTROL);
		this.subjectControl = (SWTEdit)this.getControlByName("subjectControl");

	}

	/**
	 * The current user becomes owner. For an all-day default, the check box is ticked, both dates
	 * are moved to TaskUtils' all-day bounds and the time widgets are hidden. Otherwise, start is
	 * the current time rounded by aroundStartTime, and due is start plus the preferred duration
	 * only when auto-recalculation is on. The four updateValue calls then run in either case.
	 */
	private void initNewTaskByPrefernces() {
		taskOwnerAccountId = currentUserAccountId;

		if (allDayTaskDefault) {
			this.allDayTask.getUICheck().setValue(new Boolean(true));
			this.allDayTask.updateValue();
			setTimeForAllDayTask();

			setVisibleStartDueTimeControls(false);

		} else {

			Date date = TaskUtils.calculateStartDate(aroundStartTime);
			this.setStartValue(date);

			if (autoRecalculateEndDate) {
				setDueValue(TaskUtils.calculateEndDate(date, durationHours, durationMinutes));
			}
		}
		this.startDate.updateValue();
		this.startTime.updateValue();
		this.dueDate.updateValue();
		this.dueTime.updateValue();

	}

	/**
	 * Bounds are computed from the values currently in the date editors, so those editors must
	 * already hold dates.
	 */
	private void setTimeForAllDayTask() {
		setStartValue(TaskUtils.calculateStartDateForAllDayTaskInGMT((Date)this.startDate.getUIEdit().getValue()));
		setDueValue(TaskUtils.calculateEndDateForAllDayTaskInGMT((Date)this.dueDate.getUIEdit().getValue()));
	}

	/**
	 * The date and time editors of a pair share one Date holding the full timestamp; validateTask
	 * later reads the time editors for the comparison.
	 */
	private void setStartValue(Date date) {
		this.startDate.getUIEdit().setValue(date);
		this.startTime.getUIEdit().setValue(date);
		this.startTime.updateValue();
	}

	private void setDueValue(Date date) {
		this.dueDate.getUIEdit().setValue(date);
		this.dueTime.getUIEdit().setValue(date);
		this.dueTime.updateValue();
	}

	/**
	 * The spinner is limited to whole numbers up to 100 in steps of 1. The stored value is then
	 * replaced by TaskUtils.getProgress only when that result is non-zero and differs. For
	 * example, stored 40 and computed 60 gives 60, while computed 0 leaves 40.
	 */
	private void initProgress() {
		if (this.progress != null && this.progress.getSpinnerControl() != null) {

			this.progress.getSpinnerControl().setDigits(0);
			this.progress.getSpinnerControl().setMaximum(100);
			this.progress.getSpinnerControl().setIncrement(1);
		}

		if (this.progress == null) {
			return;
		}
		Object obj = this.progress.getUIEdit().getValue();
		int prg = 0;
		if (obj != null && obj instanceof Integer) {
			prg = ((Integer)obj).intValue();
		}
		int prgValue = TaskUtils.getProgress(this.taskObj);
		if (prgValue != 0) {
			if (prg != prgValue) {
				this.progress.getUIEdit().setValue(prgValue);
				this.progress.updateValue();
			}
		}

	}

	private void initComments() {
		final StyledText control = (StyledText)this.comments.getControl();
		control.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				// Only clears the rejection error, and only when the text is non-empty; other
				// edits leave validation messages alone.
				if (isCommentsNeed && !"".equals(control.getText())) {
					uiForm.setFormState(UIForm.FORM_NORMAL_STATE);

					swtForm.setMessage(""); //$NON-NLS-1$
					uiForm.setMessage(""); //$NON-NLS-1$
					SWTTaskFormMediator.this.isCommentsNeed = false;
				}
			}
		});
	}

	/**
	 * Labels named actionLabel get localized text, and links and commands are skipped because
	 * setEnabledStatusToolBar handles the buttons. Guests and closed tasks get every other control
	 * disabled, except comments, which become read-only only on a closed task. Otherwise progress
	 * is enabled only for an assignee of an active task. Time combos are visible only to managers
	 * when all-day is unticked. The remaining controls are enabled for managers, and owners count
	 * as managers here.
	 */
	private void decorateControls() {
		definePermissions();
		// Example: owner plus participant gives 8 + 1 = 9; 9 & OWNER equals OWNER, so the user
		// counts as manager.
		boolean isManager = ((this.userRole & MANAGER) == MANAGER) || ((this.userRole & OWNER) == OWNER);
		boolean isGuest = this.userRole == GUEST;
		boolean isAssignee = (this.userRole & ASSIGNEE) == ASSIGNEE;
		String statusValue = this.status.getUICombo().getValue().toString();
		boolean isClosedTask = "closed".equals(statusValue); //$NON-NLS-1$
		for (SWTComponent component : this.swtForm.controls) {
			if (component != null) {
				Control c = component.getControl();
				String componentName = component.getUIComponent().getName();
				if ((component instanceof SWTLabel)) {
					if (componentName.equals("actionLabel")) {
						((Label)((SWTLabel)component).getControl()).setText(propertyGetter.getBundleProperty(
								TASK_ACTION_LABEL));
					}

				} else if ((component instanceof SWTLink) || (component instanceof SWTCommand)) {

				} else if (c == null) {

				} else if (isGuest || isClosedTask) {
					if (componentName.equals("commentsControl")) {
						if (isClosedTask) {
							configCommentControl();
						}
					} else {
						component.getControl().setEnabled(false);
					}

				} else {
					if (componentName.equals(PROGRESS_CONTROL)) {
						c.setEnabled((isAssignee)
								&& "active".equals(this.status.getUICombo().getValue().toString())); //$NON-NLS-1$
					} else if (component instanceof SWTTimeCombo) {
						component.getControl().setVisible(isManager && !this.allDayTask.getCheck().getSelection());
					} else {
						component.getControl().setEnabled(isManager);
					}

				}

			}
		}

	}

	/**
	 * Records the initial assignee, then recomputes the status on each new selection.
	 */
	private void initAssignTo() {
		this.assigneeId = this.assignTo.getUIEdit().getValue().toString();
		((Combo)this.assignTo.getControl()).addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				changeStatus();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {

			}
		});
	}

	/**
	 * Example: owner A, current user A and assignee A give "active". The none-account gives
	 * "created". Assignee B gives "pending". The owner check runs first, so it wins.
	 */
	private void changeStatus() {
		this.assigneeId = this.assignTo.getUIEdit().getValue().toString();
		if (this.taskOwnerAccountId.equals(this.assigneeId) && this.currentUserAccountId.equals(this.taskOwnerAccountId)) {
			this.status.changeStatus("active");
		} else if (this.assigneeId.equals(SWTAssignedToCombo.USER_NONE_ACCOUNT_ID)) {
			this.status.changeStatus("created");
		} else {
			this.status.changeStatus("pending");
		}
		this.assignTo.updateValue();
	}

	private void configCommentControl() {
		// a closed task's comments are read-only: veto every edit and warn
		((StyledText)this.comments.getControl()).addListener(SWT.Verify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Cancelling the verify event rejects typing and pasting before the text changes,
				// so the initComments modify listener is not triggered by these attempts.
				e.doit = false;
				swtForm.setMessage(propertyGetter.getBundleProperty(CLOSED_TASK_CANNOT_BE_CHANGED), IMessageProvider.WARNING);
			}
		});

	}

	/**
	 * Any subject edit reruns the full validation, so the error clears only if the dates are also
	 * valid.
	 */
	private void configSubjectControl() {
		((StyledText)this.subjectControl.getControl()).addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validateTask();
			}

		});
	}

	/**
	 * Reached only for new tasks. It recalculates due as start plus the preferred duration, unless
	 * the all-day default applies.
	 */
	private void setDueDateTime() {
		if (allDayTaskDefault) {
			return;
		}

		if (autoRecalculateEndDate) {
			setDueValue(TaskUtils.calculateEndDate((Date)this.startDate.getUIEdit().getValue(), durationHours,
					durationMinutes));
		}
	}

	/**
	 * For a new task whose start date changed, today gets the rounded current time, and any other
	 * day gets defaultHours:defaultMinutes. Due is then moved along with it.
	 */
	private void setStartTime() {
		if (allDayTaskDefault) {
			return;
		}

		Date d = (Date)this.startDate.getUIEdit().getValue();

		Date date = null;
		if (TaskUtils.isToday(d)) {
			date = TaskUtils.calculateStartDate(aroundStartTime);
		} else {
			date = TaskUtils.calculateDefaultStartDate(d, defaultHours, defaultMinutes);
		}
		setStartValue(date);
		setDueDateTime();
	}

	/**
	 * Merges the date part of the date editor with the hour and minute of the time widget into one
	 * Date stored in both editors. Numbers are appended unpadded, e.g. hours 9 and minutes 5 give
	 * "9:5".
	 */
	private void setDateTime(SWTDate date, SWTTime time) {
		String d = SDF_DATE.format((Date)date.getUIEdit().getValue());
		String t = null;
		try {
			StringBuilder b = new StringBuilder();
			b.append(time.getTimeControl().getHours()).append(":").append(time.getTimeControl().getMinutes());
			t = b.toString();
		} catch (Exception e) {
		}

		Date dt = null;
		try {
			dt = SDF_DATE_TIME.parse(d + " " + t);
			date.getUIEdit().setValue(dt);
			time.getUIEdit().setValue(dt);
			// Validation runs after every successful merge so the message area tracks the new
			// values.
			validateTask();
		} catch (ParseException e) {
			System.out.println("Invalid Date Parser Exception ");
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in order and the first failure shows its message and returns false. Due must be
	 * strictly after start, so equal times fail. Existing tasks also check the dueDate attribute,
	 * dependent-task shifting and predecessor overlap. The subject is checked last. Success resets
	 * the form state and clears both message areas.
	 */
	private boolean validateTask() {
		Date due = (Date)this.dueTime.getUIEdit().getValue();
		Date start = (Date)this.startTime.getUIEdit().getValue();
		if (due.before(start) || due.equals(start)) {
			showValidationResult(propertyGetter.getBundleProperty(TASK_INCORRECT_DATE_VALUE));
			return false;
		}

		ValidationResult result;
		if (!this.isNew) {
			IAttributeDescriptor attDescriptor = this.taskObj.getClassDescriptor().getAttributeDescriptor("dueDate");
			result = controller.isAttributeValid(attDescriptor, due);
			result = TaskUtils.validateShiftDependantTasks(result, this.taskObj, due);
			if (!result.isOk()) {
				showValidationResult(result.getMessage());
				return false;
			}

			if (TaskUtils.isPredecessorTaskDueAfterStartThisTask(this.taskObj, start)) {
				showValidationResult(propertyGetter.getBundleProperty("task.move.start.warning"));
				return false;
			}

		}

		// Not restricted to existing tasks, so new tasks are also checked here.
		IAttributeDescriptor attDescriptor = this.taskObj.getClassDescriptor().getAttributeDescriptor("subject");
		StyledText control = (StyledText)((SWTEdit)this.getControlByName("subjectControl")).getControl();
		result = controller.isAttributeValid(attDescriptor, control.getText());
		if (!result.isOk()) {
			showValidationResult(result.getMessage());
			return false;
		}

		this.uiForm.setFormState(UIForm.FORM_NORMAL_STATE);

		this.swtForm.setMessage(""); //$NON-NLS-1$
		this.uiForm.setMessage(""); //$NON-NLS-1$

		return true;
	}

	/**
	 * A null or empty message changes nothing, so the caller may return false while the form stays
	 * in its normal state.
	 */
	private void showValidationResult(String message) {
		if (message == null || "".equals(message)) {
			return;
		}
		this.uiForm.setFormState(UIForm.FORM_ERROR_STATE);

		this.swtForm.setMessage(message, IMessageProvider.ERROR);
		this.uiForm.setMessage(message);
	}

	/**
	 * Empty time editors are seeded from their date editors. Start time changes merge the values
	 * and, for new tasks, push due forward. Start date changes also reset a new task's start time.
	 * Due changes only merge. Invalid-date notifications are ignored.
	 */
	private void configDateTimeControls() {
		if (this.startTime.getUIEdit().getValue() == null) {
			this.startTime.getUIEdit().setValue(this.startDate.getUIEdit().getValue());
		}
		((DateTime)this.startTime.getControl()).addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				setDateTime(startDate, startTime);
				if (isNew) {
					setDueDateTime();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		this.startDate.getDateControl().addModifyListener(new IDateModifyListener() {
			public void incorrectValue(String message) {

			}

			public void dateModify(Date date) {
				if (date != null) {
					setDateTime(startDate, startTime);
					if (isNew) {
						setStartTime();
					}
				}
			}
		});

		((DateTime)this.dueTime.getControl()).addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				setDateTime(dueDate, dueTime);
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		if (this.dueTime.getUIEdit().getValue() == null) {
			this.dueTime.getUIEdit().setValue(this.dueDate.getUIEdit().getValue());
		}
		this.dueDate.getDateControl().addModifyListener(new IDateModifyListener() {
			public void incorrectValue(String message) {

			}

			public void dateModify(Date date) {
				if (date != null) {
					setDateTime(dueDate, dueTime);
				}
			}
		});

	}

	/**
	 * Only the time widgets are hidden; the date widgets stay visible.
	 */
	private void setVisibleStartDueTimeControls(boolean visible) {
		this.dueTime.getControl().setVisible(visible);
		this.startTime.getControl().setVisible(visible);
	}

	/**
	 * The localized label is wrapped in an anchor so the Link widget shows it as a link. Selecting
	 * it opens the change log for this task.
	 */
	private void configHistoryButton() {
		Link control = (Link)historyBtn.getControl();
		control.setText("<a href=\"www.workspace.example\">" + propertyGetter.getBundleProperty(TASK_HISTORICAL_CHANGES)
				+ "</a>");
		control.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				showHistory(historyBtn.getControl().getParent().getShell());
			}

			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
	}

	private void showHistory(Shell shell) {
		ObjectChangeLogDialog dialog = new ObjectChangeLogDialog(shell, taskObj, propertyGetter
				.getBundleProperty(TASK_HISTORY_TITLE));
		// Blocking makes open() return only after the dialog closes.
		dialog.setBlockOnOpen(true);
		dialog.open();
	}

	/**
	 * Initial visibility follows the check box. Ticking it moves the dates to all-day bounds and
	 * hides the times. Unticking only shows the times again and keeps the current values.
	 */
	private void configAllDayTaskCheckBox() {
		setVisibleStartDueTimeControls(!this.allDayTask.getCheck().getSelection());
		this.allDayTask.getCheck().addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {

			}

			public void widgetSelected(SelectionEvent event) {
				boolean visible = allDayTask.getCheck().getSelection();
				if (visible) {
					setTimeForAllDayTask();
				}

				setVisibleStartDueTimeControls(!visible);

			}
		});
	}

	private void addSelectionListener(Button btn) {
		btn.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			// Pushes the status combo value, then recomputes which buttons are enabled for that
			// status; any exception is swallowed.
			public void widgetSelected(SelectionEvent event) {
				try {
					status.updateValue();
					setEnabledStatusToolBar(status.getUICombo().getValue().toString());
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Does the same as the other buttons, then appends a dated rejection note to the comments,
	 * puts the form into an error state and asks for a comment.
	 */
	private void addRejectSelectionListener(Button btn) {
		btn.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			public void widgetSelected(SelectionEvent event) {
				try {
					status.updateValue();
					setEnabledStatusToolBar(status.getUICombo().getValue().toString());
					if (comments == null) {
						return;
					}
					String pattern = propertyGetter.getBundleProperty(TASK_REJECTION_PATTERN);
					DateFormat dsf = DateFormat.getDateInstance(DateFormat.MEDIUM);
					String currentDate = dsf.format(new Date());
					String userName = Personal.getAccount().getFullName();
					String comment = MessageFormat.format(pattern, currentDate, userName);
					StyledText styledText = (StyledText)comments.getControl();
					String buff = styledText.getText();
					buff = buff + comment;
					styledText.setText(buff);
					styledText.setCaretOffset(styledText.getCharCount());

					uiForm.setFormState(UIForm.FORM_ERROR_STATE);
					String msg = propertyGetter.getBundleProperty(TASK_REJECTION_WARNING);
					swtForm.setMessage(msg, IMessageProvider.ERROR);
					uiForm.setMessage(msg);

					swtForm.setMessage(msg, IMessageProvider.ERROR);

					// Set after setText so that the modify event raised by appending the note does
					// not immediately clear the error.
					isCommentsNeed = true;
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * All four buttons are disabled first, then re-enabled by status and role. Managers may defer
	 * and close active, pending, rejected and created tasks, but only close deferred ones. On
	 * pending tasks, non-managers and assignees get accept and reject, so an assignee who is also
	 * a manager (role 6) gets all four. Guests and other statuses get none.
	 */
	private void setEnabledStatusToolBar(String status) {

		acceptBtn.component.setEnabled(false);
		rejectBtn.component.setEnabled(false);
		deferBtn.component.setEnabled(false);
		closeBtn.component.setEnabled(false);
		definePermissions();
		if (this.userRole == GUEST) {
			return;
		}

		boolean isManager = ((this.userRole & MANAGER) == MANAGER) || ((this.userRole & OWNER) == OWNER);
		boolean isAssignee = (this.userRole & ASSIGNEE) == ASSIGNEE;

		if ("active".equals(status)) {
			if (isManager) {
				deferBtn.component.setEnabled(true);
				closeBtn.component.setEnabled(true);
			}

		} else if ("pending".equals(status)) {
			if (isManager) {
				deferBtn.component.setEnabled(true);
				closeBtn.component.setEnabled(true);
			} else {
				acceptBtn.component.setEnabled(true);
				rejectBtn.component.setEnabled(true);
			}
			if (isAssignee) {
				acceptBtn.component.setEnabled(true);
				rejectBtn.component.setEnabled(true);
			}
		} else if ("deferred".equals(status)) {
			if (isManager) {
				closeBtn.component.setEnabled(true);
			}

		} else if ("rejected".equals(status)) {
			if (isManager) {
				deferBtn.component.setEnabled(true);
				closeBtn.component.setEnabled(true);
			}

		} else if ("created".equals(status)) {
			if (isManager) {
				deferBtn.component.setEnabled(true);
				closeBtn.component.setEnabled(true);
			}
		}

	}

	/**
	 * Each flag is added at most once after the reset, so the sum equals a bitwise OR. Owner and
	 * assignee are matched by account id, and group membership by the connection's user object.
	 */
	private void definePermissions() {
		this.userRole = GUEST;
		if (this.currentUserAccountId.equals(this.taskOwnerAccountId)) {
			this.userRole += OWNER;
		}
		if (this.currentUserAccountId.equals(this.assigneeId)) {
			this.userRole += ASSIGNEE;
		}

		User user = this.taskObj.getConnection().getUser();
		if ((this.taskObj.getConnection().getDynamicSpace())
				.getManagerUserGroup().getUsers().contains(user)) {
			this.userRole += MANAGER;
		}

		if ((this.taskObj.getConnection().getDynamicSpace())
				.getParticipantUserGroup().getUsers().contains(user)) {
			this.userRole += PARTICIPANT;
		}

	}

	/**
	 * Labels are set only on buttons that exist, but listener wiring and the initial enablement
	 * expect the status control and all four buttons.
	 */
	private void initStatusToolBar() {
		this.status = ((SWTTaskStatus)this.getControlByName(STATUS_CONTROL));
		this.acceptBtn = ((SWTCommand)getControlByName(ACCEPT_BUTTON));
		if (this.acceptBtn != null) {
			((Button)this.acceptBtn.getControl()).setText(propertyGetter.getBundleProperty("task.accept.button"));
		}
		this.rejectBtn = ((SWTCommand)getControlByName(REJECT_BUTTON));
		if (this.rejectBtn != null) {
			((Button)this.rejectBtn.getControl()).setText(propertyGetter.getBundleProperty("task.reject.button"));
		}
		this.deferBtn = ((SWTCommand)getControlByName(DEFER_BUTTON));
		if (this.deferBtn != null) {
			((Button)this.deferBtn.getControl()).setText(propertyGetter.getBundleProperty("task.defer.button"));
		}

		this.closeBtn = ((SWTCommand)getControlByName(CLOSE_BUTTON));
		if (this.closeBtn != null) {
			((Button)this.closeBtn.getControl()).setText(propertyGetter.getBundleProperty("task.close.button"));
		}

		addSelectionListener((Button)this.acceptBtn.getControl());
		addRejectSelectionListener((Button)this.rejectBtn.getControl());
		addSelectionListener((Button)this.deferBtn.getControl());
		addSelectionListener((Button)this.closeBtn.getControl());

		setEnabledStatusToolBar(this.status.getUICombo().getValue().toString());
	}

	private IObject getPersistantTask() {
		return this.taskObj.getConnection().getByObjectId(this.taskObj.getId());
	}

	/**
	 * Linear search returning the first component whose UI name matches, or null if none does.
	 */
	private SWTComponent getControlByName(String name) {
		for (SWTComponent control : this.swtForm.controls) {
			if (control.getUIComponent().getName().equals(name)) {
				return control;
			}
		}
		return null;
	}

	@Override
	public void afterCancelHandle() {

	}

	@Override
	public void afterCloseHandle() {

	}

	@Override
	public void afterSaveHandle() {

	}

	@Override
	public void afterShowHandle() {

	}

	@Override
	public void beforeCancelHandle() {

	}

	@Override
	public void beforeCloseHandle() {

	}

	/**
	 * Validation comes first, then an assignee other than the none-account must belong to the
	 * manager or participant group, then so must the current user. Each failure only reports a
	 * message through showValidationResult.
	 */
	@Override
	public void beforeSaveHandle() {
		if (!validateTask()) {
			return;
		}
		if (isGuest(this.assigneeId) && !this.assigneeId.equals(SWTAssignedToCombo.USER_NONE_ACCOUNT_ID)) {
			showValidationResult(this.propertyGetter.getBundleProperty("task.assignee.lost.permissions"));
			return;
		}

		if (isGuest(this.currentUserAccountId)) {
			showValidationResult(this.propertyGetter.getBundleProperty("task.author.lost.permissions"));
			return;
		}

	}

	@Override
	public void beforeShowHandle() {

	}

	/**
	 * True when the account id is in neither the manager nor the participant group; non-User
	 * entries are skipped, and a null id matches nothing and so gives true.
	 */
	private boolean isGuest(String accounId) {
		for (Object obj : this.taskObj.getConnection().getDynamicSpace()
				.getManagerUserGroup().getUsers()) {
			if (obj instanceof User && ((User)obj).getAccountId().equals(accounId)) {
				return false;
			}
		}

		for (Object obj : this.taskObj.getConnection().getDynamicSpace()
				.getParticipantUserGroup().getUsers()) {
			if (obj instanceof User && ((User)obj).getAccountId().equals(accounId)) {
				return false;
			}
		}
		return true;
	}

}
