package com.belmemex.workplace.ui.im.impl;

import com.belmemex.database.Personal;
import com.belmemex.forms.swt.SWTStringResource;
import com.belmemex.models.base.User;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.services.cud.userinfo.SocialContactAdapter;
import com.belmemex.workplace.services.AlertHelperService;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.im.bl.IControllerFacade;
import com.belmemex.workplace.services.im.bl.impl.ControllerFacadeImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.contacts.connection.ContactsConnectionNotificationService;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.contacts.ContactPageBook;
import com.belmemex.workplace.ui.dialog.MemberProfileDialog;
import com.belmemex.workplace.ui.im.HistoryRange;
import com.belmemex.workplace.ui.im.IUIChatHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class IMGUIController implements IUIChatHandler, INotificationService, IContactsProvider, IContactStatusImageProvider, IUIController {
	
	/**
	 * Returned by getServiceId to identify this notification service.
	 */
	static final String SERVICE_ID = "INotificationService<ChatMessageNotificationService>";
 
	private static final String UNKNOWN_USER = SWTStringResource.getMessage("SWTAssignedTo.text.unknown");

	/**	Image representing all contacts with the offline status  */
	public final static Image OFFLINE_STATUS_IMAGE = AccountStatus.getImageDescriptor(AccountStatus.STATUS_OFFLINE).createImage();
	/**	Image representing all contacts with the online status  */
	public final static Image ONLINE_STATUS_IMAGE = AccountStatus.getImageDescriptor(AccountStatus.STATUS_ONLINE).createImage();
	/**	Image representing all contacts with the busy status  */
	public final static Image BUSY_STATUS_IMAGE = AccountStatus.getImageDescriptor(AccountStatus.STATUS_BUSY).createImage();
	/**	Image representing a host contact pending in a contact list of a client  */
	public final static Image PENDING_STATUS_IMAGE = AccountStatus.getImageDescriptor(AccountStatus.STATUS_PENDING).createImage();
	
	public final static Image BELMEMEX_IMAGE = ImageFactory.getImage("belmemex-32.png");

	public final static Image SHOW_MEMBER_PROFILE_IMAGE = ImageFactory.getImage("id_card_view_16.png");
	public final static Image DELETE_MEMBER_IMAGE = ImageFactory.getImage("user_delete_16.png");

	public final static Image PHONE_CALL_IMAGE = ImageFactory.getImage("phone_call_16.png");
	public final static Image PHONE_CONFERENCE_IMAGE = ImageFactory.getImage("phone_conference_16.png");

	public final static Image SAVE_HISTORY_IMAGE = ImageFactory.getImage("folder_into.png");

	public final static Image GREEN_DOWN_ARROW_IMAGE = ImageFactory.getImage("arrow_down_green.png");
	public final static Image GREEN_UP_ARROW_IMAGE = ImageFactory.getImage("arrow_up_green.png");
	
	public final static Image BELMEMEX_PHOME_IMAGE = ImageFactory.getImage("belmemex-phone_16.png");

	public static final int SENDKEY_ENTER = 0;
	public static final int SENDKEY_CTRL_ENTER = 1;
	/** 0 ==  SENDKEY_ENTER */
	/** 1 ==  SENDKEY_CTRL_ENTER */
	public static int sMessageSendKey = WorkplacePlugin.getDefault().getPluginPreferences().getInt("ui.discussion.sendKey");

	private IControllerFacade imServiceController = null;
	private Map<Integer, IMChatWindow> chatWindows = Collections.synchronizedMap(new HashMap<Integer, IMChatWindow>());
	private List<ChatVO> chats = Collections.synchronizedList(new ArrayList<ChatVO>());
	private ContactPageBook iMPageBook = null;
	private static IMGUIController instance = null;
	private Map<ChatVO, MessageVO> latestMessageByChat = Collections.synchronizedMap(new HashMap<ChatVO, MessageVO>());
	private IPropertyChangeListener mSendKeyChangeListener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getProperty().equals("ui.discussion.sendKey")) {
				sMessageSendKey = WorkplacePlugin.getDefault().getPluginPreferences().getInt("ui.discussion.sendKey");
			}
		}
	};
	
	/**
	 * When the facade instance is null, no chats, page book or chat handler are set up. Only the
	 * send-key listener is registered.
	 */
	public IMGUIController() {
		imServiceController = ControllerFacadeImpl.getInstance();
		if (imServiceController != null) {
			chats = imServiceController.getRecentChats();
			if (chats == null) {
				chats = Collections.synchronizedList(new ArrayList<ChatVO>());
			}
			for (ChatVO chatVO : chats) {
				// Filled from the full stored history so later calls to getLatestChatMessage can
				// answer without a database query. Keys are ChatVO objects, so lookups depend on
				// ChatVO equality.
				latestMessageByChat.put(chatVO, getLatestChatMessageFromDB(chatVO));
			}
			if (chats != null && !chats.isEmpty()) {
				// Every recent chat gets a key with a null window. A present key means the chat is
				// known, and a null value means its window is still to be created on first open.
				chatWindows = Collections.synchronizedMap(getEmptyChatWindowMap(chats));
			}
			iMPageBook = new ContactPageBook(this);
			imServiceController.registerChatHandler(this);
		}

		WorkplacePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(mSendKeyChangeListener);
	}

	/**
	 * Creates the single instance only once; later calls keep the existing one.
	 */
	public static void start() {
		// already instantiated
		if (instance != null) {
			return;
		}
		instance = new IMGUIController();
	}

  private void startNewChat(ChatVO chatVO) {
    IMChatWindow chatWindow = new IMChatWindow(chatVO);
    chatWindows.put(chatVO.getId(), chatWindow);
    chatWindow.open();
    postHistoryToChat(chatVO, chatWindow);
  }

	/**
	 * On failure the error is logged and an empty list is returned, so callers can always iterate
	 * the result.
	 */
	public Collection<UserVO> getAllContacts() {
		Collection<UserVO> contacts = new ArrayList<UserVO>();
		try {
			contacts = imServiceController.getAllContacts();
		} catch (Exception e) {
			WorkplacePlugin.handleException("Could not get contacts from IM_SCHEMA. Possibly first start", e);
		}

		return contacts;

	}
	
	public List<UserVO> getAllConnectedContacts() {
		List<UserVO> contactList = new ArrayList<UserVO>();
		
		for (UserVO user : getAllContacts()) {
			if (user.isInContactList()) {
				contactList.add(user);
			}
		}
		return contactList;
	}

	public List<UserVO> getAllNotConnectedContacts() {
		List<UserVO> contactList = new ArrayList<UserVO>();

		for (UserVO user : getAllContacts()) {
			if (user.isInContactList() != true) {
				contactList.add(user);
			}
		}
		return contactList;
	}

	/**
	 * Status codes are the AccountStatus STATUS_ values. Any other value returns null.
	 */
	public Image getStatusImageByStatus(int status) {
		Image image = null;
		switch (status) {
		case AccountStatus.STATUS_ONLINE:
			image = ONLINE_STATUS_IMAGE;
			break;
		case AccountStatus.STATUS_OFFLINE:
			image = OFFLINE_STATUS_IMAGE;
			break;
		case AccountStatus.STATUS_BUSY:
			image = BUSY_STATUS_IMAGE;
			break;
		case AccountStatus.STATUS_PENDING:
			image = PENDING_STATUS_IMAGE;
			break;
		}
		return image;

	}
	
	public void openChatByUserVO(UserVO user) {

		ChatVO chat = imServiceController.openChatByReceiver(user);
		if (!chatWindows.keySet().contains(chat.getId())) {
			startNewChat(chat);
		} else {
			openExistingChat(chat, false);
		}
	}

	@Override
	public void newMemberAdded(List<UserVO> users) {
		iMPageBook.updateUsers();
		handleChatLocking();
	}

	@Override
	public void memberRemoved(List<UserVO> users) {
		iMPageBook.updateUsers();
		handleChatLocking();
	}

	/**
	 * Updates the status of the given users in the chat windows and the contact page book.
	 * 
	 * @param users
	 *            the users whose status has changed
	 */
	@Override
	public void statusChanged(List<UserVO> users) {
		if (users == null || users.isEmpty()) {
			return;
		}

		for (UserVO userVO : users) {
			IChatWindow chatWindow = null;
			// A change to the local account affects every open chat window. Any other user only
			// affects the open window found for that user. The page book is refreshed once per
			// user in the list.
			if (!userVO.getGUID().equals(Personal.getAccount().getBelmemexName())) {
				chatWindow = getChatWindowByUserReceiver(userVO);
				if (chatWindow != null && !chatWindow.isClosed()) {
					chatWindow.setStatus(userVO);
				}
			} else {
				for (IMChatWindow window : getActiveChats()) {
					window.setStatus(userVO);
				}
			}

			if (iMPageBook != null && !iMPageBook.isClosed()) {
				iMPageBook.updateUsers();
			}
		}
	}
	
	/**
	 * Sets a picture for a specific user in all chat windows
	 * @param userVO the Vo of the user with the new profile image
	 * @param picture the new image for the chat window
	 */
	@Override
	public void profileImageChanged (UserVO userVO, LongBinaryItem picture) {
		List<IMChatWindow> windowsToRefresh = new ArrayList<IMChatWindow>();
		
		// The local account appears in every chat, so all open windows get the new picture.
		if (userVO.getGUID().equals(Personal.getAccount().getBelmemexName())) {
			for (IMChatWindow window : getActiveChats()) {
				windowsToRefresh.add(window);
			}
		} else {
			IMChatWindow windowToRefresh = getChatWindowByUserReceiver(userVO);
			if (windowToRefresh != null) {
				windowsToRefresh.add(windowToRefresh);
			}
		}
		for (IMChatWindow window : windowsToRefresh) {
			if (window != null && !window.isClosed()) {
				window.setImage(userVO, picture);
			}
		}
	}

  public List<ChatVO> getRecentChats() {
    return chats;
  }

	/**
	 * Returns the {@link List<UserVO>} for a chat with a specified chatVO.
	 * 
	 * @param chatVO
	 *            the VO of the chat to return the list for
	 * @return the {@link List<UserVO>} for a chat with a specified chatId
	 */
	public List<UserVO> getUserVOByChat(ChatVO chatVO) {
		return imServiceController.getUserForChat(chatVO);
	}

	/**
	 * Users that are not connected contacts are reported with status 0, the offline code.
	 */
	public int getStatusForUser(UserVO user) {
		int status = AccountStatus.STATUS_OFFLINE;
		Collection<UserVO> users = getAllConnectedContacts();

		for (UserVO userVO : users) {
			if (user.getGUID().equals(userVO.getGUID())) {
				status = userVO.getStatus();
				break;
			}
		}

		return status;
	}
	
	/**
	 * Returns one chatWindow for this receiver, when existing
	 * @param receiver
	 * @return {@link IMChatWindow}
	 */
	private IMChatWindow getChatWindowByUserReceiver(UserVO receiver) {
		IMChatWindow chatWindow = null;
		String guid = receiver.getGUID();
		for (IMChatWindow w : chatWindows.values()) {
			if (w != null && !w.isClosed() && getUserVOByChat(w.getChat()).get(0).getGUID().equals(guid)) {
				chatWindow = w;
				break;
			} 
		}
		return chatWindow;
	}

	/**
	 * Reacts on new incoming {@link MessageVO}s in a {@link ChatVO}.
	 * 
	 * @param chat
	 *            the {@link ChatVO} that has new incoming messages
	 * @param messages
	 *            a {@link List<MessageVO>} of all new incoming
	 *            {@link MessageVO}s
	 */
	@Override
	public void newMessages(final ChatVO chat, final List<MessageVO> messages) {
		if (messages == null || messages.isEmpty()) {
			return;
		}

		if (messages != null && messages.size() > 0 ) {
			// The last element of the batch is taken as the latest message of the chat.
			latestMessageByChat.put(chat, messages.get(messages.size() - 1));
		}
		
		// A chat seen for the first time is added to the recent list and the page book. A known
		// chat is only refreshed there.
		if (!getRecentChats().contains(chat) == true) {
			addChat(chat);
			if (iMPageBook != null && !iMPageBook.isClosed()) {
				iMPageBook.addChat(chat);
			}
		} else {
			if (iMPageBook != null && !iMPageBook.isClosed()) {
				iMPageBook.updateChat(chat);
			}
		}
		
		if (chatWindows.containsKey(chat.getId())) {
			final IMChatWindow chatWindow = chatWindows.get(chat.getId());
			// Check if the chat is open and not closed
			if (chatWindow != null && !chatWindow.isClosed()) {
				// Chat is open and not closed. Append the message there.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (MessageVO messageVO : messages) {
							if (messageVO != null) {
								try {
									chatWindow.appendMessage(messageVO);
  								Shell activeShell = Display.getCurrent().getActiveShell();
									// Alerts only for messages from other users, and only when
									// this chat's shell is not the active one. If the window
									// cannot be flashed, a notification is shown instead;
									// otherwise a sound is played.
									if (!messageVO.getCreator().getGUID().equals(Personal.getAccount().getBelmemexName()) &&
                      ((activeShell == null) || !activeShell.equals(chatWindow.getShell()))) {
										// Flash the window and play a sound, or fall back to a notification
									  if (!AlertHelperService.getInstance().flashWindow(chatWindow.getShell())) {
									    showNotification(chat, messageVO);
									  } else {
									    AlertHelperService.getInstance().playNotificationSound();
									  }
									}
                } catch (HistoryTooLongException e) {
                  e.printStackTrace();
                  handleHistoryTooLong(chatWindow);
                  break;
                }
                
							}
						}

					}
				});
			} else {
				// Window is closed, restore it
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						openExistingChat(chat, true);
						AlertHelperService.getInstance().flashWindow(chatWindows.get(chat.getId()).getShell());
					}
				});
				// One notification per message. showNotification skips messages written by the
				// local account.
				for (MessageVO messageVO : messages) {
				  showNotification(chat, messageVO);
				}
			}
		} else {
			// This is a new chat not opened yet. Open it immediately, but
			// minimized.
			if (!chatWindows.containsKey(chat.getId())) {
				// Registers the chat with no window yet. openExistingChat only acts on ids present
				// as keys, so without this placeholder the queued runnable below would open
				// nothing.
				chatWindows.put(chat.getId(), null);
			}
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					openExistingChat(chat, true);
					// Relies on openExistingChat having stored a window for this id in the
					// runnable above.
					AlertHelperService.getInstance().flashWindow(chatWindows.get(chat.getId()).getShell());
				}
			});
			for (MessageVO messageVO : messages) {
			  showNotification(chat, messageVO);
			}
		}
	}
	
	/**
	 * Maps a message's age to the history range used when the chat is reopened. A message from an
	 * earlier calendar year always gives ALL, even if it arrived only yesterday. Otherwise
	 * day-of-year differences decide: 10 days back gives LAST_MONTH, 3 days gives LAST_WEEK, and
	 * 40 days gives ALL. For one day back the hour decides: a message from yesterday at 09:00
	 * gives LAST_WEEK at 10:00 today but LAST_DAY at 08:00 today. A same-day or future date keeps
	 * LAST_DAY.
	 */
	private HistoryRange getHistoryRangeByMessageDate(Date messageDate) {
		HistoryRange historyRange = HistoryRange.LAST_DAY;
		
		Calendar currentDate = Calendar.getInstance();
		Calendar messageCalendar = Calendar.getInstance();
		messageCalendar.setTime(messageDate);
		
		if (currentDate.get(Calendar.YEAR) > messageCalendar.get(Calendar.YEAR)) {
			// From another year
			historyRange = HistoryRange.ALL;
		} else {
			int dayDifference = currentDate.get(Calendar.DAY_OF_YEAR) - messageCalendar.get(Calendar.DAY_OF_YEAR);
			if (dayDifference > 1) {
				// More than one day difference
				if (dayDifference > 30) {
					// More than 30 days difference
					historyRange = HistoryRange.ALL;
				} else if (dayDifference > 7) {
					// More than one week difference
					historyRange = HistoryRange.LAST_MONTH;
				} else {
					// 1 - 7 days difference 
					historyRange = HistoryRange.LAST_WEEK;
				}
			} else if (dayDifference > 0) {
				if (currentDate.get(Calendar.HOUR_OF_DAY) > messageCalendar.get(Calendar.HOUR_OF_DAY)) {
					// "More than 24" hours difference
					historyRange = HistoryRange.LAST_WEEK;
				}
			}
		}
		
		return historyRange;
	}
	
	/**
	 * Opens a existing chat.
	 * 
	 * @param vo
	 *            the {@link ChatVO} of the chat to open
	 * @param minimized
	 *            wether is shall be openend minimized. If false, its opened
	 *            maximized or at least normal.
	 */
	public boolean openExistingChat(ChatVO vo, boolean minimized) {
		return openExistingChat(vo, minimized, HistoryRange.LAST_DAY);
	}
	
	/**
	 * Opens a existing chat with a specified {@link HistoryRange}.
	 * 
	 * @param vo
	 *            the {@link ChatVO} of the chat to open
	 * @param minimized
	 *            wether is shall be openend minimized. If false, its opened
	 *            maximized or at least normal.
	 * @param historyRange
	 *            the scope of the history to show
	 */
	public boolean openExistingChat(ChatVO vo, boolean minimized, HistoryRange historyRange) {
		// Returns false and opens nothing when the id has no key in chatWindows. For a known id
		// there are three cases: no window yet, so it is created and filled; window closed, so it
		// is reopened and refilled; window open, so it is only restored.
		int chatId = vo.getId();
		IMChatWindow chatWindow;
		boolean lock = true;

		if (chatWindows.keySet().contains(chatId)) {
			chatWindow = chatWindows.get(chatId);
			if (chatWindow == null) {
				// There was a chat but no window yet, create one!
				chatWindow = new IMChatWindow(vo);
				chatWindows.put(chatId, chatWindow);
				if (minimized) {
					chatWindow.openMinimized();
				} else {
					chatWindow.restore(minimized);
				}
				chatWindow.setHistoryRange(historyRange);
				// The new window is empty, so post the history.
				postRangedHistoryToChat(vo, chatWindow, historyRange, !minimized);
			} else if (chatWindow.isClosed()) {
				// The window exists but was closed, reopen it.
				if (minimized) {
					chatWindow.openMinimized();
				} else {
					chatWindow.restore(minimized);
				}
				chatWindow.setHistoryRange(historyRange);
				// We need to post the history because the chat window could have been closed.
				postRangedHistoryToChat(vo, chatWindow, historyRange);
			} else {
				chatWindow.restore(minimized);
			}


			// The chat stays locked unless at least one participant is found among the connected
			// contacts.
			List<UserVO> users = getUserVOByChat(vo);
			if (users != null && !users.isEmpty()) {
				for (UserVO chatUser : users) {
					for (UserVO contactListUser : getAllConnectedContacts()) {
						if (chatUser.getGUID().equals(contactListUser.getGUID())) {
							lock = false;
							break;
						}
					}
				}
			}

			if (lock) {
				chatWindow.lockChat();
			} 

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Opens a existing chat in a chat window.
	 * 
	 * @param chatId
	 *            the id of the {@link ChatVO} to open
	 */
	@Override
	public boolean openExistingChatById(final Integer chatId) {
		return openExistingChatById(chatId, false);
	}
	
	/**
	 * Opens a existing chat in a chat window.
	 * 
	 * @param chatId
	 *            the id of the {@link ChatVO} to open
	 * @param minimized
	 *            if true, the history range is chosen by the age of the
	 *            latest message
	 */
	@Override
	public boolean openExistingChatById(final Integer chatId, boolean minimized) {
		// Returns true for any known id, even if no recent chat matches it and nothing is opened.
		// The window is always opened non-minimized; the flag only picks the history range from
		// the age of the latest message.
		if (!chatWindows.containsKey(chatId)) {
			return false;
		} else {
			HistoryRange range = HistoryRange.LAST_DAY; // default
			if (minimized) {
				// check, if the latest message is too old
				MessageVO latestMessage = getLatestChatMessage(getChatVObyId(chatId));
				if (null != latestMessage) {
					range = getHistoryRangeByMessageDate(latestMessage.getReceiveTime());
				}
			}
			
			for (ChatVO vo : getRecentChats()) {
				if (vo.getId() == chatId.intValue()) {
					openExistingChat(vo, false, range);
					break;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the {@link ChatVO} for the corresponding id
	 * @param chatId
	 * @return {@link ChatVO}
	 */
	public ChatVO getChatVObyId(Integer chatId) {
		ChatVO ret = null;
		for (ChatVO vo : getRecentChats()) {
			if (vo.getId() == chatId.intValue()) {
				ret = vo;
				break;
			}
		}
		return ret;
	}
	
	private void addChat(ChatVO vo) {
		chats.add(vo);
	}
	
	/**
	 * Returns an empty (null filled) map for a {@link List<ChatVO>}.
	 * 
	 * @param chats
	 *            the {@link List<ChatVO>} of the chats for which the empty map
	 *            shall be created
	 * @return the empty map
	 */
	private Map<Integer, IMChatWindow> getEmptyChatWindowMap(List<ChatVO> chats) {
		Map<Integer, IMChatWindow> chatWindowMap = new HashMap<Integer, IMChatWindow>();
		for (ChatVO vo : chats) {
			if (vo != null) {
				chatWindowMap.put(vo.getId(), null);
			}
		}
		return chatWindowMap;
	}
	
	/**
	 * Returns the instance of the IMGUIController.
	 * 
	 * @return the instance of the IMGUIController
	 */
	public static IMGUIController getInstance() {
		if (instance == null) {
			start();
		}
		return instance;
	}
	
	/**
	 * Adds the chat mesages in a range to a chat window. If the history is
	 * too long for the window, {@link #handleHistoryTooLong(IMChatWindow)} is
	 * called.
	 * 
	 * @param vo
	 *            the {@link ChatVO} for which to post the chat history
	 * @param chatWindow
	 *            the chat window in which to ost the chat history
	 * @param range
	 *            the range to set for the posted history
	 */
	public void postRangedHistoryToChat(ChatVO vo, IMChatWindow chatWindow, HistoryRange range) {
		postRangedHistoryToChat(vo, chatWindow, range, false);
	}

	/**
	 * Adds the chat mesages in a range to a chat window. If the history is
	 * too long for the window, {@link #handleHistoryTooLong(IMChatWindow)} is
	 * called.
	 * 
	 * @param vo
	 *            the {@link ChatVO} for which to post the chat history
	 * @param chatWindow
	 *            the chat window in which to ost the chat history
	 * @param range
	 *            the range to set for the posted history
	 * @param bulk
	 *            adds messages bulk wise when true, one by one otherwise
	 */
	public void postRangedHistoryToChat(ChatVO vo, IMChatWindow chatWindow, HistoryRange range, boolean bulk) {
		List<MessageVO> messages = imServiceController.getHistoryByChat(vo, range.toString());
		if (messages != null) {
			if (!bulk) {
				for (int j = 0; j < messages.size(); j++) {
					try {
						chatWindow.appendMessage(messages.get(j));
					} catch (HistoryTooLongException e) {
						e.printStackTrace();
						handleHistoryTooLong(chatWindow);
						// Stops at the first overflow. handleHistoryTooLong has already cleared
						// and reloaded the window or closed it, so appending the remaining
						// messages would mix them into that result.
						break;
					}
				}
			} else {
				try {
					chatWindow.appendMessages(messages);
				} catch (HistoryTooLongException e) {
					e.printStackTrace();
					handleHistoryTooLong(chatWindow);
				}
			}
		}
	}
	
	/**
	 * Adds the chat mesages of the last day to a chat window.
	 * 
	 * @param vo
	 *            the {@link ChatVO} for which to post the chat history
	 * @param chatWindow
	 *            the chat window in which to ost the chat history
	 */
	private void postHistoryToChat(ChatVO vo, IMChatWindow chatWindow) {
		postRangedHistoryToChat(vo, chatWindow, HistoryRange.LAST_DAY, true);
	}

	
	public MessageVO getLatestChatMessage(ChatVO chatVO) {
		if (latestMessageByChat.containsKey(chatVO)) {
			return latestMessageByChat.get(chatVO);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Returns the latest message for the given {@link ChatVO}.
	 * 
	 * @param chatVO
	 *            the {@link ChatVO} to find the latest message for
	 * @return the latest message for the given {@link ChatVO}. null if there is
	 *         no one.
	 */
	private MessageVO getLatestChatMessageFromDB (ChatVO chatVO) {
		List <MessageVO> messages = imServiceController.getHistoryByChat(chatVO, HistoryRange.ALL.toString());
		if (messages != null && messages.size() > 0) {
			return messages.get(messages.size()-1);
		} else {
			return null;
		}
	}
	
	
  public void sendMessage(ChatVO chat, String messageText) {
    imServiceController.sendMessage(chat, messageText);
  }
  
  public LongBinaryItem getImageByUserVO(UserVO userVO) {
  	return imServiceController.getUserImage(userVO);
  }

	public Set<IMChatWindow> getActiveChats() {
		Set<IMChatWindow> activeChats = new HashSet<IMChatWindow>();
		for (IMChatWindow window : chatWindows.values()) {
			if (window != null && !window.isClosed()) {
				activeChats.add(window);
			}
		}

		return activeChats;
	}
	
	public void openIMPageBook () {
		if (iMPageBook.isClosed()) {
			iMPageBook.open();
		} else {
			iMPageBook.bringToFront();
		}
	}

	/**
	 * Shows the profile of a member in a new {@link MemberProfileDialog}.
	 * 
	 * @param shell
	 *            the parent {@link Shell} for the new
	 *            {@link MemberProfileDialog}
	 * @param userVO
	 *            the userVO of the member to show the profile for
	 */
	public void showProfileByUserVO(Shell shell, UserVO userVO) {
		// Looks for the member in the open workspaces first. Only if none contains the member is
		// the profile shown from CUD.
		if (!showProfileByBelmemexName(shell, userVO.getGUID())) {
			
			ContactsConnectionNotificationService.showProfileFromCUD(shell, userVO);
		}
	}
	
	/**
	 * Shows the profile of a member in a new {@link MemberProfileDialog}.
	 * 
	 * @param shell
	 *            the parent {@link Shell} for the new
	 *            {@link MemberProfileDialog}
	 * @param belmemexName
	 *            the belmemexName of the member to show the profile for
	 * @return wether the user was found in a worspace which is opened by this client.
	 */
	public boolean showProfileByBelmemexName (Shell shell, String belmemexName) { 
		for (IDynamicSpaceAdapter dynamicSpaceAdapter : SpacesService.getInstance().getAllDynamicSpaces()) {
  		User user = dynamicSpaceAdapter.getDynamicSpace().getUserByBelmemexName(belmemexName);
  		if (user != null) {
  			new MemberProfileDialog(shell, user).open();
  			return true;
			}
		}
		return false;
	}

	/**
	 * Only connected contacts are searched; a user outside the contact list gives null.
	 */
	public UserVO getUserVOByBelmemexName(String belmemexName) {
	  Collection<UserVO> contactList = getAllConnectedContacts();
	  for (UserVO usr : contactList) {
  	  if (usr.getGUID().equals(belmemexName)) {
  	    return usr;
  	  }
	  }
	  // not found in the contact list
	  return null;
	}
  
  
  public boolean saveMessagesHistoryToFile(ChatVO chatVO, String filepath) {
    if (saveMessagesHistoryToFile(chatVO, filepath, Charset.defaultCharset())) {
      return true;
    } else {
      return false;
    }
  }
  
  
  /**
   * Writes each message as a header line "Name     (timestamp):", then its text, then a blank
   * line. A missing date gives an empty timestamp, and a missing name gives the unknown-user text.
   * Returns false when writing fails or any exception occurs.
   */
  public boolean saveMessagesHistoryToFile(ChatVO chatVO, String filepath, Charset characterSet) {
    boolean saved = false;
    File file = null;
    PrintWriter outputStreamWriter = null;
    try {
      file = new File(filepath);
      outputStreamWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), characterSet));
      
      List<MessageVO> messageList = imServiceController.getHistoryByChat(chatVO, HistoryRange.ALL.toString());
      for (MessageVO message : messageList) {
        String line = "";
        String timestamp = "";
        Date date = message.getCreatedTime();
        if (date != null) {
          timestamp = DateFormat.getDateTimeInstance().format(date);
        } 
        
        String creatorName = message.getCreator().getFullName();
        if (creatorName == null) {
          creatorName = UNKNOWN_USER;
        }       
        line = creatorName + "     (" + timestamp + "):";
        outputStreamWriter.println(line);
        line = message.getText();
        outputStreamWriter.println(line);
        outputStreamWriter.println();
      }
      outputStreamWriter.close();
      
      saved = !outputStreamWriter.checkError();
    } catch (Exception e) {
      saved = false;
    } finally {
      if (outputStreamWriter != null) {
        outputStreamWriter.close();
      }
    }
    return saved;
  }
  
  /**
   * Writes each array element as one line, using the platform default encoding of FileWriter.
   */
  public boolean saveChatsHistoryToFile(String[] lines, String filepath) {
    boolean saved = true;
    BufferedWriter writer = null;
    try {
      File file = new File(filepath);
      writer = new BufferedWriter(new FileWriter(file));

      for (String line : lines) {
        writer.write(line);
        writer.newLine();
      }
      
      writer.close();    
      
    } catch (IOException e) { 
      saved = false; 
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    } finally {
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } 
    return saved;
  }
	
  /**
   * Messages written by the local account never raise a notification.
   */
  public void showNotification (ChatVO chatVO, MessageVO message) {
  	String myBelmemexName = Personal.getAccount().getBelmemexName();
    if (!message.getCreator().getGUID().equals(myBelmemexName)) {
    	NotificationServer.getInstance().registerNotification(new ChatMessageNotification(IMGUIController.getInstance(), chatVO, message));
    }
  }

  /**
   * Opening from a notification uses the minimized variant, so the history range follows the age
   * of the chat's latest message.
   */
  public void processNotification(NotificationEvent event) {
    int chatId = ((ChatMessageNotification) event.getNotification()).getChatId();
    openExistingChatById(chatId, true);
  }
  
	public String getServiceId() {
	  return SERVICE_ID;
	}

	/**
	 * The IM service is stopped before its windows are closed. The status images are static and
	 * shared by all windows, so they are disposed only after every window is closed.
	 */
	public void stop() {
		imServiceController.stop();
		if (iMPageBook != null && !iMPageBook.isClosed()) {
			iMPageBook.close();
		}
		
		for (IMChatWindow window : getActiveChats()) {
			window.close();
		}
		
		ONLINE_STATUS_IMAGE.dispose();
		OFFLINE_STATUS_IMAGE.dispose();
		BUSY_STATUS_IMAGE.dispose();
	}

	/**
	 * Adds a warning hint to the chat with the {@link ChatVO} chatVO
	 * @param chatVO the {@link ChatVO} specifying the chat
	 * @param warningMessage the {@link MessageVO} containing the warning message
	 */
  public void appendWarning(ChatVO chatVO, MessageVO warningMessage) {
    // The warning is dropped when the chat has no open window.
    if (chatWindows.containsKey(chatVO.getId())) {
      // There is an open chat window for the warning message, post it
      IChatWindow chatWindow = chatWindows.get(chatVO.getId());
      // Check if the chat is open and not closed
      if (chatWindow != null && !chatWindow.isClosed()) {
        // Chat is open and not closed. Append the warning there.
        chatWindow.appendWarning(warningMessage);
      }
    }
  	
  }
  
  /**
   * Falls back to the key itself when the bundle is null or has no entry, so a missing text shows
   * its key instead of failing.
   */
  public static String getBundleProperty(ResourceBundle bundle, String key) {
		String ret = "";
		try {
			ret = bundle.getString(key); 
		} catch (NullPointerException ne) {
			ret = key;
		} catch (MissingResourceException me) {
			ret = key;
		}
		return ret;
	}
  
  /**
   * Reacts to an update of a list of users.
   * @param users
   */
	@Override
	public void memberUpdated(List<? extends UserVO> users) {
		if (users == null || users.isEmpty()) {
			return;
		}
		for (UserVO userVO : users) {
			IChatWindow chatWindow = null;
			if (!userVO.getGUID().equals(Personal.getAccount().getBelmemexName())) {
				chatWindow = getChatWindowByUserReceiver(userVO);
				if (chatWindow != null && !chatWindow.isClosed()) {
					chatWindow.setName(userVO);
				}
			} else {
				for (IMChatWindow window : getActiveChats()) {
					window.setName(userVO);
				}
			}

			if (iMPageBook != null && !iMPageBook.isClosed()) {
				iMPageBook.updateUsers();
			}
		}
		handleChatLocking();
	}

	public boolean removeContactList(List<UserVO> contacts) {
		return imServiceController.removeContactList(contacts);
	}

	public boolean inviteContactListContacts(IDynamicSpaceAdapter dynamicSpaceAdapter, List<UserVO> contacts) {
		return imServiceController.inviteContactListContacts(dynamicSpaceAdapter, contacts);
	}

	public boolean inviteCUDContacts(IDynamicSpaceAdapter dynamicSpaceAdapter, List<BaseUserInfo> contacts) {
		return imServiceController.inviteCUDContacts(dynamicSpaceAdapter, contacts);
	}

	public boolean inviteEMailContacts(IDynamicSpaceAdapter dynamicSpaceAdapter, List<EmailContactAdapter> contacts,
			String personalMessage, String cudCode) {
		return imServiceController.inviteEMailContacts(dynamicSpaceAdapter, contacts, personalMessage, cudCode);
	}
	
	public boolean addBelmemexContacts(List<BaseUserInfo> contacts) {
		return imServiceController.addBelmemexContacts(contacts);
	}

	public boolean addUsersToContacts(List<UserVO> contacts) {
		return imServiceController.addUsersToContactList(contacts);
	}
	
	/**
	 * Reports success when the service returned at least one result.
	 */
	public boolean addEmailContacts(List<EmailContactAdapter> contacts, String personalMessage, String cudSubject) {
		return !imServiceController.addEmailContacts(contacts, personalMessage, cudSubject).isEmpty();
	}

	public boolean addSNContacts(long profileNNId, String customAuthCode, String customAuthSubject, List<SocialContactAdapter> socialContacts, String personalMessage, String cudSubject) {
		return !imServiceController.addSNContacts(profileNNId, customAuthCode, customAuthSubject, socialContacts, personalMessage, cudSubject).isEmpty();
	}
	
  @Override
  public boolean chatHasNotDeliveredMessages(ChatVO chatVO) {
    return false;
  }

  /**
   * Called when a window rejects history as too long. A wider range is replaced by LAST_DAY and
   * reloaded in bulk. If LAST_DAY still overflows, this method runs again with LAST_DAY already
   * set and closes the window, so it retries at most once.
   */
  public void handleHistoryTooLong (IMChatWindow chatWindow) {
    MessageDialog.openError(chatWindow.getShell(), IMGUIController.getBundleProperty(IMChatWindow.getBUNDLE(), "message.historyTooLong.title"), IMGUIController.getBundleProperty(IMChatWindow.getBUNDLE(), "message.historyTooLong.message"));
  
    if (chatWindow.getHistoryRange() != HistoryRange.LAST_DAY) {
      chatWindow.setHistoryRange(HistoryRange.LAST_DAY);
      chatWindow.clearChatArea();
      postRangedHistoryToChat(chatWindow.getChat(), chatWindow, HistoryRange.LAST_DAY, true);
    } else {
      chatWindow.close();
    }
  }

	/**
	 * Re-evaluates every open window. It is unlocked if at least one participant is a connected
	 * contact and locked otherwise. lockChat is called again on windows that are already locked.
	 */
	private void handleChatLocking () {
 		for (IMChatWindow window : getActiveChats()) {
			boolean lock = true;
			List<UserVO> users = getUserVOByChat(window.getChat());
			if (users != null && !users.isEmpty()) {
				for (UserVO chatUser : users) {
					for (UserVO contactListUser : getAllConnectedContacts()) {
						if (chatUser.getGUID().equals(contactListUser.getGUID())) {
							lock = false;
							if (window.isLocked()) {
								window.unlockChat();
							}
							break;
						}
					}
				}
			}

			if (lock) {
				window.lockChat();
			} 
		}
	}

	@Override
	public void notDeliveredMessages(ChatVO chatVO,
			Collection<MessageVO> messagesVOs) {
		// First, lets see, whether the chatVO is used by one chat window
		for (IMChatWindow window : getActiveChats()) {
			if (window.getChat().equals(chatVO)) {
				// We found a chatWindow for this chatVO
				window.handleNotDeliveredMessages(chatVO, messagesVOs);
				break;
			}
		}	
	}

	@Override
	public void pendingMessagesDelivered(ChatVO chatVO,
			Collection<MessageVO> messagesVOs) {
		for (IMChatWindow window : getActiveChats()) {
			if (window.getChat().equals(chatVO)) {
				// We found a chatWindow for this chatVO
				window.handlePendingMessagesDelivered(chatVO, messagesVOs);
				break;
			}
		}	
	}
	
}
