/*
 * Wizard page where the user picks a deployment package file; it shows the model version and
 * provider read from that file and the analysis text the global space adapter returns for the
 * package bytes. The page is complete only while validateDeploymentPackage finds no problem with
 * the chosen file. The banner image is kept in a static field shared by all instances and is
 * created again when missing or disposed. After the page completes, the owning wizard reads the
 * package through getModelBinary.
 */
package com.belmemex.workplace.ui;

import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.ModelInfo;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DeployModelMainPage extends WizardPage {

	private IGlobalSpaceAdapter gsAdapter;
	private Text selectedFileText;
	private Text modelVersionText;
	private Text modelProviderText;
	private Text analyzeLogText;
	/**
	 * Null until the user picks a file; validation, the info fields and getModelBinary all read
	 * it.
	 */
	private File selectedFile;
	/**
	 * A static field, so all instances share it; it is created on the first construction and
	 * reused afterwards.
	 */
	public static Image pageImage ;
	
	protected DeployModelMainPage(IGlobalSpaceAdapter gsAdapter) {
	    super(DeployModelMainPage.class.getName(), 
	    		 WorkplacePlugin.getResourceString("DeployModelWizard.pageTitle"), null );
	    readInitProperties();
		this.gsAdapter = gsAdapter;
	    
	    // The shared page image is overlaid on the standard title banner image.
	    if (pageImage != null) {
			Image typeIcon = JFaceResources.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER);
	    	setImageDescriptor(new OverlayImageDescriptor(typeIcon, pageImage));
	    }
    }
    
    private void readInitProperties()
    {
    	// Creates the shared image when it was never made or has been disposed; otherwise the
    	// existing one is reused.
    	if (pageImage == null || pageImage.isDisposed()) {
    		String imageRef = DialogPropertiesHelper.getProperty("image", "deploy");
    		pageImage = ImageFactory.getImageDescriptor(imageRef).createImage();
    	}
    }
	
	/**
	 * Creates the inputs fields and buttons in the dialog.
	 * 
	 * @param parent Composite
	 */
	public void createControl(Composite parent)
	{
		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		mainComposite.setLayout(layout);

		// In the four-column grid, this label and the browse button each span three rows at the
		// edges, leaving the middle two columns for the file name and the version and provider
		// rows; the separator, log label and log text then span all four columns.
		Label selectFileLabel = new Label(mainComposite, SWT.NONE);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		data.verticalSpan = 3;
		selectFileLabel.setLayoutData(data);
		selectFileLabel.setText(WorkplacePlugin.getResourceString("NewGlobalSpaceDialog.deploymentPackageRadio"));

		// Read-only, so the file can only be set through the browse button.
		selectedFileText = new Text(mainComposite, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		selectedFileText.setLayoutData(data);

		Button browseButton = new Button(mainComposite, SWT.NONE);
		data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		data.verticalSpan = 3;
		browseButton.setLayoutData(data);
		browseButton.setText(WorkplacePlugin.getResourceString("NewGlobalSpaceDialog.browseButton"));

		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				onFileChooseButton(event);
			}
		});
		browseButton.setFocus();
		
		Label modelVersionLabel = new Label(mainComposite, SWT.NONE);
		modelVersionLabel.setText(WorkplacePlugin.getResourceString("GlobalSpaceViewControl.bmVersionlabel"));
		
		modelVersionText = new Text(mainComposite, SWT.READ_ONLY);
		modelVersionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label modelProviderLabel = new Label(mainComposite, SWT.NONE);
		modelProviderLabel.setText(WorkplacePlugin.getResourceString("GlobalSpaceViewControl.bmProviderlabel"));

		modelProviderText = new Text(mainComposite, SWT.READ_ONLY);
		modelProviderText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label separator = new Label(mainComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = 4;
		separator.setLayoutData(data);
		
		Label analyzeLogLabel = new Label(mainComposite, SWT.NONE);
		data = new GridData();
		data.horizontalSpan = 4;
		analyzeLogLabel.setLayoutData(data);
		analyzeLogLabel.setText(WorkplacePlugin.getResourceString("DeployModelWizard.analyzeLogLabel"));
		
		analyzeLogText = new Text(mainComposite, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
		data = new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = 4;
		analyzeLogText.setLayoutData(data);
		
		this.setControl(mainComposite);

		this.setMessage(WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.jarIsNotSpecified"));
		// No file is chosen yet, so validate marks the page incomplete; with false it sets the
		// message to null rather than showing an error.
		validate(false);
	}

	protected void onFileChooseButton(SelectionEvent event) {
		// The previous file pre-fills the dialog; a cancelled or blank choice returns null and
		// leaves everything unchanged.
		File file = getFile(selectedFile);
		if(file != null){
			selectedFileText.setText(file.getName());
			selectedFileText.setToolTipText(file.getAbsolutePath());
			this.selectedFile = file;
			// Shows an error when the file is invalid, but the info fields below are still filled
			// from it.
			validate(true);
			
			try {
				// The file is opened twice, once for model info and once for the bytes to analyse;
				// if it is not found, the exception is swallowed and the fields keep their earlier
				// text.
				ModelInfo modelInfo = DeploymentPackageHelper.getModelInfo(new FileInputStream(selectedFile));
				modelVersionText.setText(modelInfo.getVersion());
				modelProviderText.setText(modelInfo.getProvider());
				
				StringBuffer analyzeInfo = gsAdapter.analyzeDatabaseBeforeUpdate(DeploymentPackageHelper.toBytes(new FileInputStream(selectedFile)));
				analyzeLogText.setText(analyzeInfo.toString());
			} catch (FileNotFoundException e) { }
		}
	}

	/**
	 * Gets the file.
	 * 
	 * @param selectedFile Describes a path to the file
	 * @return the selected file
	 */
	private File getFile(File selectedFile)
	{
		File result = null;
		FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);

		if (selectedFile != null)
		{
			dlg.setFileName(selectedFile.getPath());
		}
		dlg.setFilterExtensions(DeploymentPackageHelper.EXTENSIONS);
		
		// open returns null when the dialog is cancelled; a name that is blank after trimming also
		// yields null.
		String fileName = dlg.open();
		if (fileName != null)
		{
			fileName = fileName.trim();
			if (fileName.length() > 0)
			{
            	result = new File(fileName);
			}
		}
		return result;
	}


	/**
	 * Validates the form content.
	 * 
	 * @param updateMessage boolean Describes whether the message should be updated
	 */
	private boolean validate(boolean updateMessage)
	{
		String message = null;
		
		// The page is complete only when the package check returns no message; with updateMessage
		// true the message is shown as an error, otherwise the message is cleared.
		if (message == null) 
		{
			// Check upload jar file.
			message = validateDeploymentPackage();
		}
		
		//If updateMessage is true, then update the mesage.
		if (updateMessage && message != null)
			this.setMessage(message, ERROR);
		else
			this.setMessage(null);

		this.setPageComplete(message == null);
		return (message == null);
	}
	
	/**
	 * Validates the deploy package.
	 * 
	 * @return String
	 */
	public String validateDeploymentPackage()
	{
		// Returns null for a valid package, or a message for no file chosen, a file that does not
		// exist, or a file that DeploymentPackageHelper.validate rejects by throwing.
		String message = null; 
		if (this.selectedFile == null) 
			message = WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.jarIsNotSpecified");
		else
		{
			if (!this.selectedFile.exists())
				message = WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.jarIsNotFound", 
					new String[] { this.selectedFile.getName() });
			else
			{
				try
				{
					DeploymentPackageHelper.validate(this.selectedFile.getAbsolutePath());
				}
				catch(Exception e)
				{
					message = WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.jarIsInvalid", 
							new String[] { this.selectedFile.getName() });
				}
			}
		}
		return message;
	}

	/**
	 * Returns null if the file cannot be found when read; the wizard passes the result to
	 * updateDatabase.
	 */
	public byte[] getModelBinary()
	{
		byte[] modelBinary = null;
		try {
			modelBinary = DeploymentPackageHelper.toBytes(new FileInputStream(this.selectedFile));
		} catch (FileNotFoundException e) { }
		return modelBinary;
	}
	
}
