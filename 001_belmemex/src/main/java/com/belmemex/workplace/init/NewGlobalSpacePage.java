/*
 * Wizard page that collects a name, a description and a model package file for a new global space,
 * then turns them into a GlobalSpaceInfo. createControl builds the form and wires every input to
 * validate. validate checks the name first and then the package file, and sets the page's error
 * message and completion flag. The chosen package is held in selectedFile: it starts as the
 * standard model jar found in the plug-in bundle, is cleared when the deployment-package radio is
 * picked, and is replaced by the file the browse dialog returns. The instance getGlobalSpaceInfo
 * reads the widgets, so it needs createControl to have run.
 */
package com.belmemex.workplace.init;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.ModelInfo;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewGlobalSpacePage extends WizardPage
{
	private static final Log log = LogService
			.getLog(NewGlobalSpacePage.class);
	/**
	 * Page name passed to the WizardPage constructor.
	 */
	public static String ID = "global_space";
	/**
	 * Static, so one image is shared by every instance of the page; readInitProperties creates it
	 * at most once, on the first construction.
	 */
	public static Image pageImage;

	private NewWorkspaceWizard wizard;
	private Text nameText;
	private Text descriptionText;
	private Text selectedFileName;
	private File selectedFile;
	@SuppressWarnings("unused")
	private FileFieldEditor fileSelectionArea;

	private Button standardRadio;
	private Button deploymentPackageRadio;
	private Button browseButton;

	protected NewGlobalSpacePage(NewWorkspaceWizard wizard)
	{
		super(ID, WorkplacePlugin
				.getResourceString("NewDyanmicSpaceWizard.page2Title"), null);
		// Must run before the null check below, or the banner overlay would be skipped on the
		// first construction.
		readInitProperties();
		this.wizard = wizard;
		if (pageImage != null)
		{
			Image img = JFaceResources
					.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER);
			setImageDescriptor(new OverlayImageDescriptor(img, pageImage));
		}
		setDescription(WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.nameIsEmptyError"));
	}

	private static final String STANDARD_JAR_NAME = "com.belmemex.models.standard.jar";

	private void readInitProperties()
	{
		if (pageImage == null)
		{
			pageImage = ImageFactory.getImageDescriptor(
					NewWorkspaceWizardPropertiesHelper.getProperty("image",
							"NewGlobalSpace")).createImage();
		}
	}

	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glayout = new GridLayout();
		glayout.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
		glayout.horizontalSpacing = 12;
		glayout.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT.getValue();
		glayout.numColumns = 3;
		composite.setLayout(glayout);
		// Name area
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(WorkplacePlugin
				.getResourceString("NewGlobalSpaceDialog.nameLabel"));
		Text nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameText.setTextLimit(255);
		nameText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				validate(true);
			}
		});
		nameText.setFocus();
		nameText.setTextLimit(255);
		this.nameText = nameText;
		
		// Empty label in the third column spanning 21 rows, the name row plus the 20 description
		// rows. It keeps the name and description fields in column two, and the radios further
		// down can then span columns two and three.
		Label separator = new Label(composite, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.verticalSpan = 21;
		separator.setLayoutData(gd1);
		// Description area
		Label descLabel = new Label(composite, SWT.NONE);
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		gd.verticalSpan = 20;
		descLabel.setLayoutData(gd);
		descLabel.setText(WorkplacePlugin
				.getResourceString("NewGlobalSpaceDialog.descriptionLabel"));
		Text text = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL
				| SWT.WRAP);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		gd.verticalSpan = 20;
		text.setLayoutData(gd);
		text.setTextLimit(2048);
		descriptionText = text;

		// Spans three rows: the standard radio, the deployment-package radio, and the row with the
		// file name field and the browse button.
		Label businessModelLabel = new Label(composite, SWT.NONE);
		GridData gd2 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		gd2.verticalSpan = 3;
		businessModelLabel.setLayoutData(gd2);
		businessModelLabel.setText(WorkplacePlugin.getResourceString("NewGlobalSpaceDialog.businessModelLabel"));
		standardRadio = new Button(composite, SWT.RADIO);
		GridData gdradio1 = new GridData();
		gdradio1.horizontalSpan = 2;
		standardRadio.setLayoutData(gdradio1);
		standardRadio.setSelection(true);
		standardRadio.setText(WorkplacePlugin
				.getResourceString("NewGlobalSpaceDialog.standardRadio"));
		// Choosing the standard model discards any browsed file, goes back to the bundled jar and
		// locks the browse button.
		standardRadio.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				selectedFileName.setText(new String());
				selectedFile = getStandardModel();
				browseButton.setEnabled(false);
				validate(true);
			}

		});
		deploymentPackageRadio = new Button(composite, SWT.RADIO);
		GridData gdradio2 = new GridData();
		gdradio2.horizontalSpan = 2;
		deploymentPackageRadio.setLayoutData(gdradio2);
		deploymentPackageRadio.setText(WorkplacePlugin
				.getResourceString("NewGlobalSpaceDialog.deploymentPackageRadio"));
		// Clearing selectedFile keeps the page incomplete, because validateDeploymentPackage
		// reports no jar until a file is browsed.
		deploymentPackageRadio.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				selectedFileName.setText(new String());
				selectedFile = null;
				browseButton.setEnabled(true);
				validate(true);
			}
		});
		text = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		selectedFileName = text;
		Button browseButton = new Button(composite, SWT.NONE);
		browseButton.setText(WorkplacePlugin
				.getResourceString("NewGlobalSpaceDialog.browseButton"));
		browseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				onFileChooseButton(e);
			}

		});
		this.browseButton = browseButton;

		// Initial state matches the preselected standard radio.
		selectedFile = getStandardModel();
		browseButton.setEnabled(false);
		nameText.setFocus();
		setControl(composite);
		// Passing false sets the completion flag without showing an error while the form is still
		// empty.
		validate(false);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		// Moves focus to the name field each time the page is shown, not only when it is built.
		super.setVisible(visible);
		if (visible)
			nameText.setFocus();
	}

	/**
	 * The dialog opens on the current selection. A cancelled or unusable choice returns null and
	 * leaves the previous file and label unchanged. The tooltip shows the full path behind the
	 * short name.
	 */
	protected void onFileChooseButton(SelectionEvent e)
	{
		File file = getFile(selectedFile);
		if (file != null)
		{
			selectedFileName.setText(file.getName());
			selectedFileName.setToolTipText(file.getAbsolutePath());
			selectedFile = file;
			validate(true);
		}
	}

	/**
	 * Returns null when the dialog is cancelled, when the path is blank after trimming, or when no
	 * file exists at that path.
	 */
	private File getFile(File defaultFile)
	{
		FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
		if (defaultFile != null)
			dlg.setFileName(defaultFile.getPath());
		dlg.setFilterExtensions(DeploymentPackageHelper.EXTENSIONS);
		String selectedFile = dlg.open();
		if (selectedFile != null)
		{
			selectedFile = selectedFile.trim();
			if (selectedFile.length() > 0 && new File(selectedFile).exists())
				return new File(selectedFile);
		}
		return null;
	}

	/**
	 * Only the first error is kept: a name error hides any package error. Completion always
	 * follows the checks, even when the message is suppressed.
	 */
	private void validate(boolean updateStatusLine)
	{
		String errorMessage = null;
		if (errorMessage == null)
			errorMessage = validateName();
		if (errorMessage == null)
			errorMessage = validateDeploymentPackage();
		if (updateStatusLine && errorMessage != null)
		{
			setMessage(errorMessage, WizardPage.ERROR);
		} else
		{
			setMessage(null);
		}
		setPageComplete(errorMessage == null);
	}

	public String validateName()
	{
		String errorMessage = null;
		// A name of only whitespace counts as empty.
		if (nameText.getText().trim().length() == 0)
			errorMessage = WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.nameIsEmptyError");
		return errorMessage;
	}

	/**
	 * A missing or nonexistent file gives the not-specified message. Otherwise
	 * DeploymentPackageHelper.validate must return without throwing; any exception turns into the
	 * invalid-jar message, which includes the file name.
	 */
	public String validateDeploymentPackage()
	{
		if (selectedFile == null || !selectedFile.exists())
		{
			return WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.jarIsNotSpecified");
		} else if (selectedFile.exists())
		{
			try
			{
				DeploymentPackageHelper.validate(selectedFile
						.getAbsolutePath()); 
			} 
			catch (Exception e)
			{
				return WorkplacePlugin.getResourceString("NewGlobalSpaceWizard.jarIsInvalid", new String[]{selectedFile.getName()});
			}
		}
		return null;
	}

	/**
	 * The file is used both as the stored package and as the source of the model name, version and
	 * provider. Any exception, including the one raised when file is null, is rethrown as a
	 * RuntimeException. Owner fields come from the current Personal account and computer.
	 */
	public static GlobalSpaceInfo getGlobalSpaceInfo(String name,
			String description, File file)
	{
		GlobalSpaceInfo gsInfo = GlobalSpaceInfo
				.newGlobalSpaceInfoInstance(Personal.getConnection());
		gsInfo.setName(name);
		gsInfo.setDescription(description);
		try
		{
			gsInfo
					.setDeploymentPackage(file, file.getName());
			ModelInfo modelInfo = DeploymentPackageHelper
					.getModelInfo(file.getAbsolutePath());
			gsInfo.setOwnerAccountId(Personal.getAccount()
					.getId().toString());
			gsInfo
					.setOwnerPeerId(Personal.getComputer().getId()
							.toString());
			gsInfo.setOwnerFullName(Personal.getAccount()
					.getFullName());
			gsInfo.setModelName(modelInfo.getName());
			gsInfo.setModelVersion(modelInfo.getVersion());
			gsInfo.setModelProvider(modelInfo.getProvider());
		} 
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return gsInfo;

	}

	/**
	 * Uses the raw name and description text; nothing here trims them.
	 */
	public GlobalSpaceInfo getGlobalSpaceInfo()
	{
		return getGlobalSpaceInfo(nameText.getText(), descriptionText.getText(), selectedFile);
	}

	/**
	 * Searches the plug-in bundle recursively for the standard jar and takes the first match.
	 * Errors are logged, not thrown, so callers still get a File and must check it, as
	 * validateDeploymentPackage does with exists().
	 */
	public static File getStandardModel()
	{
		String result = "";
		try
		{
			Enumeration<URL> entries = WorkplacePlugin.getDefault().getBundle()
					.findEntries("/", STANDARD_JAR_NAME, true);
			if (entries == null)
			{
				throw new RuntimeException("No standard model found in current installation!");
			} else
			{
				if (entries.hasMoreElements())
				{
					URL modelUrl = entries.nextElement();
					// Platform.asLocalURL turns the bundle entry URL into a local file URL, whose
					// path is then normalised through Path.
					result = new Path(Platform.asLocalURL(modelUrl).getPath()).toString();
				}
				else
				{
					throw new RuntimeException("No standard model found in current installation!");
				}
			}
		} catch (Exception e)
		{
			log.error("getStandardModel()", e);
		}

		return new File(result);
	}

}
