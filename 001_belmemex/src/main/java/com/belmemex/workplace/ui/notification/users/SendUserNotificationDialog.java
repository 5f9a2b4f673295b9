package com.belmemex.workplace.ui.notification.users;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.users.UsersNotification;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.util.ProcessLineBreaksHelper;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The class creates the dialog to send a message to the users into the current DynamicSpace. We can send some 
 * text to the remote user.
 *
 */
public class SendUserNotificationDialog extends TitleAreaDialog {

	/** Defines size of dialog window. */
	private static final Point INITIAL_SIZE = new Point(640, 480);
	
	/** The button. */
	private Button toButton;
	/** The map of the selected users. */
	private Map toMap = new HashMap();
	/** The interface for display the selected users. */
	private Text toText;
	/** The field is got subject message. */
	private Text subjectText;
	/** The field is got body message. */
	private Text description;
	// send to some members of current space.
	private IDynamicSpaceAdapter dynamicSpaceAdapter;
	// variable for using input text
	private String initialText = "";
	private Button send;
	private boolean enabled = true;
	
	public SendUserNotificationDialog(Shell parentShell, IDynamicSpaceAdapter dynamicSpaceAdapter) {
		this(parentShell, dynamicSpaceAdapter, new Member[0]);
	}

	public SendUserNotificationDialog(Shell parentShell, IDynamicSpaceAdapter dynamicSpaceAdapter, 
			Member[] users) {	
		super(parentShell);
		// The dialog is resizable and blocks the whole application while open.
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.CLOSE | SWT.APPLICATION_MODAL);
		this.dynamicSpaceAdapter = dynamicSpaceAdapter;
		// We will provide to the dialog the datum about selected users only 
		// If all of users are disconnected, send button will be disabled.
		if (users != null) {
			for (int i = 0; i < users.length; i++) {
				// Only users with a nonzero presence status are kept. Keying by account ID
				// collapses duplicates, and the last one wins.
				if (PresenceService.getInstance().getAccountStatus(users[i].getAccountId()).getStatus() != AccountStatus.STATUS_OFFLINE) {
					toMap.put(users[i].getAccountId(), users[i]);
				}
			}
		}
		// The description field does not exist yet, so this is always false here; the modify
		// listener recomputes it before Send is created.
		this.enabled = isValidState();
	}

	/**
	 * Requires at least one recipient and non-empty text. Whitespace-only text counts as
	 * non-empty.
	 */
	private boolean isValidState() {
		// If all of users are disconnected or If the text is empty, send button will be disabled.
		return !(toMap == null || toMap.isEmpty() || description == null || description.getText().equals(""));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// set the dialog title as the default dialog message and set the window title.
		setTitle(WorkplacePlugin.getResourceString("SendUserNotificationDialog.title.label")); 
		
		// banner icon
		setTitleImage(WorkplacePlugin.getDefault().getImageRegistry().get("mail_banner.png"));
		
		//  initial message
		setMessage(WorkplacePlugin.getResourceString("SendUserNotificationDialog.message.label"), 
				IMessageProvider.NONE);
		
		// The field contains the fields.
		Composite pmc = new Composite(parent, SWT.NONE);
		pmc.setLayout(new GridLayout());
		pmc.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Add to
		Composite inner = new Composite(pmc, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		inner.setLayout(gl);
		inner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		inner.setFont(parent.getFont());
		toButton = new Button(inner, SWT.FLAT);
		toButton.setText(WorkplacePlugin.getResourceString("SendUserNotificationDialog.to.label")); 
		if (SystemHelper.isLinux() || SystemHelper.isMac()) {
			toButton.setLayoutData(new GridData(50, 30));
		} else {
			toButton.setLayoutData(new GridData(50, 20));
		}
		
		toText = new Text(inner, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		toText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		updateToField();
		
		description = new Text(pmc, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		description.setLayoutData(new GridData(GridData.FILL_BOTH));
		// VALIDATION STARTS
		description.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e) 
            {
            	// Typing updates both the enabled field and the button.
            	enabled = isValidState();
            	
            	if (send != null) {
            		send.setEnabled(enabled);
            	}
               
            }
        });
		// Caps the message at 64000 characters.
		description.setTextLimit(64000);
        
		// setText fires the modify listener above. Send is still null at this point because the
		// button bar is created after the dialog area, hence the null check.
		description.setText(initialText);
		description.setFocus();
			
		getShell().setText(WorkplacePlugin.getResourceString("SendUserNotificationDialog.window.label")); 
		
		// show dialog to select user
		selectRecipients();
		
		return pmc;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A client ID means Dialog.buttonPressed ignores this button; the listener alone sends and
		// closes.
		send = createButton(parent, IDialogConstants.CLIENT_ID + 2, 
				WorkplacePlugin.getResourceString("SendUserNotificationDialog.send.label"), false); 
		send.setToolTipText(WorkplacePlugin.getResourceString("SendUserNotificationDialog.send.tooltip")); 
		send.setEnabled(enabled);
		send.addSelectionListener(new SelectionListener() { 
			public void widgetSelected(SelectionEvent e) {
				if (toMap.size() > 0) {
					Member[] users = getMembers();
					String senderName;
					for (int i = 0; i < users.length; i++) {
						senderName = "";
						// The name is first and last name joined by a space, e.g. "Ann" and "Lee"
						// give "Ann Lee". A lone last name gives " Lee". If both are blank, the
						// full name is used.
						User me = dynamicSpaceAdapter.getConnection().getUser();
						if (me.getFirstName() != null && me.getFirstName().trim().length() > 0) {
							senderName = me.getFirstName();
						}
						if (me.getLastName() != null && me.getLastName().trim().length() > 0) {
							senderName += " " + me.getLastName();
						}
						if (senderName.trim().length() == 0) {
							senderName = me.getFullName();
						}
						// Line breaks are normalized and written back to the field, so
						// getDescription sends the processed text. Writing back also fires the
						// modify listener.
						String desc = ProcessLineBreaksHelper.processLineBreaks(
								description.getText());
						if (!description.getText().equals(desc)) {
							description.setText(desc);
						}
						// Messages go out only while the sender's own status is nonzero, and
						// recipients without a peer ID are skipped. Either way the dialog closes
						// and the statistic is recorded.
						if (PresenceService.getInstance().getAccountStatus(
								me.getAccountId()).getStatus() != AccountStatus.STATUS_OFFLINE) {
							if (users[i].getPeerId() != null) {
								UsersNotification notification = new UsersNotification(
										users[i].getPeerId(), senderName, getDescription());
								NotificationServer.getInstance().send(notification);
							} 
						}
					}
					// Close the dialog 
					close();
					// Send statistic
					WPStatisticService.getInstance().operate(
							"Send user notification"); 
				} else {
					// With no recipients the dialog stays open and shows a warning.
					setMessage(WorkplacePlugin.getResourceString("SendUserNotificationDialog.empty.message"), 
							IMessageProvider.WARNING);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false).addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						close();
					}
				});
	}

	private void updateToField() {
		String toAddresses = "";
		Object[] recipients = toMap.values().toArray();
		for (int i = 0; i < recipients.length; i++) {
			String username = "";
			if (((Member)recipients[i]).getFirstName() != null && ((Member)recipients[i]).getFirstName().trim().length() > 0) {
				username = ((Member)recipients[i]).getFirstName();
			}
			if (((Member)recipients[i]).getLastName() != null && ((Member)recipients[i]).getLastName().trim().length() > 0) {
				username += " " + ((Member)recipients[i]).getLastName();
			}
			if (username.trim().length() == 0) {
				username = ((Member)recipients[i]).getFullName();
			}
			toAddresses += username;
			// Names are separated by "; ", e.g. "Ann Lee; Bob".
			if (i < recipients.length - 1) {
				toAddresses += "; "; 
			}
		}
		toText.setText(toAddresses);		
	}
	
	private void selectRecipients() {
		toButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The current recipients are passed as the preselection.
				SelectUserDialog dlg = new SelectUserDialog(getShell(), dynamicSpaceAdapter, getMembers());

				if (dlg.open() == Window.OK) {
					// An OK result replaces the whole recipient set, without the presence filter
					// used in the constructor. Cancel keeps the previous set.
					toMap.clear();
					Member[] selected = dlg.getSelectedMembers();
					for (int i = 0; i < selected.length; i++) {
						toMap.put(selected[i].getAccountId(), selected[i]);
					}
					updateToField();
					// Send button determination and validation.
					enabled = isValidState();
	            	
	            	if (send != null) {
	            		send.setEnabled(enabled);
	            	}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
		});
	}
	
	@Override
	protected Point getInitialSize() {
		return INITIAL_SIZE;
	}

	private String getDescription() {
		return description.getText();
	}
	
	private Member[] getMembers() {
		// Order follows HashMap iteration, not the order of selection.
		Member[] users = new Member[toMap.size()];
		System.arraycopy(toMap.values().toArray(), 0, users, 0, toMap.size());
		return users;
	}
	
	/** This method sets the initial text which will be passed as a message. */
	public void setInitialText(String initialText) {
		// Takes effect only if called before the dialog area is created, because createDialogArea
		// copies it into the field once.
		this.initialText = initialText;
	}
}
