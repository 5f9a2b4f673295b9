/*
 * Shows the profile of a given UserInfo in a modal dialog whose only button is Close.
 * createDialogArea builds a UserProfilePage in this order: init, then createPageArea, then
 * setUserInfo, and it adds a separator under the page. When userInfo is null, no page is built and
 * the dialog area is null. close disposes the page's resources, but only after the shell actually
 * closed.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.services.cud.userinfo.UserInfo;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog for showing other users profile.
 */
public class UserProfileDialog extends Dialog
{
	private UserInfo userInfo;
	/**
	 * Button text and tooltip are read once, when the class loads, from the plugin's resource
	 * strings.
	 */
	private static final String CLOSE_LABEL   = WorkplacePlugin.getResourceString("CloseButton.label");
	private static final String CLOSE_TOOLTIP = WorkplacePlugin.getResourceString("CloseButton.tooltip");

	private Button buttonClose;
	private UserProfilePage profilePage;

	/**
	 * The constructor for showing other user profile dialog.
	 */
	public UserProfileDialog(Shell shell, UserInfo userInfo)
	{
		super(shell);
		this.userInfo = userInfo;
		// APPLICATION_MODAL blocks the application's other windows while the dialog is open, and
		// DIALOG_TRIM gives it a title bar and close box.
		this.setShellStyle(SWT.APPLICATION_MODAL           | 
						   SWT.DIALOG_TRIM);
	}

	@Override
	protected Control createDialogArea(final Composite area)
	{
		Control areaControl = null;
		if (userInfo != null)
		{
			profilePage = new UserProfilePage();
			profilePage.init(null);

			// Set dialog title
			String title = DialogPropertiesHelper.getProperty("title", "showProfile");
			this.getShell().setText(title);

			areaControl = profilePage.createPageArea(area);
			// The data is filled in only after createPageArea, because the page's labels exist
			// only from that point.
			profilePage.setUserInfo(userInfo);

			// Add delimiter
			Label label = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
			label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			areaControl.pack(true);
		}
		return areaControl;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Create the Close button
		buttonClose = this.createButton(
							parent, 
							IDialogConstants.CLOSE_ID, 
							CLOSE_LABEL, 
							true);
		buttonClose.setToolTipText(CLOSE_TOOLTIP);
		buttonClose.addSelectionListener(new SelectionListener() 
		{
			public void widgetSelected(SelectionEvent e)
			{
				close();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		buttonClose.setFocus();
	}
	
	@Override
	public boolean close()
	{
		boolean result = super.close();
		// The page is disposed only when the close succeeded and a page was created; a null
		// userInfo means no page exists.
		if(result && profilePage != null)
			profilePage.dispose();
		return result;
	}
}
