/*
 * Preference page for task notifications: a checkbox turns them on, and a radio group picks one of
 * three settings. Both editors are bound to the workplace plugin's preference store. The radio
 * group is enabled only while the checkbox is checked. init reads the saved checkbox value before
 * the editors exist, createFieldEditors uses it for the first state, and later property changes
 * and defaults re-sync the group with the checkbox.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TaskNotificationPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	private BooleanFieldEditor enableNotificationsEditor;
	private RadioGroupFieldEditor notificationSettingsEditor;
	/**
	 * Saved checkbox value read in init and used once, for the radio group's first enabled state.
	 */
	private boolean notificationsEnabled;

	public TaskNotificationPreferencePage() {
		super(GRID);
		String description = UIPropertiesHelper
				.getProperty("preference.notification.task.settings.description");
		String url = UIPropertiesHelper.getProperty("preference.notification.image");
		super.setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
		super.setDescription(description);
		super.setImageDescriptor(ImageFactory.getImageDescriptor(url));
	}

	@Override
	protected void createFieldEditors() {
		String title = UIPropertiesHelper.getProperty("preference.notification.task.enable.title");
		enableNotificationsEditor = new BooleanFieldEditor("ui.notification.task.enabled",
				title, getFieldEditorParent());

		String hours12 = UIPropertiesHelper
				.getProperty("preference.notification.task.setting.12hours.title");
		String hours24 = UIPropertiesHelper
				.getProperty("preference.notification.task.setting.24hours.title");
		String hours48 = UIPropertiesHelper
				.getProperty("preference.notification.task.setting.48hours.title");
		// Each pair is a label and the value stored under "ui.notification.task.setting", the
		// string form of a constant, so picking the second row stores
		// String.valueOf(ONE_DAY_SETTING).
		String[][] labelAndValues = new String[][] { { hours12, String.valueOf(IPreferenceConstants.TWELWE_HOURS_SETTING) },
				{ hours24, String.valueOf(IPreferenceConstants.ONE_DAY_SETTING) }, { hours48, String.valueOf(IPreferenceConstants.TWO_DAYS_SETTING) } };
		title = UIPropertiesHelper.getProperty("preference.notification.task.settings.title");
		// One column of buttons, framed in a group that carries the title.
		notificationSettingsEditor = new RadioGroupFieldEditor("ui.notification.task.setting",
				title, 1, labelAndValues, getFieldEditorParent(), true);

		addField(enableNotificationsEditor);
		addField(notificationSettingsEditor);
		// Must come after the radio editor is created, because setNotificationSettingsState
		// dereferences it.
		setNotificationSettingsState(notificationsEnabled);
	}

	@Override
	public void init(IWorkbench workbench) {
		notificationsEnabled = WorkplacePlugin.getDefault().getPreferenceStore()
				.getBoolean("ui.notification.task.enabled");
	}

	private void setNotificationSettingsState(boolean state) {
		notificationSettingsEditor.setEnabled(state, getFieldEditorParent());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The page receives change events from its field editors. Re-reading the checkbox here
		// greys out the radio group as soon as the box is unticked, before anything is saved.
		setNotificationSettingsState(enableNotificationsEditor.getBooleanValue());
		super.propertyChange(event);
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		// super resets the editors to the store's defaults first, so the checkbox value read here
		// is already the default.
		setNotificationSettingsState(enableNotificationsEditor.getBooleanValue());
	}

}
