/*
 * Wizard page that collects a name and description for a new dynamic space. When the wizard's
 * isGlobalspaceSetupVisible flag is set, it also asks whether to create a new global space or join
 * an existing one picked from a combo. Each name edit runs validate, which sets the error message
 * and completion from validateName alone. The picked global space is kept in gsAdapter.
 * getGlobalSpaceAdapter returns it only while the select radio is on, and getNextPage and
 * canFlipToNextPage use that to decide where the wizard goes next.
 */
package com.belmemex.workplace.init;

import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewWorkspacePage extends WizardPage {
	public static String ID = "new_dynamic_space";

	private String titleMessage;
	private String titleDescr;
	private Text nameText;
	private Text descriptionText;
	private Image pageImage;
	private Combo gsNameCombo;
	private Button createGsRadio;
	private Button selectGsRadio;
	/**
	 * Starts as the adapter passed to the constructor and is overwritten whenever a combo entry is
	 * selected.
	 */
	private IGlobalSpaceAdapter gsAdapter;
	private NewWorkspaceWizard wizard;

	/**
	 * Constructor for NewWorkspacePage.
	 */
	public NewWorkspacePage(NewWorkspaceWizard wizard, IGlobalSpaceAdapter gsAdapter) {
		super(ID);
		readInitProperties();
		setTitle(titleMessage);
		this.wizard = wizard;
		this.gsAdapter = gsAdapter;
		setImageDescriptor(ImageFactory.getImageDescriptor(NewWorkspaceWizardPropertiesHelper.getProperty("image", "NewWorkspace")));
		setDescription(titleDescr);
	}

	private void readInitProperties(){
		titleMessage = NewWorkspaceWizardPropertiesHelper.getProperty("pageTitle", "NewWorkspace");
		pageImage = ImageFactory.getImage(NewWorkspaceWizardPropertiesHelper.getProperty("image", "NewWorkspace"));
		titleDescr = NewWorkspaceWizardPropertiesHelper.getProperty("description", "NewWorkspace");
	}
	
	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glayout = new GridLayout();
		glayout.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
		glayout.horizontalSpacing = 12;
		glayout.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT.getValue();
		glayout.numColumns = 2;
		composite.setLayout(glayout);
		// Name area
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.nameLabel"));
		Text nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
                validate(true);			
			}
		});
		nameText.setTextLimit(255);
		this.nameText = nameText;
		// Description area
		Label descLabel = new Label(composite, SWT.NONE);
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING); 
		gd.verticalSpan = 20;
		descLabel.setLayoutData(gd);
		descLabel.setText(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.descriptionLabel"));
		Text text = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		gd = new GridData(GridData.FILL_BOTH); 
		gd.verticalSpan = 20;
		text.setLayoutData(gd);
		text.setTextLimit(2048);
		descriptionText = text;
		// The global-space controls exist only when the wizard flag is set. Every later use of
		// selectGsRadio is guarded by the same flag.
		if(wizard.isGlobalspaceSetupVisible){
			Label globalSpaceLabel = new Label(composite, SWT.NONE);
			GridData gd1 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
			gd1.verticalSpan = 3;
			globalSpaceLabel .setLayoutData(gd1);
			globalSpaceLabel .setText(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.globalSpaceLabel"));		

			createGsRadio = new Button(composite, SWT.RADIO);
			createGsRadio.setText(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.newGlobalSpaceButton"));
			createGsRadio.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate(true);
					gsNameCombo.setEnabled(false);
				}
			});
			selectGsRadio = new Button(composite, SWT.RADIO);
			selectGsRadio.setText(WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.selectGlobalSpaceButton"));  
			selectGsRadio.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate(true);
					gsNameCombo.setEnabled(true);				
				}
			});
			Combo combo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
			combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			gsNameCombo = combo;
			// Copied into a new list so the sort below does not touch the collection held by
			// SpacesService.
			List<IGlobalSpaceAdapter> globalSpaces = new ArrayList<IGlobalSpaceAdapter>(SpacesService.getInstance().getGlobalSpaces());
			if(globalSpaces.size() != 0){
				int selectionIndex = 0;
				int selIndex = 0;
				Collections.sort(globalSpaces, simpleComparator);
				for(IGlobalSpaceAdapter gs : globalSpaces){
					combo.add(gs.toString());
					// Each adapter is stored on the combo under its item index as a string, for
					// example "0", "1", "2", so onSelectGlobalSpace can map an index back to its
					// adapter.
					combo.setData(new Integer(combo.getItemCount() - 1).toString(), gs);
					// If several spaces are marked default, the last one wins. Example: three
					// sorted spaces with the second marked default give selIndex 1.
					if(gs.isDefaultGlobalSpace())
						selIndex = selectionIndex;
					selectionIndex ++;
				}
				combo.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						onSelectGlobalSpace((Combo) e.getSource());				
					}
				});
				// SWT's select does not fire a selection event, so gsAdapter is set by calling
				// onSelectGlobalSpace directly.
				combo.select(selIndex);				
				onSelectGlobalSpace(combo);	
				selectGsRadio.setSelection(true);
			}
			else {
				combo.setEnabled(false);
				selectGsRadio.setEnabled(false);
				createGsRadio.setSelection(true);
			}
		}			
		setControl(composite);
		validate(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) nameText.setFocus();
	}


	/**
	 * Looks up the adapter under the selected index string. An index with no stored data gives
	 * null.
	 */
	protected void onSelectGlobalSpace(Combo combo) {
		gsAdapter = (IGlobalSpaceAdapter) combo.getData(new Integer(combo.getSelectionIndex()).toString());
	}

	protected void onNameModfied(ModifyEvent e) {
		validateName();	
	}

	private void validate(boolean updateStatusLine){
		String errorMessage = null;
		if(errorMessage == null)
			errorMessage = validateName();
		if (updateStatusLine && errorMessage != null) {
			setMessage(null);
			setMessage(errorMessage, WizardPage.ERROR);
		} else {
			setMessage(null);
		}
		setPageComplete(errorMessage == null);
	}
	
	private String validateName(){
		if (nameText.getText().trim().length() == 0)
			return WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.nameIsEmptyError");
		// Names containing an ampersand are rejected.
		if(nameText.getText().indexOf('&') >= 0){
			return WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.nameWithAmpersandError");
		}
		return null;
	}
	/**
	 * With a valid name and a chosen global space, the next page is always reachable; with no
	 * global space, the default WizardPage rule applies.
	 */
	@Override
	public boolean canFlipToNextPage()
	{
		if(validateName() == null)
		{
			return getGlobalSpaceAdapter() == null ? super.canFlipToNextPage() : true;
		}
		return false;
	}
	
	/**
	 * Joining an existing global space jumps to the page registered as AddFoldersWizardPage;
	 * otherwise the wizard's normal page order is used.
	 */
	public IWizardPage getNextPage() {
		if(wizard.isGlobalspaceSetupVisible && selectGsRadio.getSelection())
			return wizard.getPage("com.belmemex.workplace.init.AddFoldersWizardPage");
		else
			return super.getNextPage();
	}

	public String getDsName() {
		return nameText.getText();
	}

	public String getDsDescription() {
		return descriptionText.getText();
	}

	/**
	 * When the setup controls are hidden, the service's default global space is returned instead
	 * of any selection.
	 */
	public IGlobalSpaceAdapter getGlobalSpaceAdapter() {
		if(wizard.isGlobalspaceSetupVisible)
			return (selectGsRadio.getSelection()) ? gsAdapter : null;
		else
			return SpacesService.getInstance().getDefaultGSAdapter();
	}
	
	private static final Comparator simpleComparator = new ObjectByToStringComparator();
}
