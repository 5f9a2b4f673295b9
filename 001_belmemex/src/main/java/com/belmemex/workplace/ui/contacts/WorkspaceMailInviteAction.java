/*
 * Sends the given contacts an e-mail invitation through IMGUIController using the dynamic-space
 * adapter passed to the constructor, and records whether that succeeded.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.actions.ActionResult;
import com.belmemex.workplace.ui.dialog.MailContactInfo;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends invitations via email using workspace DS
 * 
 */
public class WorkspaceMailInviteAction extends MailInviteAction {

    /**
     * Outcome of the last run; false until run completes a send.
     */
    private boolean result;

    private IDynamicSpaceAdapter dsAdapter;

    public WorkspaceMailInviteAction(IDynamicSpaceAdapter curAdapter) {
        dsAdapter = curAdapter;
    }

    @Override
    public void run() {
        List<MailContactInfo> contacts = getContacts();
        result = false;
        // Without contacts or an adapter nothing is sent, result stays false and the base run is
        // used instead.
        if (contacts != null && dsAdapter != null) {
            List<EmailContactAdapter> adapters = new ArrayList<EmailContactAdapter>();
            for (MailContactInfo curContact : contacts) {
                EmailContactAdapter newAdapter = new EmailContactAdapter(curContact.getEMail(), curContact
                        .getFirstName(), curContact.getLastName());
                adapters.add(newAdapter);
            }

            String subject = getSubject();
            String messageText = getMessagePattern();
            // A missing subject or message is sent as an empty string.
            if (subject == null) {
                subject = "";
            }
            if (messageText == null) {
                messageText = "";
            }
            result = IMGUIController.getInstance().inviteEMailContacts(dsAdapter, adapters, subject, messageText);
        } else {
            super.run();
        }
    }

    @Override
    public ActionResult getActionResult() {
        // Wraps the last run's outcome with an empty message.
        return new ActionResult(result, "");
    }
}
