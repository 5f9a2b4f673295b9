/*
 * Runs a blocking ConferenceDialog filled from the contact list provider, then branches on the
 * user's choice. In the non-CP branch, startConference is called with the local account name and
 * the dialog's participants, pin, subject, description and delay. On success, an invitation is
 * formatted from seven parameters and sent by chat to each participant that resolves to a UserVO.
 * A null or failed result, or a CUDCommunicationException, shows a warning on the same shell.
 * Cancelling the dialog does nothing.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.database.Personal;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.conference.StartConferenceResultWrapper;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.workplace.services.im.bl.IControllerFacade;
import com.belmemex.workplace.services.im.bl.impl.ControllerFacadeImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.phone.BelmemexPhoneService;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.event.conference.Conference;
import com.belmemex.workplace.ui.event.conference.ConferenceDelay;
import com.belmemex.workplace.ui.event.conference.ConferenceDialog;
import com.belmemex.workplace.ui.event.conference.IContactListProvider;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.im.impl.IUIController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the conference dialog. One path starts a server conference through CUD and sends chat
 * invitations; the other hands the conference to BelmemexPhoneService.
 */
public class StartBelmemexPhoneConferenceAction extends Action {

    private IShellProvider shellProvider;
    /**
     * Must be non-null, because run calls getContactList on it without a check.
     */
    private IContactListProvider contactListProvider;
	
	public StartBelmemexPhoneConferenceAction(IShellProvider shellProvider, IContactListProvider contactListProvider) {
		this.shellProvider = shellProvider;
		this.contactListProvider = contactListProvider;
        setText(WorkplacePlugin.getResourceString("StartCPConference.label"));
        setToolTipText(WorkplacePlugin.getResourceString("StartCPConference.tooltip"));
    	setImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("phone_conference_32.png")));
    	setDisabledImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("phone_conference_disabled_32.png")));
    }
    
    public void run()
    {
        Shell shell = null;
        if (shellProvider!=null) {
        	shell = shellProvider.getShell();
        } else {
        	shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        }
        
        ConferenceDialog conferenceDialog = new ConferenceDialog(shell, contactListProvider.getContactList());
        // Blocking makes open return only after the dialog closes, so getConference and
        // isCpConferernce read the final input.
        conferenceDialog.setBlockOnOpen(true);
        if (conferenceDialog.open() == Dialog.OK) {
        	Conference conference = conferenceDialog.getConference();
        	boolean isCpConferernce = conferenceDialog.isCpConferernce();
        	if (!isCpConferernce) {
        		System.out.println("Selected VBS conference");
                // The local account name is the conference owner, and it is also compared below to
                // recognise the local user among the participants.
                String username = Personal.getAccount().getBelmemexName();
        		try {
        			
	                String conferencePin = conference.getPassword();
	                String subject = conference.getSubject();
	                String description = conference.getDescription();

	                CUDClientCommunicationService communication = CUDClientCommunicationService.getInstance();
	                StartConferenceResultWrapper result = communication.startConference(username, conference.getParticipants(), subject, description, conferencePin, conference.getDelay());

	                // A null result is handled the same way as an unsuccessful one.
	                if (result != null && result.isSuccessfull()) {
	                	// compose the invitation message to all participants
	                    Object invitationParameters[] = new Object[7];
	                    // Indices 0 to 6 fill placeholders {0} to {6} of the
	                    // vbs.conference.invitation resource: sender name, delay text, room id,
	                    // pin, subject, description and participant list; slot 6 is filled after
	                    // the loop.
	                    invitationParameters[0] = Personal.getAccount().getFullName();
	                    invitationParameters[1] = ConferenceDelay.getStringValue(conference.getDelay());
	                    invitationParameters[2] = result.getRoomId();
	                    invitationParameters[3] = conferencePin;
	                    invitationParameters[4] = subject;
	                    invitationParameters[5] = description;
	                    
	                    IUIController uiController = IMGUIController.getInstance();
	                    
	                    StringBuilder participants = new StringBuilder();
	                    // Counts down once per participant so that a separator follows every name
	                    // but the last; for participants A, B, C it yields "A, B, C".
	                    int participantCount = conference.getParticipants().length;
	                    List<UserVO> recipients = new ArrayList<UserVO>();
	                    for (String belmemexName : conference.getParticipants()) {
	                    	UserVO userVO = uiController.getUserVOByBelmemexName(belmemexName);
	                    	// The displayed name is the looked-up full name if present, otherwise
	                    	// the account's own full name for the local user, otherwise the raw
	                    	// belmemex name.
	                    	if (userVO!=null && (userVO.getFullName()!=null && !"".equals(userVO.getFullName()))) {
	                    		participants.append(userVO.getFullName());
	                    	} else if (Personal.getAccount().getBelmemexName().equals(belmemexName)) {
	                    		participants.append(Personal.getAccount().getFullName());
	                    	} else {
	                    		participants.append(belmemexName);
	                    	}
	                    	participantCount--;
	                    	if (participantCount>0) {
	                    		participants.append(", ");
	                    	}
	                    	// userVO may be null here; it is still added so that recipients keeps
	                    	// one entry per participant, and null entries are skipped when
	                    	// sending.
	                    	recipients.add(userVO);
	                    }
	                    invitationParameters[6] = participants.toString();
	                    IControllerFacade facade = ControllerFacadeImpl.getInstance();
	            		// MessageFormat substitutes the placeholders; single quotes in the
	            		// resource pattern act as escapes.
	            		String invitationMessage = MessageFormat.format(
	                    		WorkplacePlugin.getResourceString("vbs.conference.invitation"),
	                    		invitationParameters);
	            		System.out.println("Invitation to conference:\n" + invitationMessage);
	            		for (UserVO conferenceParticipant : recipients) {
		            		if (conferenceParticipant!=null) {
		                        // Each resolved participant receives the invitation in the chat
		                        // returned by openChatByReceiver.
		                        ChatVO chatId = facade.openChatByReceiver(conferenceParticipant);
		                        facade.sendMessage(chatId, invitationMessage, false);
		            		}
	            		}
	                } else {
	                	// open error message
	                	String errorMessage = (result==null ? null : result.getError());
	                	// Uses the server's error text when there is one, otherwise a generic
	                	// connection hint.
	                	MessageDialog.openWarning(shell, 
	                			"Voice backend system conference failed", 
	                			errorMessage != null ? errorMessage : "An error occurred to start conference, perhaps VBS server is busy or unreachable.\n Please check your Internet connection and try again");
	                }
        		} catch (CUDCommunicationException e) {
                	MessageDialog.openWarning(shell, 
                			"Voice backend system conference failed", 
                			e.getMessage());
                    e.printStackTrace();
        		}
        	} else {
        		System.out.println("Selected CP conference");
        		// The CP choice bypasses CUD entirely and gives the whole conference to the phone
        		// service.
        		BelmemexPhoneService.getInstance().makeConference(conference, shell);
        	}
        }
    }
	
	
}
