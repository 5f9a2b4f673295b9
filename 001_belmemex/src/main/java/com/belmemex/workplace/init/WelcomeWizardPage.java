/*
 * Collects first name, last name, email and organization as one page of a wizard and writes them
 * into the local personal account. Titles, labels, header, footer and image come from welcome
 * properties read into static fields each time an instance is constructed, and createControl lays
 * the labels and text fields out in rows with a FormLayout. Edits to the first three fields re-run
 * validation, which shows at most one error message and sets the completion flag, while
 * canFlipToNextPage repeats both checks on its own. updateProfile stores the typed values,
 * announces the profile through the presence service and refreshes the user name in the status
 * bar.
 */
package com.belmemex.workplace.init;

import com.belmemex.core.validation.EmailValidator;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.StatusBar;
import com.belmemex.workplace.util.InitializationPropertiesHelper;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WelcomeWizardPage extends WizardPage {

   private static String ID = "com.belmemex.workplace.init.WelcomeWizardPage";
   /**
    * Width passed to the text helpers when the header and footer are prepared; the text box and
    * label widths below are preferred pixel widths in the form.
    */
   private static int PAGE_WIDTH = 650;
   private static int TEXT_BOX_WIDTH = 175;
   private static int LABEL_WIDTH = 90;

   // Titles and labels
   private static String sTitleMessage;
   /**
    * Static, so all instances share them; each constructor overwrites them through
    * readInitProperties.
    */
   private static String sHeaderMessage;
   private static String sFooterMessage;
   private static String sFirstNameLabel;
   private static String sLastNameLabel;
   private static String sEmailLabel;
   private static String sOrganizationLabel;
   private static ImageDescriptor sPageImageDescriptor;

   /**
    * Created in createControl; setVisible, the validation methods and updateProfile read them and
    * need that call to have happened first.
    */
   private Text txtFirstName;
   private Text txtLastName;
   private Text txtEmail;
   private Text txtOrganization;

   /**
    * Creates a new <code>WelcomeWizardPage</code> instance.
    */
   public WelcomeWizardPage() {
      // Properties are read before setTitle and the image check, since both use the static fields
      // that readInitProperties fills.
      super(ID);  

      // Read initialization properties
      readInitProperties();

      // Set page title
      setTitle(sTitleMessage);    

      // Set the descriptor page image
      if (null != sPageImageDescriptor) {
         setImageDescriptor(sPageImageDescriptor);
      }

      // Set description to indicate to the user what this dialog is about
      setDescription(WorkplacePlugin.getResourceString("Account.init"));
   }

   /**
    * Reads initialization properties into the page's titles, labels and image.
    */
   private static void readInitProperties() {

      // Titles and static labels
      sTitleMessage = InitializationPropertiesHelper.getWelcomeProperty("title");
      // The header goes through compactWithNewLines and the footer through compact, both given
      // PAGE_WIDTH.
      sHeaderMessage = TextUtils.compactWithNewLines(InitializationPropertiesHelper.getWelcomeProperty("header"), PAGE_WIDTH);
      sFooterMessage = TextUtils.compact(InitializationPropertiesHelper.getWelcomeProperty("footer"), PAGE_WIDTH);
      sFirstNameLabel = InitializationPropertiesHelper.getWelcomeProperty("firstname.label");
      sLastNameLabel = InitializationPropertiesHelper.getWelcomeProperty("lastname.label");
      sEmailLabel = InitializationPropertiesHelper.getWelcomeProperty("email.label");
      sOrganizationLabel = InitializationPropertiesHelper.getWelcomeProperty("organization.label");

      // Images
      sPageImageDescriptor = ImageFactory.getImageDescriptor(InitializationPropertiesHelper.getWelcomeProperty("image"));
   }

   @Override
   public void createControl(Composite parent) {

      Composite composite = new Composite(parent, SWT.NONE);
      FormLayout formLayout_ParentComposite = new FormLayout();
      formLayout_ParentComposite.marginHeight = 15;
      formLayout_ParentComposite.marginWidth = 0;
      composite.setLayout(formLayout_ParentComposite);

      FormData cfd = new FormData();

      // Header label
      FormData fd = new FormData();
      // The header spans from 5% to 95% of the page's width; 400 is the preferred width used when
      // the form computes its size.
      fd.width = 400;
      fd.left = new FormAttachment(5, 0);
      fd.right = new FormAttachment(95, 0);
      Label labelHeader = new Label(composite, SWT.LEFT | SWT.WRAP);
      labelHeader.setText(sHeaderMessage);
      labelHeader.setLayoutData(fd);

      // "First Name" label
      fd = new FormData();
      fd.left = new FormAttachment(labelHeader, 0, SWT.LEFT);
      // Alignment 0 falls to the default case of a top attachment, so the label sits 20 pixels
      // below the header's bottom edge.
      fd.top = new FormAttachment(labelHeader, 20, 0);
      fd.width = LABEL_WIDTH;
      Label labelFirstName = new Label(composite, SWT.LEFT);
      labelFirstName.setText(sFirstNameLabel);
      labelFirstName.setLayoutData(fd);

      // First Name text field
      cfd = new FormData();
      // For a left attachment SWT.BOTTOM is not one of the left, top or center cases, so the field
      // attaches to the label's right edge plus 10; with LABEL_WIDTH 90 the field starts about 100
      // pixels right of the label's left side.
      cfd.left = new FormAttachment(labelFirstName, 10, SWT.BOTTOM);
      // Same top attachment as the label, so label and field share one row.
      cfd.top = new FormAttachment(labelHeader, 20, 0);
      cfd.width = TEXT_BOX_WIDTH;

      txtFirstName = new Text(composite, SWT.SINGLE | SWT.BORDER);
      txtFirstName.setLayoutData(cfd);
      // Names are capped at 64 characters, email and organization at 255.
      txtFirstName.setTextLimit(64);

      // Each change re-validates with errors shown, so the message and completion flag follow the
      // text as it is typed.
      txtFirstName.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(final ModifyEvent e) {
            validate(true);
         }
      });

      // "Last Name" label
      fd = new FormData();
      fd.left = new FormAttachment(labelFirstName, 0, SWT.LEFT);
      // Each following row sits 10 pixels below the previous label and aligns with its left edge.
      fd.top = new FormAttachment(labelFirstName, 10, 0);
      fd.width = LABEL_WIDTH;
      Label labelLastName = new Label(composite, SWT.LEFT);
      labelLastName.setLayoutData(fd);
      labelLastName.setText(sLastNameLabel);

      // Last Name text field
      cfd = new FormData();
      cfd.left = new FormAttachment(labelLastName, 10, SWT.BOTTOM);
      cfd.top = new FormAttachment(labelFirstName, 10, 0);
      cfd.width = TEXT_BOX_WIDTH;
      
      txtLastName = new Text(composite, SWT.SINGLE | SWT.BORDER);
      txtLastName.setLayoutData(cfd);
      txtLastName.setTextLimit(64);
      
      txtLastName.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(final ModifyEvent e) {
            validate(true);
         }
      });

      // "Email" label
      fd = new FormData();
      fd.left = new FormAttachment(labelLastName, 0, SWT.LEFT);
      fd.top = new FormAttachment(labelLastName, 10, 0);
      fd.width = LABEL_WIDTH;
      Label labelEmail = new Label(composite, SWT.LEFT);
      labelEmail.setLayoutData(fd);
      labelEmail.setText(sEmailLabel);

      // Email text field
      cfd = new FormData();
      cfd.left = new FormAttachment(labelEmail, 10, SWT.BOTTOM);
      cfd.top = new FormAttachment(labelLastName, 10, 0);
      cfd.width = TEXT_BOX_WIDTH;
      txtEmail = new Text(composite, SWT.SINGLE | SWT.BORDER);
      txtEmail.setLayoutData(cfd);
      txtEmail.setTextLimit(255);
      
      txtEmail.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(final ModifyEvent e) {
            validate(true);
         }
      });

      // "Organization" label
      fd = new FormData();
      fd.left = new FormAttachment(labelEmail, 0, SWT.LEFT);
      fd.top = new FormAttachment(labelEmail, 10, 0);
      fd.width = LABEL_WIDTH;
      Label labelOrganization = new Label(composite, SWT.LEFT);
      labelOrganization.setLayoutData(fd);
      labelOrganization.setText(sOrganizationLabel);

      // Organization text field
      cfd = new FormData();
      cfd.left = new FormAttachment(labelOrganization, 10, SWT.BOTTOM);
      cfd.top = new FormAttachment(labelEmail, 10, 0);
      cfd.width = TEXT_BOX_WIDTH;
      // Organization has no modify listener and no check in validation, so it may stay empty.
      txtOrganization = new Text(composite, SWT.SINGLE | SWT.BORDER);
      txtOrganization.setLayoutData(cfd);
      txtOrganization.setTextLimit(255);

      // Footer label
      fd = new FormData();
      fd.left = new FormAttachment(labelOrganization, 0, SWT.LEFT);
      // The footer goes 20 pixels below the last row and reaches to 95% of the width, matching the
      // header's right edge.
      fd.top = new FormAttachment(labelOrganization, 20, 0);
      fd.right = new FormAttachment(95, 0);
      fd.width = 400;
      Label labelFooter = new Label(composite, SWT.LEFT | SWT.WRAP);
      labelFooter.setLayoutData(fd);
      labelFooter.setText(sFooterMessage);
      labelFooter.setLayoutData(fd);

      // Page control is the composite that contains the entire page
      setControl(composite);
      
      //Validates the page
      validate(false);
   }

   /**
    * This method is invoked when the page is set to be visible. This overriding
    * implementation of the <code>WizardPage.setVisible()</code> method simply sets
    * the focus to the <code>'First Name'</code> text field.
    * 
    * @param  visible flag to indicate whether the page is shown.
    */
   @Override 
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (visible) {
         txtFirstName.setFocus();
      }
   }

   /**
    * Finishing and storing updating the information
    */
   public void updateProfile() {
      // 1. Get the local account from personal database
      Account cuser = Personal.getAccount();

      // 2. Update all the information field
      cuser.setFirstName(txtFirstName.getText());
      // Text is stored exactly as typed; the checks trim only to test for emptiness, so leading or
      // trailing spaces stay in the account.
      cuser.setLastName(txtLastName.getText());
      cuser.setEmail(txtEmail.getText());
      cuser.setCompany(txtOrganization.getText());

      // 3. Store the account
      cuser.store();
      
      // Announce the updated user profile.
      PresenceService  nserv = PresenceService.getInstance();
      // Runs after store, so the local account already holds the new values when the profile is
      // announced.
      nserv.announceProfile(true);
      //force username refresh
      StatusBar.getInstance().updateUsername(); 
   }

   /**
    * With show_errors false no check runs: the message is cleared, error_message stays null and
    * the page is marked complete, as happens once in createControl; canFlipToNextPage still runs
    * both checks itself.
    */
   private void validate(boolean show_errors) {
      String error_message = null;

      // Retrieve the error message
      if (show_errors) {
         // Required fields are checked first, and the email format only when they are all filled,
         // so at most one message shows. For example, an empty last name gives the all-fields
         // message, while all fields filled with email "abc" gives the email message if
         // EmailValidator rejects it.
         error_message = validateNames();
         setMessage(error_message, DialogPage.ERROR);
         if (error_message == null) {
            error_message = validateEmail();
            setMessage(error_message, DialogPage.ERROR);
         }
      } else {
         setMessage(null);
      }

      // Set the page completion indicator
      if (error_message == null) {
         setPageComplete(true);
      } else {
         setPageComplete(false);
      }
   }
   
   /**
    * Checks first name, last name and email; each must be non-blank after trimming, so a field
    * holding only spaces counts as empty. Returns null when all three pass.
    */
   public String validateNames()
   {
	   String error_message = null;

	   // Check that the first name, last name and email are set 
	   if ((txtFirstName.getText().trim().length() == 0) || (txtLastName.getText().trim().length() == 0)                || txtEmail.getText().trim().length() == 0) 
	   {
	      error_message = WorkplacePlugin.getResourceString("Account.allfieldrequired");
	   }
	   return error_message;
   }
   
   private String validateEmail(){
      String error = null;
      
      if (!EmailValidator.validateEmail(txtEmail.getText())){
        error = WorkplacePlugin.getResourceString("Account.emailIsEmptyError");   
      }
      
      return error;
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.wizard.IWizardPage#canFlipToNextPage()
    */
   @Override
   public boolean canFlipToNextPage() {
      // Recomputed from the fields on each call rather than taken from the completion flag, so
      // Next depends only on the current text.
      return (validateNames() == null && validateEmail() == null);
   }
}
