/*
 * Shows one chat in a top-level window: a header with the partner's picture, presence, name,
 * history range choice and save button; a read-only history area; a warning strip; and an input
 * area with a send button. Incoming messages go through appendMessages or appendMessage. Each one
 * checks the length limit, appends a bold header and the analyzed text, and records smileys and
 * links by offset in maps that the paint, mouse and hover listeners of the history read. Text to
 * send is rebuilt from the input and its own element maps and handed to IMGUIController. Headers
 * of pending messages are tracked by range so later delivery reports can recolor them. Setters
 * that may come from other threads change fields at once and post their widget work through
 * runInUI.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.services.analyzer.BelmemexObjectLinkElement;
import com.belmemex.workplace.services.analyzer.BelmemexObjectLinkStringAnalyzer;
import com.belmemex.workplace.services.analyzer.ChatSmiley;
import com.belmemex.workplace.services.analyzer.IMessageElement;
import com.belmemex.workplace.services.analyzer.LinkMessageElement;
import com.belmemex.workplace.services.analyzer.LinkStringAnalyzer;
import com.belmemex.workplace.services.analyzer.MessageElementHelper;
import com.belmemex.workplace.services.analyzer.SmileyStringAnalyzer;
import com.belmemex.workplace.services.analyzer.StringAnalyzer;
import com.belmemex.workplace.services.analyzer.StringAnalyzerManager;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.bar.MessageToolBar;
import com.belmemex.workplace.ui.im.HistoryRange;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The window of one chat. It shows the chat partner (picture, name and presence), the history of
 * the chat with smileys and links, warnings about the chat, and an input area to write messages.
 * <p>
 * The window is opened and filled by {@link IMGUIController}: the controller posts the history
 * of the chosen {@link HistoryRange} and every new message of the chat through
 * {@link #appendMessage(MessageVO)}. Messages written here are sent through the controller, which
 * hands them back like any other message of the chat. A locked chat (no participant in the
 * contact list) cannot be written to.
 * <p>
 * Methods that change the history must be called on the UI thread; the others may be called from
 * any thread.
 */
public class IMChatWindow extends ApplicationWindow implements IChatWindow {

	private static final Log log = LogService.getLog(IMChatWindow.class);

	/**
	 * Loaded once with the class; a missing bundle fails class initialization with a
	 * MissingResourceException.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle("com.belmemex.workplace.ui.im.IMChatWindowBundle"); // $NON-NLS-0$

	/**
	 * Most characters the history area takes; a history that would grow beyond it is refused
	 * with {@link HistoryTooLongException}.
	 */
	static final int MAX_HISTORY_LENGTH = 500000;

	/** Size of the partner's picture, in pixels. */
	private static final int PICTURE_SIZE = 48;

	/**
	 * Keys of the warnings map, so each kind shows at most one panel; showing a kind again
	 * replaces its text and keeps its place in the order.
	 */
	private static final String WARNING_LOCKED = "locked"; // $NON-NLS-0$
	private static final String WARNING_NOT_DELIVERED = "notDelivered"; // $NON-NLS-0$
	private static final String WARNING_MESSAGE = "message"; // $NON-NLS-0$

	/**
	 * Cached so that combo index i, range ordinal i and HISTORY_RANGES[i] all name the same range;
	 * the header's selection listener and setHistoryRange rely on that match.
	 */
	private static final HistoryRange[] HISTORY_RANGES = HistoryRange.values();

	/**
	 * Shared by every chat window; they feed the analyzers' patterns and the emoticon popup.
	 */
	private static List<ChatSmiley> emoticonsList = MessageElementHelper.getEmoticonsList();
	private static List<LinkMessageElement> linksList = MessageElementHelper.getLinksList();

	private ChatVO chat;

	/**
	 * The range selected in the combo when the header is built, and the one reloadHistory compares
	 * against.
	 */
	private HistoryRange historyRange = HistoryRange.LAST_DAY;

	/**
	 * Volatile because setLocked may run on any thread while send reads the flag on the UI thread.
	 */
	private volatile boolean locked = false;

	/**
	 * When set, it replaces the title computed from the partner or the topic.
	 */
	private String windowTitle;

	/** The other participant shown in the header; null for a chat without other participant. */
	private UserVO partner;

	private StyledText chatArea;
	private StyledText inputArea;
	private Button sendButton;
	private Combo historyCombo;
	private Label pictureLabel;
	private Label nameLabel;
	private Label statusLabel;
	private Composite warningArea;
	private Composite chatAreaComposite;
	private EmoticonWindow emoticonWindow;
	/**
	 * Owned by this window: disposed when a new picture replaces it and when the shell is
	 * disposed.
	 */
	private Image partnerPicture;
	/**
	 * Created anew by each createContents and disposed with the shell that used it.
	 */
	private Cursor handCursor;

