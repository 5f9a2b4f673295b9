/*
 * Acts as the single entry point that joins the chat UI, the message transport, the local database
 * layer and the contact services. Outgoing text is stored first, then sent through TL only to
 * online remote participants that support IM, while incoming transport messages are converted,
 * deduplicated by GUID, stored and passed to the registered chat handler. Transport callbacks for
 * failed and confirmed delivery maintain the shared pendingMessages set and userStatus map, and a
 * status change to online triggers a resend of stored pending messages. Contact methods call the
 * CUD communication service and then resynchronize the contact list. getInstance must run before
 * other calls, because it wires the managers.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.core.log.Logger;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.models.base.User;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.services.cud.userinfo.ContactAdapter;
import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.services.cud.userinfo.SocialContactAdapter;
import com.belmemex.workplace.services.BelmemexDateFormatFlavor;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.contactlist.ContactListManager;
import com.belmemex.workplace.services.im.bl.IControllerFacade;
import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.im.transport.DateTimeConverter;
import com.belmemex.workplace.services.im.transport.GlobalMessage;
import com.belmemex.workplace.services.im.transport.TL;
import com.belmemex.workplace.services.notification.INotification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.contacts.connection.ContactsConnectionNotificationService;
import com.belmemex.workplace.services.notification.contacts.connection.RequestConnectionWorker;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.ui.im.HistoryRange;
import com.belmemex.workplace.ui.im.IUIChatHandler;
import com.belmemex.workplace.ui.im.impl.ChatMessageNotification;
import com.belmemex.workplace.ui.members.InviteTask;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays three roles at once: the facade the UI calls, the receiver of transport callbacks
 * (receiveMessage, notSent, confirmed), and a chat handler that getInstance registers with the
 * contact manager. Its own handler callbacks are empty except statusChanged, which drives the
 * resending of pending messages.
 */
public class ControllerFacadeImpl implements IControllerFacade, IMessageReceiver, IUIChatHandler {

    private static final Logger log = Logger.getLogger(ControllerFacadeImpl.class);

    /**
     * Created eagerly while the class initializes, so the constructor has already set
     * businessLogicLayer before the first getInstance call. Static initializers run in textual
     * order, so if the businessLogicLayer field below were given an initializer, it would run
     * after this line and overwrite the value the constructor stored.
     */
    private static ControllerFacadeImpl controller = new ControllerFacadeImpl();
    /**
     * These managers stay null until getInstance fills them in. Every instance method that uses
     * them assumes getInstance has already run.
     */
    private static ChatManager chatManager;
    private static ContactManager contactsManager;
    private static ChatHistoryManager chatHistoryManager;
    private IUIChatHandler chatHandler;
    private static BusinessLogicLayerImpl businessLogicLayer;

    /**
     * Holds outgoing messages that were resent after their recipient came online and are still
     * awaiting confirmation. sendPendingMessages adds to it, confirmed removes from it, and
     * notSent reads it to suppress warnings. Membership relies on MessageVO equals and hashCode.
     * Single calls are synchronized by the wrapper, but iterating the set or reading its size
     * before and after a change must hold the set's own lock.
     */
    static final Set<MessageVO> pendingMessages = Collections.synchronizedSet(
            new HashSet<MessageVO>());

    /**
     * Gets entries from statusChanged and is forced to STATUS_OFFLINE by notSent, markAsOffline
     * and markLocalUserIsOffline. Checks followed by writes run inside synchronized(userStatus),
     * so a status cannot change between the containsKey and the put.
     */
    private Map<String, Integer/*status of user*/> userStatus; //key - guid of user

    private ControllerFacadeImpl() {
        businessLogicLayer = BusinessLogicLayerImpl.getInstance();
        userStatus = Collections.synchronizedMap(new HashMap());
    }

    /**
     * The method is synchronized, so the lazy wiring runs once even if threads race on the first
     * call. In the contact block, the message receiver is registered with TL last, after the
     * contact list has been initialized, this instance has been added as a handler and monitoring
     * has started.
     */
    public static synchronized IControllerFacade getInstance() {
        if (chatManager == null) {
            chatManager = ChatManager.getInstance();
            // businessLogicLayer is already non-null at this point, because the eager instance's
            // constructor assigned it during class initialization.
            ChatManager.getInstance().setBusinessLogicLayer(businessLogicLayer);
        }
        if (chatHistoryManager == null) {
            chatHistoryManager = new ChatHistoryManager();
            ChatHistoryManager.setBusinessLogicLayer(businessLogicLayer);
        }
        if (contactsManager == null) {
            contactsManager = ContactManager.getInstance();
            SpacesService.getInstance().addDSLifecycleListener(new ContactsDSListener());
            contactsManager.initContactList();
            contactsManager.addIUIChatHandler(controller);
            contactsManager.startMonitoring();
            TL.getInstance().registerMessageReceiver(controller);
        }
        return controller;
    }

    public Collection<UserVO> getAllContacts() {
        return contactsManager.getAllContactsExceptLocalUser();
    }

    /**
     * Turns a range name into a start date and returns the stored history from that date on. The
     * chat argument is changed in place: its creator is replaced by the converted contact
     * instance.
     */
    public List<MessageVO> getHistoryByChat(ChatVO chat, String historyRangeName) {
        Date fromDate = null;
        Calendar calendar = Calendar.getInstance();

        if (HistoryRange.LAST_DAY.toString().equals(historyRangeName)) {
            // Calendar.add with DAY_OF_WEEK shifts the date by whole days. For example, a call at
            // noon on the 10th gives noon on the 9th. LAST_WEEK gives noon on the 3rd, and
            // LAST_MONTH gives the same day one month earlier.
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        } else if (HistoryRange.LAST_WEEK.toString().equals(historyRangeName)) {
            calendar.add(Calendar.DAY_OF_MONTH, -7);
        } else if (HistoryRange.LAST_MONTH.toString().equals(historyRangeName)) {
            calendar.add(Calendar.MONTH, -1);
        } else if (HistoryRange.ALL.toString().equals(historyRangeName)) {
            // ALL uses the epoch as the start date, so the whole stored history qualifies.
            fromDate = new Date( 0 );
        }

        // A null or unknown range name matches no branch and leaves the calendar untouched, so
        // fromDate becomes the current moment.
        if( null == fromDate ) {
            fromDate = calendar.getTime();
        }
        
        // - Convert back from local UserVO to Contact UserVO
        UserVO chatCreator = chat.getChatCreator();
        ContactManager contactManager = ContactManager.getInstance();
        chatCreator = contactManager.convertDbUserVO( chatCreator );
        chat.setChatCreator( chatCreator );        

        return chatHistoryManager.getHistory(chat, fromDate);
    }

