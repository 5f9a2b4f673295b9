/*
 * Offers two radio choices in a wizard, starting a new workspace from scratch or from another
 * space, each followed by an indented hint label, and picks the following page from the choice.
 * Texts and the image come from the new-workspace wizard properties. createControl preselects the
 * first choice and marks the page complete; getNextPage reads the buttons, so it needs the control
 * built first.
 */
package com.belmemex.workplace.init;

import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class WorkspaceCreationTypePage extends WizardPage {
   public static final String ID = "com.belmemex.workplace.init.WorkspaceCreationTypePage"; //$NON-NLS-1$ 

   Group radioGroup;
   /**
    * Package-visible and set in createControl; getNextPage reads their selection.
    */
   Button fromScratchRadioButton;
   Button fromAnotherSpaceRadioButton;

   /**
    * Creates a new <code>WorkspaceCreationTypePage</code> instance.
    */
   public WorkspaceCreationTypePage() {
      super(ID);
      setTitle(NewWorkspaceWizardPropertiesHelper.getProperty("pageTitle", "WorkspaceCreationType")); //$NON-NLS-1$
      setDescription(NewWorkspaceWizardPropertiesHelper.getProperty("description", "WorkspaceCreationType")); //$NON-NLS-1$
      setImageDescriptor(ImageFactory.getImageDescriptor(NewWorkspaceWizardPropertiesHelper.getProperty("image", "WorkspaceCreationType"))); //$NON-NLS-1$
   }

   @Override
   public void createControl(Composite parent) {
      Composite container = new Composite(parent, SWT.NONE);
      
      FormLayout layout = new FormLayout();
      layout.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
      layout.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT.getValue();
      // Spacing is the default gap the layout puts between attached controls.
      layout.spacing = 10;
      container.setLayout(layout);

      fromScratchRadioButton = new Button(container, SWT.RADIO);
      int radioButtonHeight = fromScratchRadioButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
      // Indentation is twice the radio button's height; with a height of 20 pixels the hints start
      // 40 pixels from the left and the second button sits 40 pixels below the first hint.
      int indentation = radioButtonHeight * 2;
      fromScratchRadioButton.setText(NewWorkspaceWizardPropertiesHelper.getProperty("button.fromScratch.text", "WorkspaceCreationType")); //$NON-NLS-1$
      FormData fd = new FormData();
      // An empty FormData places the first button at the top-left corner inside the margins.
      fromScratchRadioButton.setLayoutData(fd);
      

      Label label = new Label(container, SWT.NONE);
      fd = new FormData();
      // The SWT.DEFAULT alignment attaches to the button's bottom edge, so the hint sits directly
      // under it.
      fd.top = new FormAttachment(fromScratchRadioButton, 0, SWT.DEFAULT);
      fd.left = new FormAttachment(0, indentation);
      label.setLayoutData(fd);
      label.setText(NewWorkspaceWizardPropertiesHelper.getProperty("button.fromScratch.text.hint", "WorkspaceCreationType"));
      
      fromAnotherSpaceRadioButton = new Button(container, SWT.RADIO);
      fromAnotherSpaceRadioButton.setText(NewWorkspaceWizardPropertiesHelper.getProperty("button.fromSpace.text", "WorkspaceCreationType")); //$NON-NLS-1$
      fd= new FormData();
      // Here indentation serves as a vertical offset that separates the two choices.
      fd.top = new FormAttachment(label, indentation, SWT.DEFAULT);
      fromAnotherSpaceRadioButton.setLayoutData(fd);
      

      label = new Label(container, SWT.NONE);
      fd = new FormData();
      fd.top = new FormAttachment(fromAnotherSpaceRadioButton, 0, SWT.DEFAULT);
      fd.left = new FormAttachment(0, indentation);
      label.setLayoutData(fd);
      label.setText(NewWorkspaceWizardPropertiesHelper.getProperty("button.fromSpace.text.hint", "WorkspaceCreationType"));
      // SWT radio buttons sharing a parent exclude each other, so preselecting this one means one
      // of the two is selected from the start.
      fromScratchRadioButton.setSelection(true);
      setControl(container);
      setPageComplete(true);
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
    */
   @Override
   public IWizardPage getNextPage() {
      // The wizard's default next page is kept as the fallback if neither button reports a
      // selection.
      IWizardPage nextPage = super.getNextPage();
      if (fromScratchRadioButton.getSelection()){
         // Pages are looked up by name in the wizard; JFace's Wizard.getPage returns null when no
         // page has that name.
         nextPage = getWizard().getPage(NewWorkspacePage.ID);
      } else if (fromAnotherSpaceRadioButton.getSelection()) {
         nextPage = getWizard().getPage("com.belmemex.workplace.init.NewSpaceSourceSelectionPage");
      }
      return nextPage;
   }
}
