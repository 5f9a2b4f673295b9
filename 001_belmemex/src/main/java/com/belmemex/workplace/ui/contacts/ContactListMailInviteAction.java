/*
 * Sends mail invitations for the contacts returned by getContacts: each MailContactInfo is wrapped
 * in an EmailContactAdapter, and the list goes with subject and message to the IM controller,
 * whose boolean outcome getActionResult later reports. When getContacts returns null, the
 * inherited run handles it instead.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.workplace.ui.actions.ActionResult;
import com.belmemex.workplace.ui.dialog.MailContactInfo;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactListMailInviteAction extends MailInviteAction {
	
	private boolean result = false;

	@Override
	public void run() {

		List mailContacts = getContacts();
		// Reset on each run so an earlier outcome is never reported; the null-contacts branch
		// leaves it false.
		result = false;

		if (mailContacts != null) {

			List emailContacts = new ArrayList();

			MailContactInfo info;

			for (Iterator i = mailContacts.iterator(); i.hasNext();) {
				info = (MailContactInfo) i.next();

				emailContacts.add(new EmailContactAdapter(info.getEMail(),
						info.getFirstName(), info.getLastName()));
			}
			String subject = getSubject();
			String message = getMessagePattern();
			if (subject == null) {
				subject = "";
			}
			if (message == null) {
				message = "";
			}
			result = IMGUIController.getInstance().addEmailContacts(
					emailContacts, subject, message);

		}
		else {
			super.run();
		}

	}

	@Override
	public ActionResult getActionResult() {
		// The message is always empty, so only the flag from the latest run carries information.
		return new ActionResult(result, "");
	}
}