    /**
     * Reads the participants from the database and converts them to the contact manager's UserVO
     * instances.
     */
    public List<UserVO> getUserForChat(ChatVO chat) {
        return contactsManager.convertDbUserVOs(businessLogicLayer.
                selectChatParticipantsForChat(chat));
    }

    public ChatVO openChat(ChatVO chatVO) {
        throw new IllegalStateException("Method not implemented");
    }

    /**
     * The chat GUID is the receiver's GUID. This is the same key receiveMessage uses for chats
     * started by a remote sender, so both directions of a one-to-one conversation meet in one
     * chat. The chat is looked up through selectChat before the receiver is added to it.
     */
    public ChatVO openChatByReceiver(UserVO receiver) {
        ChatVO chat = new ChatVO(receiver.getGUID(), "sample topic");
        chat = businessLogicLayer.selectChat(chat);
        businessLogicLayer.addUserToChat(chat, receiver);
        return chat;
    }

    /**
     * Only the most recent handler is kept in the field, and every UI callback in this class goes
     * to that one handler. Each call also adds the handler to the contact manager.
     */
    public void registerChatHandler(IUIChatHandler chatHandler) {
        this.chatHandler = chatHandler;
        contactsManager.addIUIChatHandler(chatHandler);
    }

    public void sendMessage(ChatVO chatVO, String messageStr) {
        sendMessage(chatVO, messageStr, true);
    }
    
    @Override
    public void sendMessage(ChatVO chatVO, String messageStr, boolean notifyHandler) {
        // The creator is the local user from getChatOwner. The created and receive times are both
        // set to now.
        MessageVO message = new MessageVO(-1, // We don't know the ID of this message yet cause we didn't save it
                chatVO, getChatOwner(), //TODO: get MessageVO Creator GUID from local DB
                new Date(), new Date(), messageStr);
        MessageVO result = null;
        // If storing fails, nothing is sent; the stack trace is printed and the handler gets a
        // not-delivered warning.
        try {
            // The stored result, not the draft message, is what gets converted, sent and echoed to
            // the handler, and its GUID is used in the log below.
            result = businessLogicLayer.addOutgoingMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("storing outgoing message failed: ", ex);
            messagesNotDelivered(chatVO, 1);
            return;
        }
        // These two flags pick the single warning shown at the end. If no remote participant is
        // online, the offline warning is shown. If some are online but none supports IM, the
        // not-supported warning is shown. If at least one online IM user received the message, no
        // warning is shown.
        boolean onlineUserFound = false;
        boolean onlineIMUserFound = false;
        log.debug("sendMessage " + result.getGUID() + " to chat " + chatVO.getGUID());
        if (!contactsManager.isLocalUserOffline()) {
            log.debug("local user is online");
            // The participant list is filtered in stages. For example, participants [local, A
            // online with IM, B offline] become [local, A] after the online filter, [A] after the
            // local user is removed, and [A] after the IM filter, so only A is sent the message.
            List<UserVO> activeParticipants = businessLogicLayer.selectChatParticipantsForChat(chatVO);
            List<UserVO> onlineParticipants = contactsManager.getOnlyOnlineUsers(activeParticipants);
            List<UserVO> onlyRemoteUsers = contactsManager.exceptLocalUser(onlineParticipants);
            if (!onlyRemoteUsers.isEmpty()) {
                onlineUserFound = true;
                //check for failures in users without IM
                List<UserVO> onlyRemoteUsersWithIM = contactsManager.getUsersSupportIM(onlyRemoteUsers);
                if (!onlyRemoteUsersWithIM.isEmpty()) {
                    onlineIMUserFound = true;
                    log.debug("remote user is online. sending message ...");
                    //send message
                    GlobalMessage globalMessage = convertToGlobalMessage(result, onlyRemoteUsersWithIM);
                    TL.getInstance().sendMessage(globalMessage);
                }
            } else {
                log.debug("remote users offline");
                activeParticipants.removeAll(onlyRemoteUsers);
                // Removing the local user, matched through UserVO equals, leaves the remote
                // participants, which are all recorded as offline in userStatus.
                activeParticipants.remove(getChatOwner());
                markAsOffline(activeParticipants);

            }
        } else { // User will be notified about transport offline of current user
            log.debug("local user is offline");
            // No sending is attempted. Every user already known in userStatus is marked offline,
            // and onlineUserFound stays false, so the offline warning follows.
            markLocalUserIsOffline();
        }
        List<MessageVO> messageVosToSend = new ArrayList<MessageVO>();
        messageVosToSend.add(result);
        // The stored message is echoed to the handler whether or not anyone received it. This
        // happens before the warning, so the warning appears after the message.
        if ( notifyHandler && chatHandler != null ) {
            chatHandler.newMessages(chatVO, messageVosToSend);
        }
        if (!onlineUserFound) {
            userIsOfflineMessage(chatVO);
        } else if (!onlineIMUserFound) {
            usersNotSupportIM(chatVO);
        }
    }

    /**
     * Returns the contact manager's local user. If that user's id is zero or negative, it is
     * filled from the database record of the local user, so messages built from it carry a usable
     * creator id.
     */
    public UserVO getChatOwner() {
        UserVO localUser = contactsManager.getLocalUser();
        if (localUser.getId() <= 0) {
            localUser.setId(businessLogicLayer.getLocalUserVO().getId());
        }
        return localUser;
    }

    public List<ChatVO> getRecentChats() {
        return businessLogicLayer.selectAllChats();
    }

    /**
     * Converts list of global messages to local database messages
     *
     * @param globalMessages list of global messages
     * @return list of message VOs
     */
    private List<MessageVO> convertToListMessageVO(List<GlobalMessage> globalMessages) {
        List<MessageVO> MessageVOs = new ArrayList<MessageVO>();
        for (GlobalMessage gMessage : globalMessages) {
            // For a GlobalMessage that already carries a MessageVO, the attached instance comes
            // back unchanged rather than a rebuilt copy.
            MessageVO messageVo = convertToMessageVO(gMessage);
            MessageVOs.add(messageVo);
        }
        return MessageVOs;
    }

