/*
 * Preference page that shows a global space's name and description, lets the owner edit them, and
 * writes them back when OK is pressed. createContents builds a two-column grid of labels and text
 * fields. The fields are enabled only when the space's owner account matches the current account,
 * and updateData then fills them from the adapter. A modify listener on the name field revalidates
 * on every change, showing an error and marking the page invalid while the trimmed name is empty.
 * performOk passes the current texts and the owner's full name to the adapter.
 */
package com.belmemex.workplace.ui;

import com.belmemex.database.Personal;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;
import com.belmemex.workplace.util.ProcessLineBreaksHelper;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GlobalSpacePreferencePage extends PreferencePage {
	/**
	 * Read from the GSproperties settings when the page is created; a value that isn't an integer
	 * makes parseInt throw, so construction fails.
	 */
	private final int DESCRIPTION_LIMIT = Integer.parseInt(
			DialogPropertiesHelper.getProperty("description.limit", "GSproperties"));	
	IGlobalSpaceAdapter globalSpaceAdapter;
	private Text nameText;
	private Text descriptionText;
	
	public GlobalSpacePreferencePage(IGlobalSpaceAdapter g) {
		 super();
		
		globalSpaceAdapter = g;
		
		setTitle(WorkplacePlugin.getResourceString("GlobalSpacePreferencePage.titel"));
		setImageDescriptor(ImageFactory.getImageDescriptor(NewWorkspaceWizardPropertiesHelper.getProperty("image", "NewGlobalSpace")));
		// There are no Restore Defaults or Apply buttons, so changes are saved only through
		// performOk.
		noDefaultAndApplyButton();
	}
	
	
	protected Control createContents(Composite parent) {
		//parent panel
		Composite composite = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 5;
		layout.horizontalSpacing = 12;
		layout.marginHeight = 5;		
		layout.numColumns = 2;
		composite.setLayout(layout);
		
		//GlobalSpace name
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(WorkplacePlugin.getResourceString("GlobalSpacePreferencePage.name.label"));
		Text nameInfoText = new Text(composite, SWT.BORDER);		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);		
		nameInfoText.setLayoutData(gd);
		nameInfoText.setTextLimit(255);
		// Only the owner may edit: the owner account id string is compared with the current
		// account's id as a string.
		nameInfoText.setEnabled(globalSpaceAdapter.getGlobalSpaceInfo().getOwnerAccountId().equals(Personal.getAccount().getId().toString()));
		nameInfoText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String errorMessage = validateName();				
				setMessage(errorMessage, IMessageProvider.ERROR);
				setValid(errorMessage == null);
			}
		});
		nameText = nameInfoText;		
		
		//GlobalSpace description	
		Label descriptionLabel = new Label(composite, SWT.NONE);
		GridData gdLabel = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);		
		// Both the label and the text span 15 rows, which makes the description area tall.
		gdLabel.verticalSpan = 15;
		descriptionLabel.setLayoutData(gdLabel);
		descriptionLabel.setText(WorkplacePlugin.getResourceString("GlobalSpacePreferencePage.description.label"));
		
		Text descriptionInfoText = new Text(composite, SWT.V_SCROLL | SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData gdDescription = new GridData(GridData.FILL_BOTH);
		gdDescription.verticalSpan = 15;
		descriptionInfoText.setLayoutData(gdDescription);
		descriptionInfoText.setTextLimit(DESCRIPTION_LIMIT);
		descriptionInfoText.setEnabled(globalSpaceAdapter.getGlobalSpaceInfo().getOwnerAccountId().equals(Personal.getAccount().getId().toString()));
		descriptionText = descriptionInfoText;
		
		//fill in the current values
		updateData();
		
		return composite;
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible) {
			nameText.setFocus();
		}
	}
	
	private void updateData() {
		// setEditable here is separate from setEnabled in createContents, so a non-owner's fields
		// stay disabled even when they are made editable.
		if(null != globalSpaceAdapter) {
			nameText.setText(globalSpaceAdapter.getGlobalSpaceInfo().getName());			
			if(null != globalSpaceAdapter.getGlobalSpaceInfo().getDescription()) {
				// The helper converts line breaks in the stored description before it is
				// displayed.
				String descriptiontText = ProcessLineBreaksHelper.processLineBreaks(globalSpaceAdapter.getGlobalSpaceInfo().getDescription());
				
				descriptionText.setText(descriptiontText);
			} else {
				descriptionText.setText("");
			}
						
			nameText.setEditable(true);
			descriptionText.setEditable(true);			
		} else {			
			nameText.setEditable(false);
			descriptionText.setEditable(false);
		}
	}

	private String validateName() {
		String errorMessage = null;
	
		// Only a blank name is rejected here; length is already capped at 255 by the text limit.
		String name = nameText.getText().trim();		
		if(0 == name.length()) {
			errorMessage = WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.nameIsEmptyError");
		}
		
		return errorMessage;
	}
	
	public boolean performOk() {
		// nameText is null until createContents has run, so pressing OK on a page that was never
		// shown stores nothing.
		if(null != nameText) {			
			globalSpaceAdapter.setGlobalSpaceProperties(globalSpaceAdapter.getGlobalSpaceInfo().getOwnerFullName(),
					nameText.getText(), descriptionText.getText(), true);
		}
		return true;
	}
	
}
