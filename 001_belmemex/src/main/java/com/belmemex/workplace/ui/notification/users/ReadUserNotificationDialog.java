/*
 * Shows a received user notification in a resizable title-area dialog, with a read-only sender
 * field, a read-only scrolling message body, a reply button and a cancel button. The constructor
 * turns the caption into a Member by searching the users of every dynamic space for a matching
 * full name, keeping that space's adapter and filling the member's presence data. Reply is
 * disabled when no user matches or when the presence service reports the account offline. Callers
 * pass the sender and message through the setters, which store each value and also push it into
 * its text widget once the dialog area exists. Choosing reply closes the dialog and then runs a
 * reply action with the found member, its space adapter and the message text.
 */
package com.belmemex.workplace.ui.notification.users;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.ReplyMessageAction;
import com.belmemex.workplace.ui.members.Member;

import java.util.Iterator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReadUserNotificationDialog extends TitleAreaDialog {
	
	private Text fromText;
	private Text subjectText;
	private Text descriptionText;
	private Button reply;

	/**
	 * Returned by getInitialSize, so the dialog opens 640 by 480 pixels whatever its content asks
	 * for.
	 */
	private static final Point INITIAL_SIZE =  new Point(640, 480);
	
	private String fromString;
	
	private String subject;

	private String description;
	
	private Member member;

	private IDynamicSpaceAdapter dsAdapter;

	/**
	 * Starts true and is only cleared by the constructor; it is read once in
	 * createButtonsForButtonBar, so changing it after the button bar is built has no effect on the
	 * reply button.
	 */
	private boolean enabled = true;

	public ReadUserNotificationDialog(Shell parentShell, String caption) {
		super(parentShell);

		setShellStyle(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE 
				| SWT.TITLE);

		// Must run before the check below, because setMember is the only place member and
		// dsAdapter are assigned; when no user's full name equals the caption, member stays null.
		setMember(caption);

		if(member == null) {
			enabled = false;
		} else if(member != null) {
			AccountStatus account = PresenceService.getInstance().getAccountStatus(
					member.getAccountId());

			// A matched member whose account reports STATUS_OFFLINE also disables reply, since the
			// reply action would target an unreachable peer.
			if(account.getStatus() == AccountStatus.STATUS_OFFLINE){
				enabled = false;
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
        setTitle(WorkplacePlugin.getResourceString(
        		"ReadUserNotificationDialog.title.label"));

		setTitleImage(WorkplacePlugin.getDefault().getImageRegistry().get(
				"mail_banner.png"));

        setMessage(WorkplacePlugin.getResourceString(
        	"ReadUserNotificationDialog.message.label"));

		// Zero margins and spacing let the separator, the sender row and the body sit flush; the
		// composite fills the dialog area in both directions.
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();

		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;

		composite.setLayout(layout);

		GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL | 
				GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);

        composite.setLayoutData(data);
		composite.setFont(parent.getFont());

		new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));

		// Top panel
		Composite topPanel = new Composite(composite, SWT.NONE);
		
		// Two columns put the sender label and the stretching sender field on one row.
		GridLayout topPanelLayout = new GridLayout();
		
        topPanelLayout.numColumns = 2;
        
		topPanel.setLayout(topPanelLayout);

		topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		topPanel.setFont(parent.getFont());
		
		// Sender
		Label lblSender = new Label(topPanel, SWT.NONE);
		lblSender.setText(WorkplacePlugin.getResourceString(
			"ReadUserNotificationDialog.from.label"));
		
		fromText = new Text(topPanel, 
		SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		fromText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// SWT's Text.setText rejects null, so the sender string has to be set before the dialog
		// opens.
		fromText.setText(getFromString());
		
		// Parented to the outer composite rather than the top panel, so the body spans the full
		// width and FILL_BOTH gives it all the remaining height; it too needs a non-null
		// description before opening.
		descriptionText = new Text(composite, SWT.MULTI | SWT.V_SCROLL 
				| SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY | SWT.WRAP);
		descriptionText.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		descriptionText.setText(getDescription());

		getShell().setText(WorkplacePlugin.getResourceString(
			"ReadUserNotificationDialog.window.label"));

		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Uses the custom id CLIENT_ID + 2 and is made the default button; its own listener
		// handles it, so buttonPressed is not involved.
		reply = createButton(parent, IDialogConstants.CLIENT_ID + 2,
				WorkplacePlugin.getResourceString("SendUserNotificationDialog.reply.label"), true);
		reply.setEnabled(enabled);
		reply.setToolTipText(WorkplacePlugin.getResourceString("SendUserNotificationDialog.reply.tooltip"));

		reply.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				// The dialog closes first and the reply action runs afterwards; member, dsAdapter
				// and description are plain fields and stay readable after close.
				close();
								
				new ReplyMessageAction(member, 
						dsAdapter, getDescription()).run();
			}

			public void widgetDefaultSelected(SelectionEvent e) { }
		});
		
		Button cancel = createButton(parent, IDialogConstants.CANCEL_ID,
			IDialogConstants.CANCEL_LABEL, false);

		cancel.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				ReadUserNotificationDialog.this.close();
			}

		});
	}

	protected Point getInitialSize() {
		return INITIAL_SIZE;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Safe to call before or after open: the value is always stored, and the widget is refreshed
	 * only when createDialogArea has already created it.
	 */
	public void setDescription(String description) {
		this.description = description;
		
		if(descriptionText != null) {
			descriptionText.setText(description);
		}
	}

	public String getFromString() {
		return fromString;
	}

	public void setFromString(String fromString) {
		this.fromString = fromString;
		
		if(fromText != null) {
			fromText.setText(fromString);
		}
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
		
		if(subjectText != null) {
			subjectText.setText(subject);
		}
	}
	
	/**
	 * Spaces are searched in the order getAllDynamicSpaces returns them and the first space
	 * holding a user with an exactly equal full name wins. fullName must not be null, because it
	 * is the receiver of equals.
	 */
	private void setMember(String fullName) {
		Iterator iterator = SpacesService.getInstance().getAllDynamicSpaces().iterator();
		
		while(iterator != null && iterator.hasNext()) {
			IDynamicSpaceAdapter dsAdapter = (IDynamicSpaceAdapter) iterator.next();
			
			User memberUser = null;

			// Within one space the first user whose full name matches is taken and the scan stops.
			Iterator userIterator = dsAdapter.getDynamicSpace().getUsers().iterator();
			
			while(userIterator != null && userIterator.hasNext()) {
				
				User user = (User) userIterator.next();
				
				if(fullName.equals(user.getFullName())) {
					memberUser = user;break;
				}
			}
			
			if(memberUser != null) {
				
				// Assigns the field, which the loop's local variable of the same name shadows.
				this.dsAdapter = dsAdapter;
								
				member = new Member(
						dsAdapter.getDynamicSpace().getId(), memberUser);
				
				// The presence service is queried twice: the status comes from the second lookup,
				// the peer id, domains and status message from the first.
				AccountStatus account = PresenceService.getInstance().getAccountStatus(
						member.getAccountId());
				
				AccountStatus accountStatus = PresenceService.getInstance().getAccountStatus(
						member.getAccountId());

				member.setAccountStatus(accountStatus.getStatus());
				member.setPeerId(account.getPeerId());
				member.setDomains(account.getDomains());
				member.setStatusMessage(account.getStatusMessage());
				
				// Returning here means spaces after the first match are never examined.
				return;
			}
		}
	}
}
