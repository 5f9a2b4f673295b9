/*
 * Preference page with two checkboxes that decide whether the dashboard and the contacts view open
 * at startup. The constructor binds the page to the workplace plugin's preference store. The
 * BooleanFieldEditors load their values from that store, and the field editor page writes them
 * back on OK or apply.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class StartUpPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public StartUpPreferencePage() {
		// GRID lays the field editors out with their labels and controls aligned in columns.
		super(GRID);
		String description = UIPropertiesHelper.getProperty("preference.startup.description");
		String url = UIPropertiesHelper.getProperty("preference.startup.image");
		super.setPreferenceStore( WorkplacePlugin.getDefault().getPreferenceStore() );
		super.setDescription(description);
		super.setImageDescriptor(ImageFactory.getImageDescriptor(url));
	}

	@Override
	protected void createFieldEditors() {
		String title = UIPropertiesHelper.getProperty("preference.dashboard.startup.title");
		BooleanFieldEditor openDashboard = new BooleanFieldEditor( 
				"ui.dashboard.startup.enabled", title, getFieldEditorParent() );
		addField( openDashboard );
		
		title = UIPropertiesHelper.getProperty("preference.contacts.startup.title");
		BooleanFieldEditor openContactsView = new BooleanFieldEditor( 
				"ui.contactPageBook.autostartup", title, getFieldEditorParent() );
		addField( openContactsView );
	}

	/**
	 * There is nothing to set up because the store is bound in the constructor.
	 */
	public void init(IWorkbench workbench) {
	}
}