    /**
     * Converts list of local database messages to global messages
     *
     * @param localMessages list of local messages
     * @return list of global messages
     */
    private List<GlobalMessage> convertToGlobalMessageList(List<MessageVO> localMessages) {
        List<GlobalMessage> globalMessages = new ArrayList<GlobalMessage>();
        for (MessageVO localMessage : localMessages) {
            // The participants are queried once per message. Each outgoing message therefore lists
            // the full chat membership, including the local user, unlike sendMessage, which passes
            // a filtered list.
            List<UserVO> chatMembers = businessLogicLayer.
                    selectChatParticipantsForChat(localMessage.getChat());
            GlobalMessage gMessage = convertToGlobalMessage(localMessage, chatMembers);
            globalMessages.add(gMessage);
        }
        return globalMessages;
    }

    /**
     * Converts local MessageVO to a global message (to be sent)
     *
     * @param localMessage local message
     * @param chatMembers chat members
     * @return global message
     */
    private GlobalMessage convertToGlobalMessage(MessageVO localMessage, List<UserVO> chatMembers) {

        GlobalMessage gMessage = new GlobalMessage();

        // The local message is attached so that convertToMessageVO on this same GlobalMessage
        // returns this exact instance. Set membership in pendingMessages then compares like with
        // like.
        gMessage.setMessageVO(localMessage);

        Date now = new Date();

        // The checks for chat, chat GUID, creator, creator GUID and (further down) text each throw
        // IllegalArgumentException naming the message id. A failure stops the caller's loop, so
        // none of the remaining messages are converted.
        if (null == localMessage.getChat()) {
            throw new IllegalArgumentException("Chat is not defined for Message: " + localMessage.getId());
        }

        if (null == localMessage.getChat().getGUID()) {
            throw new IllegalArgumentException("Chat GUID is not defined for Message: " + localMessage.getId());
        }

        if (null == localMessage.getCreator()) {
            throw new IllegalArgumentException("Creator is not defined for Message: " + localMessage.getId());
        }

        if (null == localMessage.getCreator().getGUID()) {
            throw new IllegalArgumentException("Creator GUID is not defined for Message: " + localMessage.getId());
        }

        String oponentUserGuid = null;
        String destinationPeerId = null;
        List<String> chatMembersGUID = new ArrayList<String>();
        // Every member's GUID is collected. Each member other than the creator overwrites the
        // destination, so with members [local, A, B] the destination is B. The peer id is updated
        // only when the contact manager knows that member.
        for (UserVO user : chatMembers) {
            chatMembersGUID.add(user.getGUID());
            if (!user.equals(localMessage.getCreator())) {
                oponentUserGuid = user.getGUID();
                
                UserContactVO userContactVO = ContactManager.getInstance().getUserByGUID( oponentUserGuid );
                if( null != userContactVO ) {
                    destinationPeerId = userContactVO.getBelmemexId();
                }                     
            }
        }
        
        // Get Peer Id of originator
        String originatorPeerId = null;
        // The originator peer id always comes from the contact manager's local user, whoever the
        // message creator is.
        originatorPeerId = ContactManager.getInstance().getLocalUser().getBelmemexId();
        
        
        gMessage.setMessageGUID(localMessage.getGUID());
        gMessage.setChatGUID(localMessage.getChat().getGUID());
        // The receiving side reads the owner GUID back in convertToMessageVO to pick both the chat
        // and the creator. Incoming chats are therefore keyed by the sender's GUID.
        gMessage.setOwnerGUID(localMessage.getCreator().getGUID()); //TODO: we should get my GUID
        gMessage.setOriginator(localMessage.getCreator().getGUID()); //TODO: we should get my GUID
        gMessage.setDestination(oponentUserGuid);
        gMessage.setDestinationPeerId( destinationPeerId );
        gMessage.setOriginatorPeerId( originatorPeerId );
        
        gMessage.setUserGUID(chatMembersGUID);

        if (null == localMessage.getText()) {
            throw new IllegalArgumentException("Text of message is null for Message: " + localMessage.getId());
        }

        gMessage.setText(localMessage.getText());
        gMessage.setCreatedTime(DateTimeConverter.convertToString(localMessage.getCreatedTime()));
        // For a pending resend, the sent time is now, so it differs from the created time. For a
        // direct send, both carry the created time. The receiver compares the two strings at the
        // check in convertToMessageVO to decide whether to prefix the creation warning.
        if (localMessage.isPending()) {
            gMessage.setSentTime(DateTimeConverter.convertToString(now));
        } else {
            gMessage.setSentTime(DateTimeConverter.convertToString(localMessage.getCreatedTime()));
        }
        return gMessage;
    }

