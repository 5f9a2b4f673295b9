/*
 * Builds a workbench preference page whose controls are JFace field editors, each bound to one key
 * in the plugin's preference store. The constructor attaches the store, the description and the
 * image. The framework later calls createFieldEditors, which reads each label from
 * UIPropertiesHelper, creates five editors under the page's field editor parent and registers them
 * with addField so the base page loads, defaults and stores their values.
 */
package com.belmemex.workplace.ui;

import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Workplace application preference page plugin.
 */
public class WorkplacePreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

	private BooleanFieldEditor mShowGSFieldEditor;
	private RadioGroupFieldEditor mSendKeyFieldEditor;
	private BooleanFieldEditor mConfirmBeforeExitFieldEditor;
	private BooleanFieldEditor mShowResourceFieldEditor;
	private BooleanFieldEditor mShowRelationshipPaneFieldEditor;

	/**
     * Constructor.
     */
    public WorkplacePreferencePage() {
        // GRID puts the editors' controls into one shared grid layout, so labels and inputs line
        // up across all five editors.
        super(FieldEditorPreferencePage.GRID);

        String description = UIPropertiesHelper
                .getProperty("preference.description");
        String imageName = UIPropertiesHelper.getProperty("preference.image.name");

        // The store must be set before the page's controls are created, because the base page
        // gives this store to each registered editor when it loads their values.
        setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
        setDescription(description);
        setImageDescriptor(ImageFactory.getImageDescriptor(imageName));
    }

    /**
     * Create fields.
     */
    @Override
    protected void createFieldEditors() {
        String showGSTitle = UIPropertiesHelper
                .getProperty("preference.globalspace.show.title");
		mShowGSFieldEditor = new BooleanFieldEditor(
                "ui.globalspace.show", showGSTitle,
                getFieldEditorParent());

        String sendKeyTitle = UIPropertiesHelper.getProperty("preference.sendkey.title");
        String enterTitle = UIPropertiesHelper.getProperty("preference.sendkey.enter.title");
        String ctrlEnterTitle = UIPropertiesHelper.getProperty("preference.sendkey.ctrlenter.title");
		// Each row pairs a display label with the string saved under the key: choosing the
		// Ctrl+Enter label writes "1" to ui.discussion.sendKey, and choosing the Enter label
		// writes "0".
		String[][] sendKeyChoices = { { enterTitle, "0" },
				{ ctrlEnterTitle, "1" } };
		// The 2 is the column count, so both radio choices sit side by side on one row.
		mSendKeyFieldEditor = new RadioGroupFieldEditor(
                "ui.discussion.sendKey", sendKeyTitle, 2,
                sendKeyChoices, getFieldEditorParent());

        String confirmExitTitle = UIPropertiesHelper
                .getProperty("preference.confirmonexit.title");
		mConfirmBeforeExitFieldEditor = new BooleanFieldEditor(
                "EXIT_PROMPT_ON_CLOSE_LAST_WINDOW",
                confirmExitTitle, getFieldEditorParent());

        String showResourcesTitle = UIPropertiesHelper.getProperty("preference.resources.show.title");
		mShowResourceFieldEditor = new BooleanFieldEditor(
                "ui.folder.create.showResource", showResourcesTitle,
                getFieldEditorParent());

        String showRelationshipTitle = UIPropertiesHelper.getProperty("preference.relationship.pane.show");
		mShowRelationshipPaneFieldEditor = new BooleanFieldEditor(
                "ui.relationship.pane.show",
                showRelationshipTitle, getFieldEditorParent());

		// Only editors passed to addField are loaded, reset to defaults and saved with the page.
		addField(mShowGSFieldEditor);
		addField(mSendKeyFieldEditor);
		addField(mConfirmBeforeExitFieldEditor);
		addField(mShowResourceFieldEditor);
		addField(mShowRelationshipPaneFieldEditor);
    }

    /**
     * {@inheritDoc} See IWorkbenchPreferencePage.init().
     */
    public void init(IWorkbench aWorkbench) {
    }
}
