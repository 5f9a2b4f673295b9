/*
 * A field-editor preference page that binds seven settings (six checkboxes and one two-choice
 * radio group) to keys in the plugin preference store, with labels read from UI properties. The
 * constructor sets the store, description and image. createFieldEditors builds each editor on the
 * grid parent and registers it with addField, after which the base class loads, shows and stores
 * their values.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 
 * This preference page is used by the Workplace project to create its
 * preferences.
 *
 */
public class WorkplacePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Each editor is created and passed to addField in createFieldEditors; these fields keep
	 * references to them.
	 */
	private BooleanFieldEditor mShowGSFieldEditor;
    private BooleanFieldEditor mOpenInAllMyWSFieldEditor;
    private RadioGroupFieldEditor mSendKeyFieldEditor;
    private BooleanFieldEditor mConfirmBeforeExitFieldEditor;
    private BooleanFieldEditor mShowResourceFieldEditor;
    private BooleanFieldEditor mShowRelationshipPaneFieldEditor;
    private BooleanFieldEditor mAutoAcceptInvitationsFieldEditor;

    /**
     * Constructor.
     */
    public WorkplacePreferencePage() {
        // GRID layout makes all field editors share one column grid on the page.
        super(FieldEditorPreferencePage.GRID);

        String descriptionText = UIPropertiesHelper.getProperty("preference.description"); //$NON-NLS-1$
        String imageName = UIPropertiesHelper.getProperty("preference.image.name"); //$NON-NLS-1$

        // The field editors load and store their values through this store, so it must be set
        // before the page contents are created.
        setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
        setDescription(descriptionText);
        setImageDescriptor(ImageFactory.getImageDescriptor(imageName));
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
     */
    @Override
    protected void createFieldEditors() {
        final String showGSTitle = UIPropertiesHelper.getProperty("preference.globalspace.show.title"); //$NON-NLS-1$
        mShowGSFieldEditor = new BooleanFieldEditor("ui.globalspace.show", showGSTitle, //$NON-NLS-1$
                getFieldEditorParent());

        final String openInAllMyWSTitle = UIPropertiesHelper.getProperty("preference.all.my.ws.open.title"); //$NON-NLS-1$
        mOpenInAllMyWSFieldEditor = new BooleanFieldEditor("ui.allmyspaces.open", openInAllMyWSTitle, //$NON-NLS-1$
                getFieldEditorParent());

        final String sendKeyTitle = UIPropertiesHelper.getProperty("preference.sendkey.title"); //$NON-NLS-1$
        final String sendKeyEnterTitle = UIPropertiesHelper.getProperty("preference.sendkey.enter.title"); //$NON-NLS-1$
        final String sendKeyCtrlEnterTitle = UIPropertiesHelper.getProperty("preference.sendkey.ctrlenter.title"); //$NON-NLS-1$
        // Each pair is a label followed by its stored value: the Enter option stores "0" and the
        // Ctrl+Enter option stores "1" under ui.discussion.sendKey.
        final String[][] sendKeyOptions = new String[][] { { sendKeyEnterTitle, "0" }, //$NON-NLS-1$
                { sendKeyCtrlEnterTitle, "1" } //$NON-NLS-1$
        };
        // The 2 is the column count, so both send-key options sit side by side in one row.
        mSendKeyFieldEditor = new RadioGroupFieldEditor("ui.discussion.sendKey", sendKeyTitle, 2, sendKeyOptions, //$NON-NLS-1$
                getFieldEditorParent());

        final String confirmOnExitTitle = UIPropertiesHelper.getProperty("preference.confirmonexit.title"); //$NON-NLS-1$
        // This string is the preference key used as is, stored in the same plugin store as the
        // other editors.
        mConfirmBeforeExitFieldEditor = new BooleanFieldEditor(
        		"EXIT_PROMPT_ON_CLOSE_LAST_WINDOW", confirmOnExitTitle, getFieldEditorParent()); //$NON-NLS-1$

        final String showResourcesTitle = UIPropertiesHelper.getProperty("preference.resources.show.title"); //$NON-NLS-1$
        mShowResourceFieldEditor = new BooleanFieldEditor("ui.folder.create.showResource", showResourcesTitle, //$NON-NLS-1$
                getFieldEditorParent());

        final String relationshipPaneShow = UIPropertiesHelper.getProperty("preference.relationship.pane.show"); //$NON-NLS-1$
        mShowRelationshipPaneFieldEditor = new BooleanFieldEditor("ui.relationship.pane.show", //$NON-NLS-1$
                relationshipPaneShow, getFieldEditorParent());

        final String autoAcceptTitle = UIPropertiesHelper.getProperty("preference.autoaccept.title"); //$NON-NLS-1$
        // The key string is used as the preference name exactly as written, even though it reads
        // like a title.
        mAutoAcceptInvitationsFieldEditor = new BooleanFieldEditor("invitation.autoaccept.title", //$NON-NLS-1$
                autoAcceptTitle, getFieldEditorParent());

        // Only editors passed to addField are loaded, stored and reset by the base class; they
        // appear on the page in the order they were created.
        addField(mShowGSFieldEditor);
        addField(mOpenInAllMyWSFieldEditor);
        addField(mSendKeyFieldEditor);
        addField(mConfirmBeforeExitFieldEditor);
        addField(mShowResourceFieldEditor);
        addField(mShowRelationshipPaneFieldEditor);
        addField(mAutoAcceptInvitationsFieldEditor);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(final IWorkbench workbench) {
        // Unused.
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    @Override
    public boolean performOk() {
        // The base call stores the editors' values; its result is discarded and true is returned,
        // so the page never blocks closing.
        super.performOk();
        return true;
    }
}