	/** Smileys of the history, by offset, painted by the paint listener. */
	private Map<Integer, IMessageElement> chatSmileMap = Collections.synchronizedMap(new HashMap<Integer, IMessageElement>());
	/** Links of the history, by offset, opened by the link listeners. */
	private Map<Integer, IMessageElement> chatLinksMap = Collections.synchronizedMap(new HashMap<Integer, IMessageElement>());
	/** Smileys of the input area, by offset. */
	private Map<Integer, IMessageElement> inputSmileMap = Collections.synchronizedMap(new HashMap<Integer, IMessageElement>());
	/** Links of the input area, by offset. */
	private Map<Integer, IMessageElement> inputLinksMap = Collections.synchronizedMap(new HashMap<Integer, IMessageElement>());

	/**
	 * Header ranges (start, length) of the shown messages that are pending or not delivered, so
	 * they can be shown normally once delivered.
	 */
	private Map<MessageVO, int[]> undeliveredHeaders = new LinkedHashMap<MessageVO, int[]>();

	/** Warnings shown above the input area, by kind. */
	private Map<String, String> warnings = new LinkedHashMap<String, String>();

	/**
	 * Each gets a SelectionEvent for every appended message, with the MessageVO as event data.
	 */
	private List<SelectionListener> newMessageListeners = new ArrayList<SelectionListener>();

	/**
	 * Built with an empty text and given their patterns in the constructor, then reused for every
	 * appended message.
	 */
	private SmileyStringAnalyzer smileAnalyzer = new SmileyStringAnalyzer("");
	private StringAnalyzer linkAnalyzer = new LinkStringAnalyzer("");
	private StringAnalyzer objectLinkAnalyzer = new BelmemexObjectLinkStringAnalyzer("");

	/**
	 * Creates the window of a chat; it is shown by {@link #open()}, {@link #openMinimized()} or
	 * {@link #restore(boolean)}.
	 * 
	 * @param chat
	 *            the chat shown in the window
	 */
	public IMChatWindow(ChatVO chat) {
		// A null parent makes the window a top-level shell of its own.
		super((Shell) null);
		this.chat = chat;
		setShellStyle(SWT.SHELL_TRIM);
		// open() returns at once instead of running an event loop until the window closes.
		setBlockOnOpen(false);
		// Patterns must be set before the first message is analyzed.
		smileAnalyzer.initPatterns(emoticonsList.toArray());
		linkAnalyzer.initPatterns(linksList.toArray());
		objectLinkAnalyzer.initPatterns(MessageElementHelper.getBelmemexObjectPatterns().toArray());
		// Resolved once per window; later name changes are copied into this copy by setName.
		partner = findPartner();
	}

	/**
	 * @return the resource bundle of the chat window texts
	 */
	public static ResourceBundle getBUNDLE() {
		return BUNDLE;
	}

	private static String getBundleProperty(String key) {
		// Key lookup is delegated to the controller, which also handles keys that are not found.
		return IMGUIController.getBundleProperty(BUNDLE, key);
	}

