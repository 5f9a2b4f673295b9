/*
 * Builds a two-column form with a single-line name field and a multi-line description field for a
 * dynamic space. Both fields are enabled only when the adapter's connection permits "DynamicSpace"
 * "Modify". Each name edit first runs validateName, which stores an error message or null, and
 * then forwards the event to the extra name listeners. Callers read getMessage after an edit to
 * decide whether the name is acceptable.
 */
package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Base control used to enter dynamic space name and description
 */
public class NewDynamicSpaceControl extends Composite {
	/**
	 * Null while the name is acceptable; otherwise the resource-string error set by the last
	 * validateName call.
	 */
	private String message;
	private Text nameText;
	private Text descriptionText;
	private IDynamicSpaceAdapter dynamicSpaceAdapter;
	/**
	 * Listeners are called in the order they were added, so a listener added twice is called
	 * twice; null entries are skipped when the name changes.
	 */
	private List nameModifyListeners = new ArrayList();

	public void addNameModifyListener(ModifyListener listener) {
		nameModifyListeners.add(listener);
	}
	
	
	public void removeNameModifyListener(ModifyListener listener) {
		nameModifyListeners.remove(listener);
	}
	
	/**
	 * The adapter must be non-null, because createControl, called here, dereferences it to set the
	 * fields' enabled state.
	 */
	public NewDynamicSpaceControl(IDynamicSpaceAdapter dynamicSpaceAdapter, Composite parent, int style) {
		super(parent, style);
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
		createControl();
	}
	
	public void createControl() {
	    GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 5;
		gridLayout.horizontalSpacing = 12;
		gridLayout.marginHeight = 5;
		gridLayout.numColumns = 2;
		setLayout(gridLayout);
		Label nameLabel = new Label(this, SWT.NONE);
		nameLabel.setText(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.nameLabel")); //$NON-NLS-1$
		nameText = new Text(this, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameText.setTextLimit(255);
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Validation runs before the extra listeners, so a listener that reads getMessage
				// sees the result for the new text.
				onNameModfied(e);
				
				// call additional name modify listeners
				for(int i=0; i < nameModifyListeners.size(); i++) {
					ModifyListener listener = (ModifyListener)nameModifyListeners.get(i);
					if(listener != null) {
						listener.modifyText(e);
					}
				}
			}
		});
		nameText.setEnabled(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Modify"));
		
		Label descriptionLabel = new Label(this, SWT.NONE);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.verticalSpan = 15;
		descriptionLabel.setLayoutData(gridData);
		descriptionLabel.setText(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.descriptionLabel")); //$NON-NLS-1$
		descriptionText = new Text(this, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.verticalSpan = 15;
		descriptionText.setLayoutData(gridData);
		descriptionText.setTextLimit(2048);
		descriptionText.setEnabled(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Modify"));
	}
	
	protected void onNameModfied(ModifyEvent e) {
		validateName();
	}
	
	public void validateName() {
	    String newMessage = null;
		if (nameText.getText().trim().length() == 0) {
		    newMessage = WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.nameIsEmptyError"); //$NON-NLS-1$
		}
		// This check runs after the empty check, but the two cannot both match: "  " gives the
		// empty-name error, "A & B" gives the ampersand error, and "Team" gives null, clearing any
		// earlier error.
		if(nameText.getText().indexOf('&') >= 0) {
			newMessage = WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.nameWithAmpersandError");
		}
		setMessage(newMessage);
	}
	

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}


	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String getDsName() {
		return nameText.getText();
	}
	
	public void setDsName(String name) {
		// Setting the text fires the name modify listener, so this also revalidates and notifies
		// the extra listeners.
		nameText.setText(name);
	}
	
	public String getDsDescription() {
		return descriptionText.getText();
	}
	
	public void setDsDescription(String description) {
		descriptionText.setText(description);
	}
}