    /**
     * Converts global message to MessageVO (to be added to the DB)
     *
     * @param gMessage global message
     * @return local message
     */
    private MessageVO convertToMessageVO(GlobalMessage gMessage) {

        if( null != gMessage.getMessageVO() ) {
            return gMessage.getMessageVO();
        }

        Date now = new Date();
        MessageVO localMessage = new MessageVO();
        
        localMessage.setId( -1 );
        localMessage.setGUID( gMessage.getMessageGUID() );
        localMessage.setChat( businessLogicLayer.selectChat(new ChatVO(gMessage.getOwnerGUID(), "topic_" + gMessage.getOwnerGUID())) ); //TODO: why do we need a topic?
        localMessage.setCreatedTime(now);
        localMessage.setCreator( ContactManager.getInstance().convertDbUserVO(businessLogicLayer.selectUser(new UserVO(gMessage.getOwnerGUID()))) );
        localMessage.setReceiveTime(now);
        // If the created-time string cannot be parsed, the stack trace is printed and the created
        // time stays at the local receive time instead of failing the whole message.
        try {
            if (null != gMessage.getCreatedTime()) {
                localMessage.setCreatedTime(DateTimeConverter.convertToLocalDateTime(gMessage.getCreatedTime()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A sent time that differs from the created time marks the message as delivered late. Its
        // text becomes a warning, built from the creation date and time, then a line separator,
        // then the original text. A null sent time, or equal strings, keeps the text unchanged.
        if ((null != gMessage.getSentTime()) && (!gMessage.getSentTime().equals(gMessage.getCreatedTime()))) {
            localMessage.setPending(true);
            String warningFormatter = IMUserMessages.getProperty("msg_created_on",
                    "transport");
            Date date = localMessage.getCreatedTime();
            String warning = MessageFormat.format(warningFormatter,
                    BelmemexDateFormatter.getFormattedDate(date, BelmemexDateFormatFlavor.DATE_ONLY),
                    BelmemexDateFormatter.getFormattedDate(date, BelmemexDateFormatFlavor.TIME_ONLY));
            String newMessageText = warning + System.getProperty("line.separator") + gMessage.getText();
            localMessage.setText(newMessageText);
        } else {
            localMessage.setText(gMessage.getText());
        }
        return localMessage;
    }

    @Override
    public LongBinaryItem getUserImage(UserVO user) {
        return contactsManager.getUserImage(user);
    }

    @Override
    public void receiveMessage(List<GlobalMessage> globalMessages) {

        List<MessageVO> messages = convertToListMessageVO(globalMessages);

        if (messages.size() > 0) { //TODO: shouldn't we do it for each message?
            String creatorGuid = messages.get(0).getCreator().getGUID();

            ChatVO chat = businessLogicLayer.selectChat(new ChatVO(creatorGuid, "topic_" + creatorGuid));

            //checking duplicated messages
            List<MessageVO> existedMessages = businessLogicLayer.selectMessageByGUIDs(messages);
            // removeAll depends on MessageVO equals matching the stored copies against the
            // converted ones. Any message that compares unequal would be stored a second time.
            if (!existedMessages.isEmpty()) {
                log.debug("duplicated messages count: " + existedMessages.size());
                messages.removeAll(existedMessages);
            }

            for (MessageVO message : messages) {
                message.setChat(chat);
                // Save the user to the DB if there's no such user, otherwise the chat and the message will not be saved.
                businessLogicLayer.addUserToChat(chat, message.getCreator());
                // This call will do a lookup for a local instance if the user
                // and replace the creator VO.  This needs to be done in order
                // to match the avatar image information.
                UserVO creator = message.getCreator();
                ContactManager contactMgr = ContactManager.getInstance();
                creator = contactMgr.convertDbUserVO( creator );
                message.setCreator( creator );
                // The creator must already be swapped for the contact instance here, because the
                // stored message and the one passed to the handler are the same object.
                businessLogicLayer.addIncomingMessage(message);
                log.debug("received message: " + message.getText() + " guid:" + message.getGUID());
            }
            // Called even when every message was a duplicate, which gives an empty list.
            // Without a registered chat handler the messages are only stored.
            if (chatHandler != null) {
                chatHandler.newMessages(chat, messages);
            }
        }
    }

    /**
     * For each friend, loads that friend's pending messages, marks them pending, records them in
     * pendingMessages and sends them in one transport call. Friends with nothing pending are
     * skipped without any call.
     */
    private void sendPendingMessages(List<UserVO> friendList) {
        log.debug("< Send Pending Messages >");
        for (UserVO friend : friendList) {
            List<PendingMessageVO> pendingMessageVos = businessLogicLayer.selectPendingMessageVoForUser(friend);
            if (pendingMessageVos.isEmpty()) {
                continue;
            }
            //store messageVos to send
            List<MessageVO> pendingOutgoingMessages = new ArrayList<MessageVO>();
            log.debug("send " + pendingMessageVos.size() + " pending messages to user: " + friend.getGUID());
            for (PendingMessageVO pendingMessageVO : pendingMessageVos) {
                /* mark the messages as pending and remember them until the
                 * delivery is confirmed */
                pendingMessageVO.getMessageVO().setPending(true);
                pendingOutgoingMessages.add(pendingMessageVO.getMessageVO());
                // The message is recorded before it is handed to the transport, so a confirmation
                // that arrives immediately still finds it in the set to remove.
                pendingMessages.add(pendingMessageVO.getMessageVO());
                log.debug("send pending message: " + pendingMessageVO.getMessageVO().getText() + " guid:"
                        + pendingMessageVO.getMessageVO().getGUID());
            }
            //convert to global messages and send
            TL.getInstance().sendPendingMessages(convertToGlobalMessageList(pendingOutgoingMessages));
        }
        log.debug("< Send Pending Messages DONE!>");
    }

    /**
     * Messages that couldn't be sent because of unavailability of remote user
     *
     * TODO:Test it!
     *
     * @param globalMessages GlobalMessages that were not delivered
     */
    public void notSent(List<GlobalMessage> globalMessages) {
        Map<ChatVO, List<MessageVO>> messagesNotDelivered = new HashMap<ChatVO, List<MessageVO>>();
        Set<String> setOfDestinations = new HashSet<String>();
        for (GlobalMessage globalMessage : globalMessages) {
            // The chat is looked up by GUID alone, through the one-argument ChatVO. Grouping then
            // relies on ChatVO equals and hashCode.
            ChatVO chat = businessLogicLayer.selectChat(new ChatVO(globalMessage.getChatGUID()));
            if (!messagesNotDelivered.containsKey(chat)) {
                messagesNotDelivered.put(chat, new ArrayList<MessageVO>());
            }
            MessageVO messageVO = convertToMessageVO(globalMessage);
            log.debug("check if message is pending. msg_guid: " + messageVO.getGUID());
            if (!pendingMessages.contains(messageVO)) {
                log.debug("remote user "
                        + globalMessage.getDestination()
                        + " has not delivered message: '" + messageVO.getText() + "' Guid: "
                        + messageVO.getGUID());
                messagesNotDelivered.get(chat).add(messageVO);
            }
            setOfDestinations.add(globalMessage.getDestination());
        }
        int size = 0;
        // Only chats with a non-zero count get a warning. The count itself is not shown to the
        // user.
        for (ChatVO chat : messagesNotDelivered.keySet()) {
            size = messagesNotDelivered.get(chat).size();
            if (size > 0) {
                messagesNotDeliveredShort(chat);
            }
        }
        /*because we don't know exactly which users are offline we have to
         * set all of them as offline. But on next message receive they
         * will get their status updated
         */
        if (!setOfDestinations.isEmpty()) {
            synchronized (userStatus) {
                for (String destinationUser : setOfDestinations) {
                    // Destinations never reported by statusChanged are not added to the map; only
                    // known users are downgraded.
                    if (userStatus.containsKey(destinationUser)) {
                        log.debug("user " + destinationUser + " is offline (not reachable)");
                        userStatus.put(destinationUser, AccountStatus.STATUS_OFFLINE); //Offline
                    }
                }
            }
        }

    }

    /**
     * Messages that were successfully sent to remote peers
     *
     * @param globalMessages messages that were successfully delivered
     */
    public void confirmed(List<GlobalMessage> globalMessages) {
        Map<String, List<MessageVO>> messagesDelivered = new HashMap<String, List<MessageVO>>();
        Collection<ChatVO> listOfChatsAffected = new HashSet<ChatVO>();
        for (GlobalMessage globalMessage : globalMessages) {
            MessageVO messageVO = convertToMessageVO(globalMessage);
            if (!messagesDelivered.containsKey(globalMessage.getDestination())) {
                messagesDelivered.put(globalMessage.getDestination(), new ArrayList<MessageVO>());
            }
            messagesDelivered.get(globalMessage.getDestination()).add(messageVO);
            listOfChatsAffected.add(messageVO.getChat());
        }

        UserVO userVO = null;
        // The starting value is never read; it is overwritten inside the lock before it is used.
        int size = Integer.MAX_VALUE;
        for (String remoteUser : messagesDelivered.keySet()) {
            List<MessageVO> messageVos = messagesDelivered.get(remoteUser);
            userVO = businessLogicLayer.selectUser(new UserVO(remoteUser));
            // The value 1 is passed through to the business logic layer as given.
            businessLogicLayer.updatePendingMessage(messageVos, userVO,
                    1);
            /*here arrived the confirmation that message is delivered
             * so, deleting those messages from pendingMessages
             */
            synchronized (pendingMessages) {
                size = pendingMessages.size();
                pendingMessages.removeAll(messageVos);
                log.debug("removed " + (size - pendingMessages.size())
                        + " messages from not confirmed pending messages");
            }
        }

        /*delivered chat list contains ChatVO that it was in listOfChatAffected
         * minus (list of chats from not confirmed pending messages) if they exists
         */
        Set<ChatVO> notConfirmedChatList = new HashSet<ChatVO>();
        // Iterating a Collections.synchronizedSet must be done while holding its lock, or a
        // concurrent add or remove could throw ConcurrentModificationException.
        synchronized (pendingMessages) {
            for (MessageVO message : pendingMessages) {
                notConfirmedChatList.add(message.getChat());
            }
        }
        // For example, if confirmations touched chats C1 and C2 but a message of C2 is still
        // pending, only C1 is reported as delivered. C2 waits for its remaining confirmation.
        listOfChatsAffected.removeAll(notConfirmedChatList);
        for (ChatVO chat : listOfChatsAffected) {
            // The handler receives an empty collection. Only the chat identifies what was
            // delivered.
            pendingMessagesDelivered(chat, new HashSet<MessageVO>());
        }
    }

    //notifications
    private void notificationMessage(ChatVO chat, String warning) {
        MessageVO warn = new MessageVO();
        warn.setText(warning);
        appendWarning(chat, warn);
        log.debug("SystemMessage:" + chat.getGUID() + " > " + warning);
    }

    private void userIsOfflineMessage(ChatVO chat) {
        String warningFormatter = IMUserMessages.getProperty("users_offline",
                "transport");
        notificationMessage(chat, warningFormatter);
    }

    private void usersNotSupportIM(ChatVO chat) {
        String warningFormatter = IMUserMessages.getProperty("users_offline",
                "transport");
        notificationMessage(chat, warningFormatter);
    }

    /**
     * The count is inserted with MessageFormat, which formats a number using the default locale's
     * grouping. The only caller, the store failure in sendMessage, passes 1.
     */
    private void messagesNotDelivered(ChatVO chat, int size) {
        String warningFormatter = IMUserMessages.getProperty("msg_not_delivered",
                "transport");
        String warning = MessageFormat.format(warningFormatter, size);
        notificationMessage(chat, warning);
    }

    /**
     * Unlike messagesNotDelivered, the property text is shown as is, with no count inserted.
     */
    private void messagesNotDeliveredShort(ChatVO chat) {
        String warningFormatter = IMUserMessages.getProperty("users_offline_part",
                "transport");
        String warning = warningFormatter;
        notificationMessage(chat, warning);
    }

    @Override
    public void appendWarning(ChatVO chat, MessageVO message) {
        if (chatHandler != null) {
            Collection<MessageVO> singleMessageList = new ArrayList<MessageVO>();
            singleMessageList.add(message);
            chatHandler.notDeliveredMessages(chat, singleMessageList);
        }
    }

    @Override
    public void newMessages(ChatVO chat, List<MessageVO> messages) {
        // nothing to do
    }

    @Override
    public void memberRemoved(List<UserVO> removedMembers) {
    }

    @Override
    public void newMemberAdded(List<UserVO> newMembers) {
    }

    @Override
    public void profileImageChanged(UserVO changedUser, LongBinaryItem oldUserImage) {
    }

    /**
     * Records each reported status and collects the users to resend pending messages to. A known
     * user qualifies when the new status differs from the stored one and is online or busy. An
     * unknown user qualifies when it is online or busy. For example, A stored offline and reported
     * online gets a resend, while A stored online and reported online again does not.
     */
    @Override
    public void statusChanged(List<UserVO> changedMembers) {
        List<UserVO> usersToSendPendingMessagesTo = new ArrayList<UserVO>();
        synchronized (userStatus) {
            for (UserVO changedMember : changedMembers) {
                //update User status and fetch new status to send messages
                if (userStatus.containsKey(changedMember.getGUID())) {
                    if (changedMember.getStatus() != userStatus.get(changedMember.getGUID())
                            && ContactManager.isOnlineOrBusy(changedMember.getStatus())) { //TODO: check status of user!
                        log.debug("User " + changedMember.getGUID() + " became ONline ");
                        usersToSendPendingMessagesTo.add(changedMember);
                    }
                } else {
                    log.debug("no such user " + changedMember.getGUID() + " in status list. adding ... ");
                    if (ContactManager.isOnlineOrBusy(changedMember.getStatus())) {
                        log.debug("New User " + changedMember.getGUID() + " with ONline status ");
                        //don't worry... in case if he is not in active status he will be markes as offline after
                        usersToSendPendingMessagesTo.add(changedMember);
                    }
                }
                log.debug("Add/Update user " + changedMember.getGUID()
                        + " status to " + changedMember.getStatus());
                userStatus.put(changedMember.getGUID(), changedMember.getStatus());
            }
        }
        // The resend runs after the lock is released, so database and transport calls do not block
        // other status updates.
        if (!usersToSendPendingMessagesTo.isEmpty()) {
            sendPendingMessages(usersToSendPendingMessagesTo);
        }

    }

    private void markAsOffline(List<UserVO> listOfUsersWithoutIM) {
        synchronized (userStatus) {
            for (UserVO user : listOfUsersWithoutIM) {
                log.debug("markAsOffline: User is Offline: " + user.getGUID());
                userStatus.put(user.getGUID(), AccountStatus.STATUS_OFFLINE);
            }

        }
    }

    /**
     * Replacing the values of existing keys is not a structural change, so calling put while
     * iterating keySet does not throw. Putting a new key here would. The iteration holds the map's
     * lock, as a synchronizedMap requires.
     */
    private void markLocalUserIsOffline() {
        log.debug("Local User is Offline. Mark all other user offline as well.");
        synchronized (userStatus) {
            Set<String> listOfUsers = userStatus.keySet();
            for (String user : listOfUsers) {
                userStatus.put(user, AccountStatus.STATUS_OFFLINE);
            }

        }
    }

    @Override
    public void memberUpdated(List<? extends UserVO> updatedMembers) {
    }

    @Override
    public void stop() {
        TL.getInstance().stop();
        contactsManager.stop();
    }

    @Override
    public boolean addBelmemexContacts(List<BaseUserInfo> contactVOList) {
        if (contactVOList == null || contactVOList.isEmpty()) {
            return false;
        }
        try {
            Set<String> localSetOfUsers = new HashSet();
            log.debug("Add Belmemex Contacts: ");
            for (BaseUserInfo userInfo : contactVOList) {
                //check if user exist in the DB
                if (!BusinessLogicLayerImpl.getInstance().isContactExist( userInfo.getUserID() ) ) {
                    log.debug("BelmemexName: " + userInfo.getUserID());
                    localSetOfUsers.add(userInfo.getUserID());
                }
            }
            if (!localSetOfUsers.isEmpty() ) {
                String[] inviteList = localSetOfUsers.toArray(new String[localSetOfUsers.size()]);
                CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();
                List<ContactAdapter> response = communicationService.addBelmemexContacts( inviteList, true);

                //synchronize the contact list before continuing
                ContactListManager.synchronizeContactList( response );
            }
            
        } catch (Throwable ex) {
            log.debug("add belmemex contact failed: ", ex);
            log.error("add belmemex contact failed: ", ex);
            return false;
        }
        return true;
    }

    @Override
    public List<ContactAdapter> addEmailContacts(List<EmailContactAdapter> contactVOList, String existingContactowner, String invitePrivateMessage) {
        List<ContactAdapter> sendInviteForTheseEmails = new ArrayList<ContactAdapter>();
        List<ContactAdapter> resultList = new ArrayList<ContactAdapter>();
        
        log.debug("Add E-mail contacts");
        try {
            CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();

            resultList = communicationService.addEmailContacts( contactVOList, existingContactowner, invitePrivateMessage );

            // Synchronize the list immediately, before other operations try to use the information
            ContactListManager.synchronizeContactList( resultList );
            
            for (ContactAdapter localResultObj : resultList) {
                if ("E".equals(localResultObj.getInviteType())) {//if invitetype == email
                    for (EmailContactAdapter email2Invite : contactVOList) {
                        if (localResultObj.getInfo().equals(email2Invite.getEmail())) {
                            sendInviteForTheseEmails.add(localResultObj);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            log.debug("add email contact failed: ", ex);
            log.error("add email contact failed: ", ex);
            sendInviteForTheseEmails.clear();
        }
        return sendInviteForTheseEmails;
    }

    @Override
    public List<ContactAdapter> addSNContacts(long userID, String existingContactOwner, String inviteType, List<SocialContactAdapter> contactVOList, String socialNetworkName, String invitePrivateMessage) {
        List<SocialContactAdapter> withoutContact = new ArrayList<SocialContactAdapter>(contactVOList);
        //get a local list of all contacts
        Collection<UserVO> localAllContactVOs = getAllContacts();
        //now use local list and remove existing contact
        for (UserVO currentUserVO : localAllContactVOs) {
            for (SocialContactAdapter currentSNAdapter : contactVOList) {
                if (currentUserVO.getInfo() == null) {
                    continue;
                }
                if (currentUserVO.getInfo().equals(currentSNAdapter.getId())) {
                    // Removal goes through SocialContactAdapter equals and takes out the first
                    // equal entry on each call.
                    withoutContact.remove(currentSNAdapter);
                }
            }
        }
        List<ContactAdapter> sendInviteForTheseSNContacts = new ArrayList<ContactAdapter>();
        List<ContactAdapter> resultList = new ArrayList<ContactAdapter>();
        if (withoutContact.isEmpty()) {
            return sendInviteForTheseSNContacts;
        }
        try {
            CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();

            resultList = communicationService.addSNContacts(userID, existingContactOwner, inviteType, withoutContact, socialNetworkName, invitePrivateMessage);

            // Synchronize the list immediately, before other operations try to use the information
            ContactListManager.synchronizeContactList( resultList );
            
            for (ContactAdapter localResultObj : resultList) {
                if ("S".equals(localResultObj.getInviteType())) {//if invitetype == social
                    for (SocialContactAdapter snTempId : withoutContact) {
                        if (localResultObj.getInfo().equals(snTempId.getId())) {
                            sendInviteForTheseSNContacts.add(localResultObj);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            log.debug("add social contact failed: ", ex);
            log.error("add social contact failed: ", ex);
        }
        return sendInviteForTheseSNContacts;
    }

    /**
     * Stores the user locally. The peer is notified only when a Belmemex id is present. Any
     * Throwable is logged and gives false.
     */
    public boolean addUserToContacts(UserVO userVO) {
        try {
            log.debug("Add user " + userVO + " to local DB");

            BusinessLogicLayerImpl.getInstance().addUserToContacts( userVO );

            String peerId = userVO.getBelmemexId();
            // The peer is told only when a Belmemex id is known.
            if( null != peerId ) {
                ContactsConnectionNotificationService.contactListChanged( peerId );
            }

            return true;
        } catch (Throwable ex) {
            log.debug("add user to contact failed: ", ex);
            log.error("add user to contact failed: ", ex);
            return false;
        }
    }

    @Override
    public synchronized boolean processNotExistedContact(UserVO userVO, boolean contactRequested, String contactStatus) {
        try {
            log.debug("processNotExistedContact userVO: " + userVO + " isMyContact: " +
                contactRequested + "; contactStatus: " + contactStatus );

            if( !"P".equals(contactStatus) || contactRequested) {
                BusinessLogicLayerImpl.getInstance().addUserToContacts( userVO );
            }

            if (!"P".equals(contactStatus)) {
                return true;
            }

            if( contactRequested ) {
                String peerId = userVO.getBelmemexId();
                if( null != peerId ) {
                    ContactsConnectionNotificationService.contactListChanged( peerId );
                }

                return true;
            }

            RequestConnectionWorker worker = new RequestConnectionWorker(userVO);
            try {
                ThreadPool.getInstance().performWork(worker, BasicWorkerAdapter.class);
                return true;
            } catch (Exception ex) {
                log.error("processNotification", ex);
            }
            return false;
        } catch (Throwable ex) {
            log.debug("process not existed contact failed: ", ex);
            log.error("process not existed contact failed: ", ex);
            return false;
        }
    }

    @Override
    public boolean confirmContact(UserVO userVO) {
        try {
            log.debug("confirm contact: " + userVO);
            CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();
            List<ContactAdapter> response = communicationService.confirmContact( userVO.getCudContactId(), userVO.getCheckCode(), 
                    true );

            // Synchronize the list
            ContactListManager.synchronizeContactList( response );

            String peerId = userVO.getBelmemexId();
            if( null != peerId ) {
                ContactsConnectionNotificationService.contactListChanged( peerId );
            }

        } catch (Throwable ex) {
            log.debug("confirm contact failed: ", ex);
            log.error("confirm contact failed: ", ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean declineContact(UserVO userVO) {
        try {
            log.debug("Decline contact: " + userVO);
            CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();
            List<ContactAdapter> response = communicationService.confirmContact( userVO.getCudContactId(), userVO.getCheckCode(), 
                    false );

            // Synchronize the list.
            ContactListManager.synchronizeContactList( response );

            String peerId = userVO.getBelmemexId();
            if( null != peerId ) {
                ContactsConnectionNotificationService.contactListChanged( peerId );
            }

        } catch (Throwable ex) {
            log.debug("decline contact failed: ", ex);
            log.error("decline contact failed: ", ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean removeContactList(List<UserVO> contactsToRemove) {
        if (contactsToRemove == null) {
            return false;
        }
        try {
            List<UserVO> removeWithoutCudID = new ArrayList(contactsToRemove);
            for (UserVO currentUserVO : contactsToRemove) {
                log.debug("Remove contact: " + currentUserVO);
                if (currentUserVO.getCudContactId() != -1) {
                    log.debug("Remove user with cudid: " + currentUserVO.getCudContactId());
                } else {
                    // Removal uses UserVO equals and takes out the first equal entry.
                    removeWithoutCudID.remove(currentUserVO);
                }
            }
            int size = removeWithoutCudID.size();
            if (size > 0) {
                long[] cudIDs = new long[size];
                for (int i = 0; i < size; i++) {
                    cudIDs[i] = removeWithoutCudID.get(i).getCudContactId();
                }
                CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();
                List<ContactAdapter> response = communicationService.removeContactList(cudIDs);

                for (UserVO currentUserVO : removeWithoutCudID) {
                    if (InviteStatus.PENDING.getStringIdentifier().equals(currentUserVO.getInviteStatus())) {
                        //its a pending user. we can delete only pending users created by us!
                        log.debug("It was pending user. We can delete only pending users created by us: " + currentUserVO.getGUID() + " CUD ID: " + currentUserVO.getCudContactId());
                        // A removed user whose invite is pending is switched to the ACTIVE
                        // identifier and updated in the local database before the
                        // resynchronization below.
                        currentUserVO.setInviteStatus(InviteStatus.ACTIVE.getStringIdentifier());
                        BusinessLogicLayerImpl.getInstance().updateUserVO(currentUserVO);
                    }
                }
                //TODO: shouldn't we do it in case when all users are removed without CUD contact ID ?
                ContactListManager.synchronizeContactList( response );
            } else {
                log.debug("Nothing to remove!!! Refreshing...");
                ContactListManager.synchronizeContactList( null );
            }
        } catch (Throwable ex) {
            log.error("RemoveContactList failed: ", ex);
            log.debug("RemoveContactList failed: ", ex);
            return false;
        }
        return true;
    }

    /**
     * Builds one invitation per user from the Belmemex id and GUID and queues all of them in a
     * single task. A failure to queue is only logged, and the method still returns true.
     */
    public boolean inviteContactListContacts(IDynamicSpaceAdapter dsAdapter,
            List<UserVO> usersToInvite) {
        try {
            log.debug("Invite to space Contact from Contact List");
            InviteTask inviteTask = new InviteTask(dsAdapter);
            for (UserVO userVO : usersToInvite) {
                BaseUserInfo invitedUser = new BaseUserInfo();
                invitedUser.setBelmemexID(userVO.getBelmemexId());
                invitedUser.setUserID(userVO.getGUID());
                try {
                    // Try to locate the user as member of the space.
                    
                    User guestUser = SpacesService.getInstance().getUser( userVO.getGUID() );
                    
                    // If the user can't be found, construct the name out of the
                    // full name.  Otherwise, use the name of the found user.

                    if( null == guestUser ) {
                        // The first word of the full name is the first name and the rest is the
                        // last name. For example, "Ann Lee Smith" gives first name "Ann" and last
                        // name "Lee Smith". A single-word name makes substring throw, which the
                        // catch below logs, and the user is then invited without names.
                        String fullName[] = userVO.getFullName().split(" ");
                        invitedUser.setFirstName(fullName[0]);
                        invitedUser.setLastName(userVO.getFullName().substring(fullName[0].length() + 1));
                    } else {
                        invitedUser.setFirstName( guestUser.getFirstName() );
                        invitedUser.setLastName( guestUser.getLastName() );
                    }

                } catch (Exception ex) {
                    log.debug("Can't transform name:", ex);
                }

                // Reached even when the name lookup failed, so every user in the input is invited.
                inviteTask.addUserInvitation(invitedUser);
            }

            try {
                ThreadPool.getInstance().performWork(inviteTask,
                        BasicWorkerAdapter.class);
            } catch (Exception ex) {
                log.error("inviteContactListContacts 0 ", ex);
            }
        } catch (Exception ex) {
            log.error("inviteContactListContacts 1 ", ex);
            return false;
        }
        return true;
    }

    /**
     * Null or empty input returns true with no work. The invite task is queued before the contacts
     * are added; a false result from addBelmemexContacts does not change the return value, only an
     * exception does.
     */
    public boolean inviteCUDContacts(IDynamicSpaceAdapter dsAdapter, List<BaseUserInfo> inviteUser) {
        InviteTask inviteTask = new InviteTask(dsAdapter);
        if (inviteUser == null || inviteUser.isEmpty()) {
            return true;
        }
        BaseUserInfo[] userInfos = inviteUser.toArray(new BaseUserInfo[inviteUser.size()]);
        if (inviteUser != null) {
            for (BaseUserInfo userVO : userInfos) {
                inviteTask.addUserInvitation(userVO);
            }

            try {
            	ThreadPool.getInstance().performWork(inviteTask, BasicWorkerAdapter.class);
            } catch (Exception ex) {
                log.error("inviteCUDContacts 1 ", ex);
            }

            try {
                addBelmemexContacts(inviteUser);
            } catch (Exception ex) {
                log.error("inviteCUDContacts 2 ", ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first adapter whose email equals the given one, skipping entries with a null
     * email. Returns null when nothing matches.
     */
    private static EmailContactAdapter findEmail(List<EmailContactAdapter> emailContactAdapters, String email) {
        for (EmailContactAdapter emailContactAdapter : emailContactAdapters) {
            if (emailContactAdapter.getEmail() == null) {
                continue;
            }
            if (emailContactAdapter.getEmail().equals(email)) {
                return emailContactAdapter;
            }
        }
        return null;
    }

    /**
     * Returns false when addEmailContacts yields no invitations, including when it failed and
     * returned an empty list. Otherwise it queues one invitation per result and returns true, even
     * if queueing throws.
     */
    public boolean inviteEMailContacts(IDynamicSpaceAdapter dsAdapter, List<EmailContactAdapter> emailContactAdapters,
            String existingContactowner, String invitePrivateMessage) {

        try {
            List<ContactAdapter> invitations = addEmailContacts(emailContactAdapters, existingContactowner, invitePrivateMessage);
            if (invitations.isEmpty()) {
                return false;
            }
            InviteTask inviteTask = new InviteTask(dsAdapter);

            if (invitations == null || invitations.isEmpty() || invitations == null) {
                return true;
            }
            EmailContactAdapter emailContactAdapter = null;
            for (ContactAdapter userVO : invitations) {
                BaseUserInfo invitedUser = new BaseUserInfo();
                // The invite info (the email) serves as both Belmemex id and user id. If no entry
                // matches, the info is used as first name with an empty last name.
                invitedUser.setBelmemexID(userVO.getInfo());
                invitedUser.setUserID(userVO.getInfo());
                emailContactAdapter = findEmail(emailContactAdapters, userVO.getInfo());
                if (emailContactAdapter != null) {
                    invitedUser.setFirstName(emailContactAdapter.getFirstName());
                    invitedUser.setLastName(emailContactAdapter.getLastName());
                } else {
                    invitedUser.setFirstName(userVO.getInfo());
                    invitedUser.setLastName("");
                }

                inviteTask.addUserInvitation(invitedUser);
            }

            try {
                ThreadPool.getInstance().performWork(inviteTask,
                        BasicWorkerAdapter.class);
            } catch (Exception ex) {
                log.error("inviteCUDContacts 1 ", ex);
            }
            return true;
        } catch (Exception ex) {
            log.error("Couldn't invite e-mail contacts! ", ex);
        }
        return false;
    }

    @Override
    public boolean addUsersToContactList(List<UserVO> users) {
        if ((users != null) && !users.isEmpty()) {
            try {
                Set<String> pendingUsers = new HashSet<String>();
                for (UserVO userVO : users) {
                    if (!BusinessLogicLayerImpl.getInstance().isContactExist( userVO.getGUID() ) ) {
                        pendingUsers.add(userVO.getGUID());
                    }
                }
                CUDClientCommunicationService communicationService = CUDClientCommunicationService.getInstance();
                List<ContactAdapter> response = communicationService.addBelmemexContacts( pendingUsers.toArray(new String[pendingUsers.size()]), true);

                for (UserVO userVO : users) {
                    if (pendingUsers.contains(userVO.getGUID())) {
                        BusinessLogicLayerImpl.getInstance().addUserToContacts( userVO );

                        ContactsConnectionNotificationService.contactListChanged( userVO.getBelmemexId() );
                    }
                }
                ContactListManager.synchronizeContactList( response );

                return true;
            } catch (Throwable ex) {
                log.debug("add belmemex contact failed: ", ex);
                log.error("add belmemex contact failed: ", ex);
                return false;
            }
        }
        return false;
    }

    @Override
    public Set<UserVO> getAllExistingUsersFromDB() {
        return new HashSet(BusinessLogicLayerImpl.getInstance().selectAllUserVOs());
    }

    @Override
    public void notDeliveredMessages(ChatVO chat, Collection<MessageVO> notDeliveredMessages) {
        if (chatHandler != null) {
            chatHandler.notDeliveredMessages(chat, notDeliveredMessages);
        }
    }

    @Override
    public void pendingMessagesDelivered(ChatVO chat,
            Collection<MessageVO> notConfirmedMessages) {
        if (chatHandler != null) {
            chatHandler.pendingMessagesDelivered(chat, notConfirmedMessages);
        }
    }

    /**
     * Matches notifications by the chat's numeric id, not its GUID. Matches are collected first
     * and deleted in a second loop, so the list is not modified while it is iterated. Any
     * exception returns false, even if some deletions already happened.
     */
    public boolean removeNotifications(final ChatVO chat) {
        try {
            List<INotification> notifications = NotificationServer.getInstance().getNotifications();
            List<INotification> toBeRemoved = new ArrayList<INotification>();
            for (INotification n : notifications) {
                if (n instanceof ChatMessageNotification) {
                    int chatId = ((ChatMessageNotification) n).getChatId();
                    if (chat.getId() == chatId) {
                        toBeRemoved.add(n);
                    }
                }
            }
            for (INotification n : toBeRemoved) {
                NotificationServer.getInstance().deleteNotification(n.getKey());
            }
        } catch (Exception ex) {
            log.error("remove notification for Chat: " + chat.getGUID(), ex);
            return false;
        }
        return true;
    }
}
