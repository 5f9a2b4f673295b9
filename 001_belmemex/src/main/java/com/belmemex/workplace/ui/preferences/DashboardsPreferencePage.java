/*
 * Shows a preference page with one checkbox bound to DASHBOARDS_STARTUP_ENABLED in the plugin's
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

public class DashboardsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public DashboardsPreferencePage() {
        super(FieldEditorPreferencePage.FLAT);

        String description = UIPropertiesHelper.getProperty("preference.dashboard.description"); //$NON-NLS-1$
        String imageName = UIPropertiesHelper.getProperty("preference.dashboard.image"); //$NON-NLS-1$

        // The store has to be set before the page's controls are created, which the constructor
        // guarantees.
        setPreferenceStore(WorkplacePlugin.getDefault().getPreferenceStore());
        setDescription(description);
        setImageDescriptor(ImageFactory.getImageDescriptor(imageName));
    }

    @Override
    protected void createFieldEditors() {
        String title = UIPropertiesHelper.getProperty("preference.dashboard.startup.title"); //$NON-NLS-1$

        // An editor must be registered with addField, or the page never loads, stores or restores
        // its value.
        this.addField(new BooleanFieldEditor(IPreferenceConstants.DASHBOARDS_STARTUP_ENABLED, title,
                getFieldEditorParent()));
    }

    /**
     * Nothing is needed from the workbench because the constructor already sets the store.
     */
    public void init(IWorkbench workbench) {
        // Do nothing
    }
}
