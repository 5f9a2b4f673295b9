package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents the task preference page.
 *
 */
public class TaskPreferencePage extends PreferencePage implements
IWorkbenchPreferencePage {

	/**
	 * This variable is used as the left indentation of the option controls.
	 */
	private static final int LEFT_SHIFT = 15;

	/**
	 * This variable is used to storage {@link IPreferenceStore} internal value.
	 */
	private IPreferenceStore preferenceStore;

	/**
	 * This variable is used to storage default value of round up time.
	 */
	private int defaultRoundUpTime;
	/**
	 * This variable is used to storage default value of task type.
	 */
	private int defaultTaskType;
	/**
	 * This variable is used to storage default value of start hour.
	 */
	private int defaultStartHour;
	/**
	 * This variable is used to storage default value of start minute.
	 */
	private int defaultStartMinute;
	/**
	 * This variable is used to storage default value of hours duration.
	 */
	private int defaultHoursDuration;
	/**
	 * This variable is used to storage default value of minutes duration.
	 */
	private int defaultMinutesDuration;
	/**
	 * This variable is used to storage default value of option recalculate.
	 */
	private boolean defaultRecalculateOption;

	/**
	 * This variable is used to storage current preference value of round up
	 * time.
	 */
	private int preferenceRoundUpTime;
	/**
	 * This variable is used to storage current preference value of task type.
	 */
	private int preferenceTaskType;

	/**
	 * This variable is used to storage current preference value of start hour.
	 */
	private int preferenceStartHour;

	/**
	 * This variable is used to storage current preference value of start
	 * minute.
	 */
	private int preferenceStartMinute;

	/**
	 * This variable is used to storage current preference value of hours
	 * duration.
	 */
	private int preferenceHoursDuration;

	/**
	 * This variable is used to storage current preference value of minutes
	 * duration.
	 */
	private int preferenceMinutesDuration;

	/**
	 * This variable is used to storage current preference value of option
	 * recalculate.
	 */
	private boolean preferenceRecalculateOption;

	/**
	 * This list is used to storage all of the radio buttons in the task type
	 * group.
	 */
	private List<Button> taskTypeRadioButtons;

	/**
	 * This list is used to storage all of the items in the round up time combo.
	 */
	private List<String> roundUpModel;

	/**
	 * This variable is used to storage round up time combo representation.
	 */
	private Combo roundUpCombo;

	/**
	 * This variable is used to storage start time control representation.
	 */
	private DateTime startTimeControl;

	/**
	 * This variable is used to storage hour field representation.
	 */
	private Spinner hourSpinner;
	/**
	 * This variable is used to storage minute field representation.
	 */
	private Spinner minuteSpinner;
	/**
	 * This variable is used to storage option recalculate representation.
	 */
	private Button recalculateButton;

	/**
	 * This method is the default constructor.
	 */
	public TaskPreferencePage() {

		super();

		// The description text and banner image are looked up by property key, so both can change
		// without touching this class.
		setDescription(UIPropertiesHelper.getProperty("preference.task.description"));
		setImageDescriptor(ImageFactory.getImageDescriptor(UIPropertiesHelper
				.getProperty("preference.task.image")));
	}

	/**
	 * {@inheritDoc} This implementation creates a composite that contains the
	 * page controls.
	 */
	@Override
	protected Control createContents(final Composite parent) {

		// The returned composite is the page body; its single-column grid stacks the groups in the
		// order createContent adds them.
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		// createContent reads the fields and the round-up item list filled in init, so init must
		// run before the controls are built.
		createContent(composite);

		return composite;
	}

	/**
	 * {@inheritDoc} This method loads the current preference values.
	 */
	public void init(final IWorkbench workbench) {

		// The workbench calls init before createContents; the radio list must exist here because
		// createTaskTypeOptions adds to it.
		this.preferenceStore = WorkplacePlugin.getDefault()
				.getPreferenceStore();

		this.taskTypeRadioButtons = new ArrayList<Button>();

		// The task type is stored as the position of the chosen radio button, which follows the
		// declaration order of TaskTypeModel.
		this.preferenceTaskType = this.preferenceStore
				.getInt("ui.task.defaults.type");

		// The round-up setting is a combo index, not a number of minutes: with the current enum, 1
		// means the 30 minute item.
		this.preferenceRoundUpTime = this.preferenceStore
				.getInt("ui.task.defaults.start.roundUp");

		this.roundUpModel = new ArrayList<String>();
		String minuteDescription = UIPropertiesHelper.getProperty("preference.task.minutes.text");

		// Items follow TaskRoundUpModel declaration order; each label is the minutes, a space and
		// the property text, e.g. 15 and "min" give "15 min".
		for (TaskRoundUpModel model : TaskRoundUpModel.values()) {
			StringBuilder builder = new StringBuilder();
			builder.append(model.getMinutes()).append(" ").append(minuteDescription);
			this.roundUpModel.add(builder.toString());
		}

		// Start hour and minute are two separate keys; only the time part of the DateTime control
		// is used.
		this.preferenceStartHour = this.preferenceStore
				.getInt("ui.task.defaults.start.hour");

		this.preferenceStartMinute = this.preferenceStore
				.getInt("ui.task.defaults.start.minute");

		this.preferenceHoursDuration = this.preferenceStore
				.getInt("ui.task.defaults.duration.hours");

		this.preferenceMinutesDuration = this.preferenceStore
				.getInt("ui.task.defaults.duration.minutes");

		this.preferenceRecalculateOption = this.preferenceStore
				.getBoolean("ui.task.defaults.auto.recalculate.end.date");
	}

	/**
	 * This method applies the selected options and stores them in
	 * {@link IPreferenceStore}.
	 */
	public boolean performOk() {

		// Storing always returns true here, so OK never keeps the page open.
		performApply();

		return true;
	}

	/**
	 * This method depending on the selected options performs the apply
	 * operation.
	 */
	@Override
	protected void performApply() {

		// The stored type is the list position of the first selected radio button.
		int index = 0;

		for (Button button : this.taskTypeRadioButtons) {
			if (button.getSelection()) {
				break;
			}
			index++;
		}

		this.preferenceStore.setValue(
				"ui.task.defaults.type", index);

		// Stores the combo index; readers must map it back through TaskRoundUpModel order.
		this.preferenceStore.setValue(
				"ui.task.defaults.start.roundUp",
				this.roundUpCombo.getSelectionIndex());

		this.preferenceStore.setValue(
				"ui.task.defaults.start.hour",
				this.startTimeControl.getHours());

		this.preferenceStore.setValue(
				"ui.task.defaults.start.minute",
				this.startTimeControl.getMinutes());

		this.preferenceStore.setValue(
				"ui.task.defaults.duration.hours",
				this.hourSpinner.getSelection());

		this.preferenceStore.setValue(
				"ui.task.defaults.duration.minutes",
				this.minuteSpinner.getSelection());

		this.preferenceStore.setValue(
				"ui.task.defaults.auto.recalculate.end.date",
				this.recalculateButton.getSelection());
	}

	/**
	 * This methods do the default operation in the page. This operation
	 * includes obtaining the default value of internal fields, set the default
	 * of the controls and set the internal variables (values).
	 */
	@Override
	protected void performDefaults() {

		// Only the controls change here; the store keeps its values until Apply or OK writes the
		// control state.
		this.defaultTaskType = this.preferenceStore
				.getDefaultInt("ui.task.defaults.type");

		this.defaultRoundUpTime = this.preferenceStore
				.getDefaultInt("ui.task.defaults.start.roundUp");

		this.defaultStartHour = this.preferenceStore
				.getDefaultInt("ui.task.defaults.start.hour");

		this.defaultStartMinute = this.preferenceStore
				.getDefaultInt("ui.task.defaults.start.minute");

		this.defaultHoursDuration = this.preferenceStore
				.getDefaultInt("ui.task.defaults.duration.hours");

		this.defaultMinutesDuration = this.preferenceStore
				.getDefaultInt("ui.task.defaults.duration.minutes");

		this.defaultRecalculateOption = this.preferenceStore
				.getDefaultBoolean("ui.task.defaults.auto.recalculate.end.date");

		// Every button is set explicitly because selecting one SWT radio button in code does not
		// clear the others.
		int index = 0;

		for (Button button : this.taskTypeRadioButtons) {
			if (index == this.defaultTaskType) {
				button.setSelection(true);
			} else {
				button.setSelection(false);
			}
			index++;
		}

		this.taskTypeRadioButtons.get(this.defaultTaskType).setSelection(true);

		// SWT ignores an index outside the combo items, leaving the previous item selected.
		this.roundUpCombo.select(this.defaultRoundUpTime);

		this.startTimeControl.setHours(this.defaultStartHour);
		this.startTimeControl.setMinutes(this.defaultStartMinute);

		// SWT adjusts values outside 0 to 100 hours or 0 to 59 minutes to fall within the spinner
		// range.
		this.hourSpinner.setSelection(this.defaultHoursDuration);
		this.minuteSpinner.setSelection(this.defaultMinutesDuration);

		this.recalculateButton.setSelection(this.defaultRecalculateOption);
	}

	/**
	 * This method is used to create the page controls.
	 *
	 * @param parent
	 *            The parent of the controls.
	 */
	private void createContent(final Composite parent) {

		// Groups appear top to bottom in call order: type, start time, duration.
		createTaskTypeOptions(createGroup(parent,
				UIPropertiesHelper.getProperty("preference.task.group.type.text")));

		createTaskStartTimeOptions(createGroup(parent,
				UIPropertiesHelper.getProperty("preference.task.group.startTime.text")));

		createTaskDurationOptions(createGroup(parent,
				UIPropertiesHelper.getProperty("preference.task.group.duration.text")));
	}

	/**
	 * This method is used to create the container of controls.
	 *
	 * @param parent
	 *            The parent of controls.
	 * @param labelText
	 *            The label to description of controls.
	 * @return The group that content the controls.
	 */
	private Group createGroup(final Composite parent, final String labelText) {

		Group container = null;

		container = new Group(parent, SWT.NONE);

		// Each group fills the page width but keeps its natural height.
		container.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
				.create());

		container.setLayout(new GridLayout());

		container.setText(labelText);

		return container;

	}

	/**
	 * This method is used to create the radio buttons for the option of task
	 * type.
	 *
	 * @param parent
	 *            The container of all created controls.
	 */
	private void createTaskTypeOptions(final Composite parent) {

		Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setText(UIPropertiesHelper.getProperty("preference.task.group.type.label.info.text"));

		Composite radioContainer = new Composite(parent, SWT.NONE);

		// The vertical row layout stacks the radio buttons, indented LEFT_SHIFT pixels under the
		// info label.
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginLeft = LEFT_SHIFT;

		radioContainer.setLayout(rowLayout);

		Button button = null;

		int index = 0;

		// The buttons share one parent, so SWT treats them as one radio group; their order matches
		// TaskTypeModel and defines the stored index.
		for (TaskTypeModel model : TaskTypeModel.values()) {
			button = new Button(radioContainer, SWT.RADIO);
			button.setText(model.getDescription());
			if (index == this.preferenceTaskType) {
				button.setSelection(true);
			} else {
				button.setSelection(false);
			}
			this.taskTypeRadioButtons.add(button);
			index++;
		}
	}

	/**
	 * This method is used to create the fields of task start time control and
	 * round up interval.
	 *
	 * @param parent
	 *            The container of created controls.
	 */
	private void createTaskStartTimeOptions(final Composite parent) {

		Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setText(UIPropertiesHelper.getProperty("preference.task.group.startTime.label.info.text"));

		Label infoToday = new Label(parent, SWT.WRAP);
		infoToday.setText(UIPropertiesHelper.getProperty("preference.task.group.startTime.label.info.today.text"));

		infoToday.setLayoutData(GridDataFactory.swtDefaults()
				.indent(LEFT_SHIFT, 0).create());

		// This layout is shared by the round-up and start-time rows, giving both a 30 pixel
		// indent, twice LEFT_SHIFT, so they sit under the indented info labels.
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.center = true;
		rowLayout.marginLeft = 30;

		Composite roundContainer = new Composite(parent, SWT.NONE);
		roundContainer.setLayout(rowLayout);

		Label roundUpLabel = new Label(roundContainer, SWT.NONE);
		roundUpLabel.setText(UIPropertiesHelper.getProperty("preference.task.group.startTime.label.roundUp.text"));

		this.roundUpCombo = new Combo(roundContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Filling needs roundUpModel from init; the stored index picks the selected item.
		fillCombo(this.roundUpCombo, this.roundUpModel, this.preferenceRoundUpTime);


		Label infoAfterToday = new Label(parent, SWT.WRAP);
		infoAfterToday.setText(UIPropertiesHelper.getProperty("preference.task.group.startTime.label.info.afterToday.text"));

		infoAfterToday.setLayoutData(GridDataFactory.swtDefaults()
				.indent(LEFT_SHIFT, 0).create());

		Composite startTimeContainer = new Composite(parent, SWT.NONE);
		startTimeContainer.setLayout(rowLayout);

		Label startTimeLabel = new Label(startTimeContainer, SWT.NONE);
		startTimeLabel.setText(UIPropertiesHelper.getProperty("preference.task.group.startTime.label.startTime.text"));

		// The SHORT time style shows hours and minutes only, matching the two stored keys.
		this.startTimeControl = new DateTime(startTimeContainer, SWT.TIME
				| SWT.SHORT | SWT.BORDER);
		this.startTimeControl.setHours(this.preferenceStartHour);
		this.startTimeControl.setMinutes(this.preferenceStartMinute);
	}

	/**
	 * This method is used to create the fields of the task duration options.
	 *
	 * @param parent
	 *            The container of created controls.
	 */
	private void createTaskDurationOptions(final Composite parent) {

		Label durationInfo = new Label(parent, SWT.WRAP);
		durationInfo.setText(UIPropertiesHelper.getProperty("preference.task.group.duration.label.info.text"));

		Composite durationsContainer = new Composite(parent, SWT.NONE);

		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.center = true;
		layout.marginLeft = LEFT_SHIFT;

		durationsContainer.setLayout(layout);

		Label durationLabel = new Label(durationsContainer, SWT.NONE);
		durationLabel.setText(UIPropertiesHelper.getProperty("preference.task.group.duration.label.duration.text"));

		this.hourSpinner = new Spinner(durationsContainer, SWT.BORDER);

		// Limits are set before the stored value so it is adjusted to this range rather than the
		// spinner's initial one.
		this.hourSpinner.setMinimum(0);
		this.hourSpinner.setMaximum(100);

		this.hourSpinner.setSelection(this.preferenceHoursDuration);

		Label hourLabel = new Label(durationsContainer, SWT.NONE);
		hourLabel.setText(UIPropertiesHelper.getProperty("preference.task.hours.text"));

		this.minuteSpinner = new Spinner(durationsContainer, SWT.BORDER);
		this.minuteSpinner.setMinimum(0);
		this.minuteSpinner.setMaximum(59);

		this.minuteSpinner.setSelection(this.preferenceMinutesDuration);

		Label minuteLabel = new Label(durationsContainer, SWT.NONE);
		minuteLabel.setText(UIPropertiesHelper.getProperty("preference.task.minutes.text"));

		// The check box sits directly in the group below the duration row, without the row's
		// indent.
		this.recalculateButton = new Button(parent, SWT.CHECK);
		this.recalculateButton.setText(UIPropertiesHelper.getProperty("preference.task.group.duration.button.recalculate.text"));

		this.recalculateButton.setSelection(this.preferenceRecalculateOption);
	}

	/**
	 * This method is used to fill a combo with the specified items and select
	 * the specified index.
	 *
	 * @param combo
	 *            The combo that fill.
	 * @param model
	 *            The items of combo.
	 * @param defaultIndex
	 *            The index to select in combo.
	 */
	private void fillCombo(final Combo combo, final List<String> model,
			final int defaultIndex) {

		// A null combo or model leaves the combo untouched; an index outside the items selects
		// nothing.
		if (combo != null && model != null) {
			for (String item : model) {
				combo.add(item);
			}
			combo.select(defaultIndex);
		}
	}
}
