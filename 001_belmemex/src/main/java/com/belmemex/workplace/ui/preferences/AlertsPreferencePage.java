/*
 * Builds the alerts preference page: a master "disable alerts" checkbox plus sound and content
 * checkboxes, an alert-level radio group and a new-content frequency combo, all bound to the
 * plugin preference store. init reads the stored disable flag, and createFieldEditors uses it to
 * set whether the dependent fields start enabled. After that, the inner checkbox subclass keeps
 * those fields in step each time the master box is toggled.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The alert preference page
 */
public class AlertsPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Master switch, built from the inner subclass so that toggling it enables or disables the
	 * other fields at once.
	 */
	private BooleanFieldEditor mDisableAlertsFieldEditor;

	private BooleanFieldEditor mDisableSoundAlertsFieldEditor;
	
	private BooleanFieldEditor mDisableContentAlertsFieldEditor;

	private RadioGroupFieldEditor mAlertLevelFieldEditor;

	private ComboFieldEditor mNewContentFrequencyFieldEditor;

	/**
	 * Captured from the store in init and read only once, in createFieldEditors; later toggles do
	 * not update it.
	 */
	private boolean mIsDisabled;

	/**
	 * Initialize the page configuration.
	 */
	public AlertsPreferencePage() {

		super(GRID);

		String pageProperty = UIPropertiesHelper
				.getProperty("preference.alert.description");
		String imageName = UIPropertiesHelper
				.getProperty("preference.alert.image");
		setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
		setDescription(pageProperty);
		setImageDescriptor(ImageFactory.getImageDescriptor(imageName));
	}

	@Override
	protected void createFieldEditors() {

		String propertyValue = UIPropertiesHelper
				.getProperty("preference.alert.disable.title");
		// Created with the inner subclass rather than a plain BooleanFieldEditor so that its
		// valueChanged can drive setLevelFieldsEnabled.
		mDisableAlertsFieldEditor = new DisableAlertsBooleanFieldEditor(
				"ui.alerts.disable",
				propertyValue, getFieldEditorParent());

		propertyValue = UIPropertiesHelper
				.getProperty("preference.alert.disable.sound.title");
		mDisableSoundAlertsFieldEditor = new BooleanFieldEditor(
				"ui.soundalerts.disable",
				propertyValue, getFieldEditorParent());
		
		propertyValue = UIPropertiesHelper
				.getProperty("preference.alert.disable.content.title");
		mDisableContentAlertsFieldEditor = new BooleanFieldEditor(
				"ui.contentalerts.disable",
				propertyValue, getFieldEditorParent());
		
		propertyValue = UIPropertiesHelper
				.getProperty("preference.alert.level.title");

		// Label and value pairs; the radio group stores the chosen value as the string "0", "1" or
		// "2" under "ui.alerts.level".
		String[][] alertLevelFieldsArray = { {
				UIPropertiesHelper
						.getProperty("preference.alert.level.full.title"),
				"0" }, {
				UIPropertiesHelper
						.getProperty("preference.alert.level.active.title"),
				"1" }, {
				UIPropertiesHelper
						.getProperty("preference.alert.level.nows.title"),
				"2" } };
	
		// One column of radio buttons, drawn inside a group box because of the final true.
		mAlertLevelFieldEditor = new RadioGroupFieldEditor(
				"ui.alerts.level",
				propertyValue, 1,
				alertLevelFieldsArray, getFieldEditorParent(), true);

		propertyValue = UIPropertiesHelper
				.getProperty("preference.alert.frequency.title");

		// The combo stores the chosen constant as a decimal string, so readers of
		// "ui.alerts.frequency" get one of these three values.
		String[][] frequencyFieldsArray = {
				{
						UIPropertiesHelper
								.getProperty("preference.alert.frequency.5seconds"),
						String
								.valueOf(IPreferenceConstants.ALERT_FREQUENCY_5_SECONDS) },
				{
						UIPropertiesHelper
								.getProperty("preference.alert.frequency.30seconds"),
						String
								.valueOf(IPreferenceConstants.ALERT_FREQUENCY_30_SECONDS) },
				{
						UIPropertiesHelper
								.getProperty("preference.alert.frequency.1minute"),
						String
								.valueOf(IPreferenceConstants.ALERT_FREQUENCY_1_MINUTE) } };
		
		mNewContentFrequencyFieldEditor = new ComboFieldEditor(
				"ui.alerts.frequency",
				propertyValue, frequencyFieldsArray, getFieldEditorParent());

		// Registering the editors makes the page load each one from the store and save it on OK;
		// their controls already exist because the constructors created them.
		addField(mDisableAlertsFieldEditor);
		addField(mDisableSoundAlertsFieldEditor);
		addField(mDisableContentAlertsFieldEditor);
		addField(mAlertLevelFieldEditor);
		addField(mNewContentFrequencyFieldEditor);

		// Relies on init having run before the contents are created, which the workbench
		// guarantees for an IWorkbenchPreferencePage.
		if (mIsDisabled) {
			setLevelFieldsEnabled(false);
		} else {
			setLevelFieldsEnabled(true);
		}
	}

	public void init(IWorkbench workbench) {

		mIsDisabled = WorkplacePlugin
				.getDefault()
				.getPreferenceStore()
				.getBoolean(
						"ui.alerts.disable");
	}

	
	/**
	 * Enables/disables the fields that depend on the disable-alerts option.
	 * @param enabled
	 *            State of the fields
	 */
	private void setLevelFieldsEnabled(final boolean enabled) {

		/*
		 * Alert level and frequency fields.
		 */
		mAlertLevelFieldEditor.setEnabled(enabled, getFieldEditorParent());
		// The disable-alerts checkbox itself is never disabled here, so the user can always turn
		// alerts back on.
		mNewContentFrequencyFieldEditor.setEnabled(enabled,
				getFieldEditorParent());
		
		
		/*
		 * Sound alert option.
		 */
		mDisableSoundAlertsFieldEditor.setEnabled(enabled,
				getFieldEditorParent());
		
		
		/*
		 * Content alert option.
		 */
		mDisableContentAlertsFieldEditor.setEnabled(enabled,
				getFieldEditorParent());
	}

	@Override
	protected void performDefaults() {

		// The parent reloads every editor with its default value.
		super.performDefaults();

		// Re-enables the dependent fields whatever default value the master checkbox just
		// received.
		setLevelFieldsEnabled(true);
	}

	private class DisableAlertsBooleanFieldEditor extends BooleanFieldEditor {

		/**
		 * Initialize the value change listener configuration.
		 * 
		 * @param name
		 *            Name value
		 * @param label
		 *            Label value
		 * @param parent
		 *            Parent reference
		 */
		public DisableAlertsBooleanFieldEditor(String name, String label,
				Composite parent) {

			super(name, label, parent);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.preference.BooleanFieldEditor#valueChanged(boolean,
		 *      boolean)
		 */
		@Override
		protected void valueChanged(boolean oldState, boolean state) {

			// Calling the parent first lets it report the change; getBooleanValue below then reads
			// the checkbox's new state. Ticking the box yields true and disables the dependent
			// fields, and clearing it enables them again.
			super.valueChanged(oldState, state);
			/*
			 * Handle the enable/disable of the preference
			 */
			if (getBooleanValue()) {
				AlertsPreferencePage.this.setLevelFieldsEnabled(false);
			} else {
				AlertsPreferencePage.this.setLevelFieldsEnabled(true);
			}
		}
	}
}