	// ------------------------------------------------------------------ window

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setImage(IMGUIController.BELMEMEX_IMAGE);
		shell.setText(getTitle());
		// However the shell goes away, the picture and cursor this window created are freed.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeResources();
			}
		});
	}

	@Override
	protected Point getInitialSize() {
		return new Point(480, 520);
	}

	@Override
	protected Control createContents(Composite parent) {
		// A reopened window starts from an empty history, which the controller posts again.
		clearMaps();
		// Shared by the hover listener of the history for pointing at links.
		handCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);

		Composite contents = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		contents.setLayout(layout);

		createHeader(contents);

		SashForm sash = new SashForm(contents, SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		chatAreaComposite = new Composite(sash, SWT.NONE);
		GridLayout chatLayout = new GridLayout(1, false);
		chatLayout.marginWidth = 0;
		chatLayout.marginHeight = 0;
		chatAreaComposite.setLayout(chatLayout);

		chatArea = new StyledText(chatAreaComposite, SWT.V_SCROLL | SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
		chatArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		chatArea.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		chatArea.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		// The paint, mouse and hover listeners hold the same map objects that appendMessage and
		// clearChatArea fill and empty, so new entries take effect without re-registering.
		chatArea.addPaintObjectListener(new SmilePaintListener(chatSmileMap));
		chatArea.addMouseListener(new LinkMouseListener(chatArea, chatLinksMap));
		chatArea.addMouseMoveListener(new LinkHoverListener(chatLinksMap, handCursor));

		Composite inputComposite = new Composite(sash, SWT.NONE);
		GridLayout inputLayout = new GridLayout(2, false);
		inputLayout.marginWidth = 0;
		inputLayout.marginHeight = 0;
		inputComposite.setLayout(inputLayout);

		warningArea = new Composite(inputComposite, SWT.NONE);
		GridLayout warningLayout = new GridLayout(1, false);
		warningLayout.marginWidth = 0;
		warningLayout.marginHeight = 0;
		warningArea.setLayout(warningLayout);
		GridData warningData = new GridData(GridData.FILL_HORIZONTAL);
		warningData.horizontalSpan = 2;
		// The warning strip spans both columns above the input and send button; updateWarnings
		// hides it and excludes it from layout while there are no warnings.
		warningArea.setLayoutData(warningData);

		inputArea = new StyledText(inputComposite, SWT.V_SCROLL | SWT.BORDER | SWT.WRAP | SWT.MULTI);
		inputArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		inputArea.addPaintObjectListener(new SmilePaintListener(inputSmileMap));
		// The input listeners are given the input area's maps, which send and getCurrentChatText
		// read.
		inputArea.addVerifyListener(new ChatInputVerifyListener(inputArea, inputSmileMap, inputLinksMap));
		inputArea.addSelectionListener(new ChatInputSelectionListener(inputArea, inputLinksMap));
		inputArea.addVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(VerifyEvent e) {
				if (isSendKey(e)) {
					// Consuming the key keeps the send key from inserting a line break before the
					// input is sent and cleared.
					e.doit = false;
					send();
				}
			}
		});
		MessageElementHelper.addDropLinkSupport(inputArea);

		sendButton = new Button(inputComposite, SWT.PUSH);
		sendButton.setText(getBundleProperty("button.send"));
		sendButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
		sendButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				send();
			}
		});

		// The tool bar goes below the history, into the history's composite.
		MessageToolBar toolBar = new MessageToolBar(chatAreaComposite, chatArea, inputArea,
				MessageToolBar.SEARCH | MessageToolBar.EMOTION);
		// The tool bar may return no emotion button; hookEmoticonsButton then does nothing.
		hookEmoticonsButton(toolBar.getEmotionButton());

		// Splits the sash height about three to one between the history and the input.
		sash.setWeights(new int[] { 75, 25 });

		// Applies any warnings and lock state set before the widgets existed; for example,
		// setLocked(true) before open finds no input area, so the lock is applied here.
		updateWarnings();
		setLockedState();
		return contents;
	}

	/**
	 * The header: the partner's picture, name and presence, and the choice of history range and
	 * the saving of the history.
	 */
	private void createHeader(Composite parent) {
		Composite header = new Composite(parent, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Five columns: picture, status, name, history combo, save button; the picture spans two
		// rows.
		header.setLayout(new GridLayout(5, false));

		pictureLabel = new Label(header, SWT.BORDER);
		GridData pictureData = new GridData(PICTURE_SIZE, PICTURE_SIZE);
		pictureData.verticalSpan = 2;
		pictureLabel.setLayoutData(pictureData);

		statusLabel = new Label(header, SWT.NONE);
		nameLabel = new Label(header, SWT.NONE);
		nameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		historyCombo = new Combo(header, SWT.READ_ONLY);
		for (HistoryRange range : HISTORY_RANGES) {
			// Entries are added in HISTORY_RANGES order, with texts from the bundle keys
			// "history." plus the range name.
			historyCombo.add(getBundleProperty("history." + range.name()));
		}
		historyCombo.select(historyRange.ordinal());
		historyCombo.setToolTipText(getBundleProperty("history.tooltip"));
		historyCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = historyCombo.getSelectionIndex();
				// Choosing the current range again reloads nothing.
				if (index >= 0 && HISTORY_RANGES[index] != historyRange) {
					reloadHistory(HISTORY_RANGES[index]);
				}
			}
		});

		Button saveButton = new Button(header, SWT.PUSH);
		saveButton.setImage(IMGUIController.SAVE_HISTORY_IMAGE);
		saveButton.setToolTipText(getBundleProperty("button.saveHistory.tooltip"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveHistory();
			}
		});

		// Fills the name, status and picture now that the labels exist.
		updateHeader();
	}

	private void hookEmoticonsButton(final Button emoticonsButton) {
		if (emoticonsButton == null) {
			return;
		}
		emoticonsButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// A second click closes the open popup.
				if (emoticonWindow != null && emoticonWindow.getShell() != null) {
					emoticonWindow.close();
					inputArea.setFocus();
					return;
				}
				// Places the popup just under the button: its location in the parent is moved down
				// by the button height and turned into display coordinates; for example, a button
				// at (10, 4) with height 24 gives parent point (10, 28).
				Point loc = emoticonsButton.getLocation();
				emoticonWindow = new EmoticonWindow(getShell(),
						emoticonsList.toArray(new ChatSmiley[emoticonsList.size()]),
						emoticonsButton.getParent().toDisplay(new Point(loc.x, loc.y + emoticonsButton.getSize().y)));
				// open blocks until the popup closes while running its own event loop, which is
				// why a second click can reach this listener while emoticonWindow is still set.
				emoticonWindow.setBlockOnOpen(true);
				emoticonWindow.open();
				ChatSmiley chosenSmiley = emoticonWindow.getChosenChatSmiley();
				emoticonWindow = null;
				// The chat window may have been closed while the popup was open.
				if (chosenSmiley != null && !inputArea.isDisposed()) {
					insertSmiley(chosenSmiley);
				}
			}
		});
	}

	/**
	 * The smiley takes the place of one space at the caret.
	 */
	private void insertSmiley(ChatSmiley smiley) {
		int offset = inputArea.getCaretOffset();
		inputArea.replaceTextRange(offset, 0, ChatSmiley.SMILE_PRESENTATION_STRING);
		// The map key is the offset of the placeholder character; for example, with the caret at 5
		// the smiley is stored at 5 and the caret moves to 6.
		inputSmileMap.put(offset, smiley);
		inputArea.setStyleRange(MessageElementHelper.getSmileStyleRange(smiley, offset));
		inputArea.setSelection(offset + 1);
		inputArea.setFocus();
	}

	private boolean isSendKey(VerifyEvent e) {
		// Both the main and keypad Enter keys count.
		if (e.keyCode != SWT.CR && e.keyCode != SWT.KEYPAD_CR) {
			return false;
		}
		boolean ctrl = (e.stateMask & SWT.CTRL) != 0;
		// In Ctrl+Enter mode, plain Enter gives a new line and Ctrl+Enter sends, with or without
		// other modifiers.
		if (IMGUIController.sMessageSendKey == IMGUIController.SENDKEY_CTRL_ENTER) {
			return ctrl;
		}
		// With Enter as send key, Shift+Enter and Ctrl+Enter start a new line.
		return !ctrl && (e.stateMask & SWT.SHIFT) == 0;
	}

	/**
	 * Sends the input as a message of the chat. Smileys and object links are written back as
	 * their text patterns.
	 */
	private void send() {
		// A locked chat ignores send keys and the send button even before the UI has been
		// disabled.
		if (locked || inputArea == null || inputArea.isDisposed()) {
			return;
		}
		String text = getCurrentChatText();
		// Input that is empty or only whitespace is neither sent nor cleared.
		if (text.trim().length() == 0) {
			return;
		}
		IMGUIController.getInstance().sendMessage(chat, text);
		// The history is not touched here; the input and both of its element maps are reset
		// together so no stale offsets stay behind.
		inputArea.setText("");
		inputSmileMap.clear();
		inputLinksMap.clear();
		inputArea.setFocus();
	}

	private void saveHistory() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText(getBundleProperty("dialog.saveHistory.title"));
		dialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
		// The file dialog asks before replacing an existing file.
		dialog.setOverwrite(true);
		String path = dialog.open();
		// A null path means the dialog was cancelled; an error is shown only when the controller
		// reports that saving failed.
		if (path != null && !IMGUIController.getInstance().saveMessagesHistoryToFile(chat, path)) {
			MessageDialog.openError(getShell(), getBundleProperty("dialog.saveHistory.title"),
					getBundleProperty("message.saveHistory.failed"));
		}
	}

	/**
	 * Closes the window and tells whether it is closed.
	 */
	@Override
	public boolean close() {
		// Already closed or never created counts as closed without calling the superclass.
		if (isClosed()) {
			return true;
		}
		return super.close();
	}

	private void disposeResources() {
		if (partnerPicture != null && !partnerPicture.isDisposed()) {
			partnerPicture.dispose();
		}
		// Cleared so setPicture and a later disposal do not touch a disposed image.
		partnerPicture = null;
		if (handCursor != null && !handCursor.isDisposed()) {
			handCursor.dispose();
		}
		handCursor = null;
	}

	// ------------------------------------------------------------------ showing the window

	public void openMinimized() {
		if (isClosed()) {
			// The shell must exist before it can be minimized; open then shows it in that state.
			create();
		}
		getShell().setMinimized(true);
		open();
	}

	public void restore(boolean switchFocus) {
		if (isClosed()) {
			// A closed window is reopened first, which builds new widgets with an empty history.
			open();
		}
		Shell shell = getShell();
		shell.setMinimized(false);
		shell.setVisible(true);
		if (switchFocus) {
			shell.forceActive();
		}
	}

	public void minimize() {
		if (!isClosed()) {
			getShell().setMinimized(true);
		}
	}

	public boolean isClosed() {
		// Every shell access in this class goes through this check, since getShell is null before
		// create and the shell may be disposed.
		return getShell() == null || getShell().isDisposed();
	}

	public boolean isFocused() {
		// Focused means this window's shell is the display's active shell.
		return !isClosed() && getShell() == getShell().getDisplay().getActiveShell();
	}

	public boolean isVisible() {
		return !isClosed() && getShell().isVisible();
	}

	public boolean isMinimized() {
		return !isClosed() && getShell().getMinimized();
	}

	public void forceActive() {
		if (!isClosed()) {
			getShell().forceActive();
		}
	}

	public IChatWindow getChatWindow() {
		return this;
	}

	public void setWindowTitle(final String title) {
		// Stored at once, so getTitle sees it even if the shell is only updated later.
		windowTitle = title;
		runInUI(new Runnable() {
			public void run() {
				if (!isClosed()) {
					getShell().setText(getTitle());
				}
			}
		});
	}

	private String getTitle() {
		if (windowTitle != null) {
			return windowTitle;
		}
		// String.valueOf gives "null" when the chat has no topic.
		return partner != null ? getName(partner) : String.valueOf(chat.getTopic());
	}

	// ------------------------------------------------------------------ chat data

	public ChatVO getChat() {
		return chat;
	}

	public HistoryRange getHistoryRange() {
		return historyRange;
	}

	public void setHistoryRange(HistoryRange hrange) {
		// The field changes at once; the combo follows on the UI thread.
		historyRange = hrange;
		runInUI(new Runnable() {
			public void run() {
				if (historyCombo != null && !historyCombo.isDisposed()) {
					historyCombo.select(historyRange.ordinal());
				}
			}
		});
	}

	/**
	 * Shows the history of the given range instead of the current one.
	 */
	public void reloadHistory(HistoryRange range) {
		// The range is set and the history emptied before the controller is asked to post the new
		// range.
		setHistoryRange(range);
		clearChatArea();
		IMGUIController.getInstance().postRangedHistoryToChat(chat, this, range, true);
	}

	/**
	 * Empties the history area.
	 */
	public void clearChatArea() {
		chatSmileMap.clear();
		chatLinksMap.clear();
		// Pending header ranges point into the old text, so they are dropped with it; later
		// delivery reports for those messages then find nothing to recolor.
		undeliveredHeaders.clear();
		if (chatArea != null && !chatArea.isDisposed()) {
			chatArea.setText("");
		}
	}

	/**
	 * Also empties the input maps, unlike clearChatArea, since createContents builds a new, empty
	 * input area.
	 */
	private void clearMaps() {
		chatSmileMap.clear();
		chatLinksMap.clear();
		inputSmileMap.clear();
		inputLinksMap.clear();
		undeliveredHeaders.clear();
	}

	public String getCurrentChatText() {
		if (inputArea == null || inputArea.isDisposed()) {
			return "";
		}
		// Smileys are put after links, so at an offset present in both maps the smiley wins.
		Map<Integer, IMessageElement> elements = new HashMap<Integer, IMessageElement>(inputLinksMap);
		elements.putAll(inputSmileMap);
		return MessageElementHelper.compileInputText(inputArea.getText(), elements).toString();
	}

	public ChatSmiley getChatSmileyByFilePath(String text) {
		// Returns the first smiley whose file path equals the text, or null when none does.
		for (ChatSmiley smiley : emoticonsList) {
			if (smiley.getFilePath() != null && smiley.getFilePath().equals(text)) {
				return smiley;
			}
		}
		return null;
	}

	public void addNewMessageListener(SelectionListener listener) {
		// Null and already-registered listeners are ignored.
		if (listener != null && !newMessageListeners.contains(listener)) {
			newMessageListeners.add(listener);
		}
	}

	// ------------------------------------------------------------------ history

	public void appendMessages(List<MessageVO> messages) throws HistoryTooLongException {
		if (messages == null || chatArea == null || chatArea.isDisposed()) {
			return;
		}
		// Only message texts are counted, not the headers; for example, 499000 characters shown
		// plus texts of 600 and 500 gives 500100, so the exception is thrown and nothing is
		// appended.
		int length = chatArea.getCharCount();
		for (MessageVO message : messages) {
			if (message != null && message.getText() != null) {
				length += message.getText().length();
			}
		}
		// The whole batch is refused before anything is added.
		if (length > MAX_HISTORY_LENGTH) {
			throw new HistoryTooLongException();
		}
		// Drawing is suspended for the batch and restored in finally, even if a later message
		// throws midway.
		chatArea.setRedraw(false);
		try {
			for (MessageVO message : messages) {
				appendMessage(message);
			}
		} finally {
			chatArea.setRedraw(true);
		}
	}

	/**
	 * Adds a message at the end of the history: a header with the writer's name and the time,
	 * then the text with its smileys and links.
	 */
	public void appendMessage(MessageVO message) throws HistoryTooLongException {
		if (message == null || chatArea == null || chatArea.isDisposed()) {
			return;
		}
		String text = message.getText() != null ? message.getText() : "";
		// Each message is checked again against the current length, so a batch that passed the
		// first check can still stop partway.
		if (chatArea.getCharCount() + text.length() > MAX_HISTORY_LENGTH) {
			throw new HistoryTooLongException();
		}
		Display display = chatArea.getDisplay();

		// header
		int headerStart = chatArea.getCharCount();
		String header = getMessageHeader(message);
		chatArea.append(header + "\n");
		StyleRange headerStyle = new StyleRange();
		headerStyle.start = headerStart;
		headerStyle.length = header.length();
		headerStyle.fontStyle = SWT.BOLD;
		if (message.isPending()) {
			headerStyle.foreground = display.getSystemColor(SWT.COLOR_DARK_GRAY);
			// The header's start and length are kept so the delivery handlers can recolor it
			// later.
			undeliveredHeaders.put(message, new int[] { headerStart, header.length() });
		} else {
			headerStyle.foreground = getWriterColor(display, message);
		}
		chatArea.setStyleRange(headerStyle);

		// text
		int textStart = chatArea.getCharCount();
		List<StringAnalyzer> analyzers = new ArrayList<StringAnalyzer>();
		analyzers.add(smileAnalyzer);
		analyzers.add(linkAnalyzer);
		analyzers.add(objectLinkAnalyzer);
		// The analyzers run in the order smileys, web links, object links; doAnalysis maps
		// positions in the analyzed message to elements, and getResultMessage is the text actually
		// shown.
		StringAnalyzerManager analyzerManager = new StringAnalyzerManager(text, analyzers);
		Map elements = analyzerManager.doAnalysis();
		chatArea.append(analyzerManager.getResultMessage());
		chatArea.append("\n\n");
		Color linkColor = display.getSystemColor(SWT.COLOR_BLUE);
		for (Object place : elements.keySet()) {
			IMessageElement element = (IMessageElement) elements.get(place);
			int position = ((Integer) place).intValue();
			if (element instanceof ChatSmiley) {
				// The helper is given both the message start in the area and the element's
				// position in the message.
				MessageElementHelper.processSmile(chatArea, chatSmileMap, textStart, position, (ChatSmiley) element);
			} else if (element instanceof LinkMessageElement || element instanceof BelmemexObjectLinkElement) {
				MessageElementHelper.processLink(chatArea, chatLinksMap, textStart, position, element, linkColor,
						chatArea.getBackground(), true);
			}
		}
		// Scrolls so that the last line is at the top of the visible area.
		chatArea.setTopIndex(chatArea.getLineCount() - 1);
		// Listeners are told only after the message is fully in place.
		fireNewMessage(message);
	}

	private String getMessageHeader(MessageVO message) {
		String name = message.getCreator() != null ? getName(message.getCreator()) : getBundleProperty("user.unknown");
		Date date = message.getCreatedTime() != null ? message.getCreatedTime() : message.getReceiveTime();
		// Short date and medium time in the default locale; a message with no creation or receive
		// time gets "name ():".
		String time = date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date) : "";
		return name + " (" + time + "):";
	}

	/**
	 * Own messages are written in blue, the partners' in dark red.
	 */
	private Color getWriterColor(Display display, MessageVO message) {
		// A writer is the local user when the GUID equals the account's name, as isMe checks.
		if (message.getCreator() != null && isMe(message.getCreator())) {
			return display.getSystemColor(SWT.COLOR_DARK_BLUE);
		}
		return display.getSystemColor(SWT.COLOR_DARK_RED);
	}

	private void fireNewMessage(MessageVO message) {
		if (newMessageListeners.isEmpty()) {
			return;
		}
		Event event = new Event();
		event.widget = chatArea;
		event.data = message;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		// A copy is iterated so a listener can register another listener while being notified.
		for (SelectionListener listener : new ArrayList<SelectionListener>(newMessageListeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}

	public void handleNotDeliveredMessages(ChatVO chat, final Collection<MessageVO> msgs) {
		if (msgs == null || msgs.isEmpty()) {
			return;
		}
		runInUI(new Runnable() {
			public void run() {
				if (chatArea == null || chatArea.isDisposed()) {
					return;
				}
				for (MessageVO message : msgs) {
					// Messages that were never shown as pending in this window have no range and
					// are skipped; the warning is shown anyway.
					int[] range = undeliveredHeaders.get(message);
					if (range != null) {
						setHeaderColor(range, chatArea.getDisplay().getSystemColor(SWT.COLOR_RED));
					}
				}
				showWarning(WARNING_NOT_DELIVERED, getBundleProperty("warning.notDelivered"));
			}
		});
	}

	public void handlePendingMessagesDelivered(ChatVO chat, final Collection<MessageVO> msgs) {
		if (msgs == null || msgs.isEmpty()) {
			return;
		}
		runInUI(new Runnable() {
			public void run() {
				if (chatArea == null || chatArea.isDisposed()) {
					return;
				}
				for (MessageVO message : msgs) {
					// Removing the range means a later not-delivered report for the same message
					// finds nothing to recolor.
					int[] range = undeliveredHeaders.remove(message);
					if (range != null) {
						setHeaderColor(range, getWriterColor(chatArea.getDisplay(), message));
					}
				}
				// The warning stays while any shown message is still pending or undelivered.
				if (undeliveredHeaders.isEmpty()) {
					removeWarning(WARNING_NOT_DELIVERED);
				}
			}
		});
	}

	private void setHeaderColor(int[] range, Color color) {
		// A range that no longer fits the text is skipped; for example, a range of {100, 20} with
		// only 110 characters shown.
		if (range[0] + range[1] > chatArea.getCharCount()) {
			return;
		}
		// Replaces the header's style with bold text in the given color.
		StyleRange style = new StyleRange(range[0], range[1], color, null, SWT.BOLD);
		chatArea.setStyleRange(style);
	}

	/**
	 * Shows a warning about the chat above the input area, in place of the previous one.
	 */
	public void appendWarning(final MessageVO message) {
		if (message == null) {
			return;
		}
		runInUI(new Runnable() {
			public void run() {
				// Each new warning message replaces the text of the previous one of this kind.
				showWarning(WARNING_MESSAGE, message.getText());
			}
		});
	}

	private void showWarning(String kind, String text) {
		warnings.put(kind, text);
		updateWarnings();
	}

	private void removeWarning(String kind) {
		// The strip is rebuilt only if a warning of that kind was actually shown.
		if (warnings.remove(kind) != null) {
			updateWarnings();
		}
	}

	private void updateWarnings() {
		if (warningArea == null || warningArea.isDisposed()) {
			return;
		}
		// The panels are rebuilt from scratch, one per warning, in the map's order.
		for (Control child : warningArea.getChildren()) {
			child.dispose();
		}
		Image warningImage = ImageFactory.getImage("sign_warning_16.png");
		for (String text : warnings.values()) {
			new WarningPanel(warningArea, text, warningImage);
		}
		GridData data = (GridData) warningArea.getLayoutData();
		data.exclude = warnings.isEmpty();
		warningArea.setVisible(!warnings.isEmpty());
		// Lays out the whole input composite again so the input area grows or shrinks as the strip
		// appears or disappears.
		warningArea.getParent().layout(true, true);
	}

	// ------------------------------------------------------------------ locking

	public void lockChat() {
		setLocked(true);
	}

	public void unlockChat() {
		setLocked(false);
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * A locked chat shows why it is locked and takes no input.
	 */
	public void setLocked(boolean isLocked) {
		// The flag changes at once, so send refuses input even before the widgets are disabled.
		locked = isLocked;
		runInUI(new Runnable() {
			public void run() {
				setLockedState();
			}
		});
	}

	private void setLockedState() {
		if (inputArea == null || inputArea.isDisposed()) {
			return;
		}
		inputArea.setEnabled(!locked);
		// sendButton exists whenever inputArea does, since createContents builds both before
		// calling this method.
		sendButton.setEnabled(!locked);
		if (locked) {
			showWarning(WARNING_LOCKED, getBundleProperty("warning.chatLocked"));
		} else {
			removeWarning(WARNING_LOCKED);
		}
	}

	// ------------------------------------------------------------------ participants

	public void setStatus(final UserVO user) {
		if (!isPartner(user)) {
			return;
		}
		// The status is read now, on the calling thread, and only the image update is posted.
		final int status = user.getStatus();
		runInUI(new Runnable() {
			public void run() {
				if (statusLabel != null && !statusLabel.isDisposed()) {
					statusLabel.setImage(IMGUIController.getInstance().getStatusImageByStatus(status));
				}
			}
		});
	}

	public void setName(final UserVO user) {
		if (!isPartner(user)) {
			return;
		}
		// Copied into this window's own partner before the UI update, so getTitle and updateHeader
		// show the new name.
		partner.copyValuesFromUserVO(user);
		runInUI(new Runnable() {
			public void run() {
				updateHeader();
				if (!isClosed()) {
					getShell().setText(getTitle());
				}
			}
		});
	}

	public void setImage(final UserVO user, final LongBinaryItem image) {
		if (!isPartner(user)) {
			return;
		}
		runInUI(new Runnable() {
			public void run() {
				// The picture is decoded on the UI thread, where the label's display is used.
				setPicture(image);
			}
		});
	}

	private void updateHeader() {
		if (nameLabel == null || nameLabel.isDisposed()) {
			return;
		}
		IMGUIController controller = IMGUIController.getInstance();
		if (partner != null) {
			nameLabel.setText(getName(partner));
			statusLabel.setImage(controller.getStatusImageByStatus(controller.getStatusForUser(partner)));
			// The controller's picture is loaded only while none is shown, so a picture set
			// through setImage is not replaced on a name change.
			if (partnerPicture == null) {
				setPicture(controller.getImageByUserVO(partner));
			}
		} else {
			nameLabel.setText(String.valueOf(chat.getTopic()));
		}
		// Lays out the header again because the name's width may have changed.
		nameLabel.getParent().layout();
	}

	/**
	 * Shows the partner's picture scaled to the picture size; without picture the product logo.
	 */
	private void setPicture(LongBinaryItem item) {
		if (pictureLabel == null || pictureLabel.isDisposed()) {
			return;
		}
		Image picture = null;
		if (item != null) {
			InputStream in = null;
			try {
				in = item.getInputStream();
				ImageData data = new ImageData(in).scaledTo(PICTURE_SIZE, PICTURE_SIZE);
				// Any failure while reading or decoding is logged and the logo is shown instead.
				picture = new Image(pictureLabel.getDisplay(), data);
			} catch (Exception e) {
				log.warn("setPicture(): picture of the chat partner not readable", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// nothing left to do
					}
				}
			}
		}
		Image old = partnerPicture;
		partnerPicture = picture;
		// The label takes the new image before the old one is disposed, so it never holds a
		// disposed image.
		pictureLabel.setImage(picture != null ? picture : IMGUIController.BELMEMEX_IMAGE);
		if (old != null && !old.isDisposed()) {
			old.dispose();
		}
	}

	/**
	 * The first participant of the chat who is not the local account.
	 */
	private UserVO findPartner() {
		List<UserVO> users = IMGUIController.getInstance().getUserVOByChat(chat);
		if (users == null || users.isEmpty()) {
			return null;
		}
		for (UserVO user : users) {
			if (!isMe(user)) {
				// Copies are kept, so setName changes this window's partner without touching the
				// controller's list.
				return new UserVO(user);
			}
		}
		// When every participant is the local account, the first one is used.
		return new UserVO(users.get(0));
	}

	private boolean isPartner(UserVO user) {
		// Partners are matched by GUID; a partner without a GUID never matches, so its updates are
		// ignored.
		return user != null && partner != null && partner.getGUID() != null && partner.getGUID().equals(user.getGUID());
	}

	private static boolean isMe(UserVO user) {
		return user.getGUID() != null && user.getGUID().equals(Personal.getAccount().getBelmemexName());
	}

	private static String getName(UserVO user) {
		String name = user.getFullName();
		// A user with no full name is shown under the bundle's unknown user text.
		return name != null ? name : getBundleProperty("user.unknown");
	}

	/**
	 * Runs at once on the UI thread, or later on it from any other thread.
	 */
	private void runInUI(Runnable runnable) {
		// A current display means the caller is on the UI thread; other callers return before the
		// posted work runs, and posted runnables run in the order they were posted.
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().asyncExec(runnable);
		}
	}
}
