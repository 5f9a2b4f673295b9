/*
 * Shows the logged-in user's profile in an editable account-details control placed inside a
 * scrolled area, as one page of a wizard. When the page's control is built, the profile is fetched
 * from the remote user service with the credentials kept in LoginProcessDialog.userInfo; if the
 * fetch fails, an error dialog opens and that locally held object is edited instead. Each text
 * change in the control re-runs validation, which sets the page's error message and completion
 * flag. updateProfile and updateLocalAccount hand storage to the control, so they work only after
 * createControl has run.
 */
package com.belmemex.workplace.init;

import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.account.AccountDetailsControl;
import com.belmemex.workplace.ui.dialog.login.LoginProcessDialog;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.InitializationPropertiesHelper;
import com.belmemex.workplace.util.MessageDialogType;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class UpdateProfileWizardPage extends WizardPage  implements ModifyListener {

	private static String ID = "com.belmemex.workplace.init.UpdateProfileWizardPage";
    private AccountDetailsControl accountDetailsControl; 
    	
	protected UpdateProfileWizardPage() {
		super(ID);
		initTitles();		
	    initImages();
	}
	
	private void initTitles() {
	       // MessageFormat fills the first placeholder of the configured label with the user ID,
	       // so a pattern with a {0} slot gets the ID inserted there.
	       String titleText = MessageFormat.format(InitializationPropertiesHelper.getWelcomeProperty("collanosname.label"), LoginProcessDialog.userInfo.getUserID());
	       setTitle(titleText);
	       setDescription(InitializationPropertiesHelper.getWelcomeProperty("description.label"));
	}

	private void initImages() {
		setImageDescriptor(ImageFactory.getImageDescriptor(InitializationPropertiesHelper.getWelcomeProperty("image")));
	}

	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NULL);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		c.setLayout(new GridLayout());
		ScrolledComposite scrolledComposite = new ScrolledComposite(c, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		scrolledComposite.setLayout(new GridLayout());
		accountDetailsControl = new AccountDetailsControl(scrolledComposite, getUserInfo());
		accountDetailsControl.pack();
		scrolledComposite.setContent(accountDetailsControl);

		setControl(c);
		accountDetailsControl.addModifyListener(this);
		// Starts with show set to false, so a form that doesn't validate yet is marked incomplete
		// without an error message.
		validate(false);
	}
	private UserInfoAdapter getUserInfo()
	{
		// The service singleton is initialised with the login credentials before getInstance is
		// called, so the profile request uses them.
		CUDClientCommunicationService.initService(LoginProcessDialog.userInfo.getUserID(),LoginProcessDialog.userInfo.getUserPasswd());
       	CUDClientCommunicationService cudclient = CUDClientCommunicationService.getInstance();
       	// Starts from the login object, so either catch branch still returns that object rather
       	// than null.
       	UserInfoAdapter userInf=LoginProcessDialog.userInfo;
   		try {
   			userInf=cudclient.getUserProfile(LoginProcessDialog.userInfo.getUserID());
   			// Copies the login password onto the fetched profile, so the returned object carries
   			// it just as the fallback does.
   			userInf.setUserPasswd(LoginProcessDialog.userInfo.getUserPasswd());
   		} catch(CUDNoConnectionException cnce) {
   			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.NoConnection);
   		} catch (CUDCommunicationException ce) {	
   			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.Common);
   		}
   		return userInf;
	}
	
	public void updateProfile() {
		accountDetailsControl.store();
	}
	public void updateLocalAccount() {
		accountDetailsControl.storeAccount();
	}
	
	/**
	 * show only decides whether a failing message is displayed; the completion flag is set either
	 * way.
	 */
	public void validate(boolean show) {
		if (accountDetailsControl == null) {
			setPageComplete(false);
			return;
		}
		String message = accountDetailsControl.validate();

		if (message != null) {
			if (show) {
				setMessage(message, IMessageProvider.ERROR);
			}
			setPageComplete(false);
		} else {
			setMessage(null, IMessageProvider.ERROR);
			setPageComplete(true);
		}
	}

	public void modifyText(ModifyEvent e) {
		validate(true);		
	}

}
