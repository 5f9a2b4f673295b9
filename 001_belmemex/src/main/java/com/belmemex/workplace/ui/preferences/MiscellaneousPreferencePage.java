/*
 * Shows a preference page with one checkbox bound to DND_DRAG_FINISH_CLEANUP in the plugin's
 * preference store. JFace loads, stores and resets that checkbox through the editor registered in
 * createFieldEditors.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MiscellaneousPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    
    public MiscellaneousPreferencePage() {
        super(FieldEditorPreferencePage.FLAT);

        String description = UIPropertiesHelper.getProperty("preference.miscellaneous.description"); //$NON-NLS-1$
        
        setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
        setDescription(description);
        // The image comes from a fixed file name, while the description is looked up through
        // UIPropertiesHelper.
        setImageDescriptor(ImageFactory.getImageDescriptor("belmemex-48.png"));
    }

    @Override
    protected void createFieldEditors() {
        String title = UIPropertiesHelper.getProperty("preference.miscellaneous.dnd.drag.finish.clean.title"); //$NON-NLS-1$

        // An editor must be registered with addField, or the page never loads, stores or restores
        // its value.
        this.addField(new BooleanFieldEditor(IPreferenceConstants.DND_DRAG_FINISH_CLEANUP, title,
                getFieldEditorParent()));
    }

    /**
     * Nothing is needed from the workbench because the constructor already sets the store.
     */
    public void init(IWorkbench workbench) {
        // Do nothing
    }
}
