/*
 * Shows one discussion object as a chat: a read-only history area sits above an input area with a
 * send button, split by a vertical sash. The constructor builds the widgets, adds listeners and
 * context menus, then calls openDiscussion, which loads the existing items, sorts them by creation
 * time and renders each through showDiscussItem. Sending runs canSend then performSend, which
 * turns smileys into text, serializes the text and link ranges through
 * DiscussionItemXMLSerializer, and stores a new item. The stored item returns through
 * processAfterChanged and processInsert, which append it on the UI thread and clear the input when
 * the change was local. Smiley pictures live in offset-keyed maps that are shared with the paint
 * listeners, and each link is a StyleRangeEx whose type decides how a click is followed.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.database.Personal;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.services.analyzer.ChatSmiley;
import com.belmemex.workplace.services.analyzer.IMessageElement;
import com.belmemex.workplace.services.analyzer.LinkMessageElement;
import com.belmemex.workplace.services.analyzer.LinkStringAnalyzer;
import com.belmemex.workplace.services.analyzer.MessageElementHelper;
import com.belmemex.workplace.services.analyzer.SmileyStringAnalyzer;
import com.belmemex.workplace.services.analyzer.StringAnalyzer;
import com.belmemex.workplace.services.analyzer.StringAnalyzerManager;
import com.belmemex.workplace.thread.SwtAsynchronWorker;
import com.belmemex.workplace.ui.UIConstants;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.OpenObjectAction;
import com.belmemex.workplace.ui.actions.SelectAllStyledTextAction;
import com.belmemex.workplace.ui.actions.clipboard.IClipboardObject;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;
import com.belmemex.workplace.ui.bar.MessageToolBar;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.im.impl.ChatInputVerifyListener;
import com.belmemex.workplace.ui.im.impl.EmoticonWindow;
import com.belmemex.workplace.ui.im.impl.SmilePaintListener;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Acts as an object change listener on the connection; openDiscussion registers it, and it removes
 * itself the first time an event arrives after the widget has been disposed.
 */
public class DiscussionControl extends Composite implements IObjectChangeListener {
    /**
     * Both colors come from Display system colors, which are owned by the display and must not be
     * disposed by this class.
     */
    public static final Color backColor = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    public static final Color selfColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE);
    /**
     * Supplies the connection used for permission checks, storing items and change events, and the
     * dynamic space that clipboard objects are matched against before a paste as link.
     */
    private IDynamicSpaceAdapter dsAdapter;
    private static Log log = LogService.getLog(DiscussionControl.class);
    /**
     * Each new item is related to this discussion in performSend, and processInsert keeps an
     * incoming item only if its discussion equals this one.
     */
    private IObject discussion;
    /**
     * Holds the items already rendered. Code synchronizes on the list itself before touching it,
     * and contains() on it drops duplicate insert events.
     */
    private List<DiscussItem> discussItems = new ArrayList<DiscussItem>();
    /**
     * Orders items by creation time, with null times first; openDiscussion uses it to sort the
     * history before rendering.
     */
    private Comparator discussItemComparator = new DiscussionItemComparator();
    private StyledText inputArea;
    private StyledText chatArea;
    private EmoticonWindow emoticonWindow;
    private Button sendButton;
    private Action pasteAsLinkAction;
    private Action showInMasterPaneAction;
    private Action cutAction;
    private Action pasteAction;
    private Action copyAction;
    private Action deleteAction;
    private Action selectAllInput;
    private Action selectAllChat;
    private Action chatShowInMasterPaneAction;
    /**
     * mouseDown is true between a press and a release. A move while it is true sets dragEvent, so
     * the next mouseUp restores the cursor instead of following a link.
     */
    private boolean mouseDown = false;
    private boolean dragEvent = false;
    /**
     * Set by the verify key listener when the caret sits strictly inside a StyleRangeEx. The next
     * verifyText then rejects the edit and clears the flag, so typed text cannot land inside a
     * link.
     */
    private boolean cursorOnStyled = false;
    // Set when links are inserted into the input area; reset by the verify listener
    private boolean linkObjectInserted = false;

    // Input text captured when Enter is pressed, sent by performSend
    private boolean messageSendKeyPressed = false;
    /**
     * Copy of the input taken in verifyKey, before the widget applies Enter, so performSend can
     * send the text as it was before the key took effect.
     */
    private String inputBeforeMsgSendKeyPressed;

    /** Maximum length of the input text and of a serialized message */
    static final int messageTextLengthLimit = 2048;
    /** The class name in repository for a discussion. */
    public static final String DISCUSSION_CLASS_NAME = "com.belmemex.models.standard.Discussion";
    /**
     * These two values are compared with sMessageSendKey: 0 means plain Enter sends, 1 means
     * Ctrl+Enter sends.
     */
    private static final int SENDKEY_ENTER = 0;
    private static final int SENDKEY_CTRL_ENTER = 1;
    /**
     * Static, so all controls share it. The constructor refreshes it through updateSendMessageKey,
     * and later calls to that method change it for every open control.
     */
    private static int sMessageSendKey;

    /**
     * Reads the current send-key setting from DiscussionsView into the shared static field.
     */
    static public void updateSendMessageKey() {
        sMessageSendKey = DiscussionsView.getMessageSendKey();
        log.debug("updateSendMessageKey() sMessageSendKey: " + sMessageSendKey);
    }
    private Object lockObject = new Object();
    /**
     * Parent of the history area and of the toolbar that createBarControl adds below it.
     */
    private Composite chatAreaComposite;
    public static final int SEARCH_COMPOSITE_COLUMN_COUNT = 5;
    public static final int SEARCH_BUTTON_WIDTH = 150;
    public static final int IMAGE_SIZE = 70;
    /**
     * Loaded once per class. They seed the analyzers' patterns in the constructor, and the
     * emoticon list fills the emoticon chooser window.
     */
    private static List<ChatSmiley> emoticonsList = MessageElementHelper.getEmoticonsList();
    private static List<LinkMessageElement> linksList = MessageElementHelper.getLinksList();
    /** Message elements (smileys) painted in the chat area, keyed by text offset. */
    private Map<Integer, IMessageElement> chatAreaPicsMap = Collections.synchronizedMap(new HashMap<Integer, IMessageElement>());
    /**
     * Maps the offset of each placeholder space in the input to the smiley painted there. It is
     * read by the paint listener, by ChatInputVerifyListener, by canSend (a picture alone counts
     * as content) and by compileInputText in performSend, and it is cleared after a send.
     */
    private Map<Integer, IMessageElement> inputAreaPicsMap = Collections.synchronizedMap(new HashMap<Integer, IMessageElement>());
    /**
     * Both analyzers start with empty text; the constructor adds patterns through initPatterns,
     * and showDiscussItem reuses them for every rendered message.
     */
    private SmileyStringAnalyzer smileAnalyzer = new SmileyStringAnalyzer("");
    private StringAnalyzer linkAnalyzer = new LinkStringAnalyzer("");

    /**
     * Adds a message toolbar with search, emoticon and location buttons. Location opens the
     * discussion in its folder, and the emoticon button toggles a modal chooser that inserts the
     * chosen smiley at the caret.
     */
    private void createBarControl(Composite parent) {
        MessageToolBar toolBar = new MessageToolBar(parent, chatArea, inputArea,
                MessageToolBar.SEARCH | MessageToolBar.EMOTION | MessageToolBar.LOCATION);
        toolBar.getLocationButton().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Requires the discussion to be a BObject with at least one folder; the first
                // element of the folder collection's array is used as the location to open.
                BObject bo = (BObject) discussion;
                Folder folder = (Folder) bo.getFolders().toArray()[0];
                OpenObjectAction action = new OpenObjectAction(bo.getConnection().getDynamicSpace(), folder, bo);
                action.run();

            }
        });
        final Button emoticonsButton = toolBar.getEmotionButton();
        emoticonsButton.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                // If the popup emoticon selection form is open then close it
                if (emoticonWindow != null && emoticonWindow.getShell() != null) {
                    emoticonWindow.close();
                    inputArea.setFocus();
                } else {
                    // Open the emoticon selection window next to the button
                    Point loc = emoticonsButton.getLocation();
                    // The point is moved left by the button's preferred width and then mapped to
                    // display coordinates, so the window opens beside the button.
                    emoticonWindow = new EmoticonWindow(getShell(), emoticonsList.toArray(new ChatSmiley[emoticonsList.size()]), emoticonsButton.toDisplay(new Point((loc.x - emoticonsButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x), loc.y)));
                    // Blocking open makes open() return only after the window closes, so
                    // getChosenChatSmiley below reads the final choice, or null if nothing was
                    // picked.
                    emoticonWindow.setBlockOnOpen(true);
                    emoticonWindow.open();
                    ChatSmiley chosenSmiley = emoticonWindow.getChosenChatSmiley();
                    if (chosenSmiley != null) {
                        int offset = inputArea.getCaretOffset();
                        // Insert a 'space' onto the caret position so the picture
                        // can be placed
                        // then update input controls
                        inputArea.replaceTextRange(offset, 0, " ");
                        // The key is the offset of the inserted space. For example, with the caret
                        // at 5 the space goes to offset 5, the map gets 5 → smiley, and the style
                        // range from getSmileStyleRange also starts at 5.
                        inputAreaPicsMap.put(offset, chosenSmiley);
                        // A picture alone makes canSend true, so the button is enabled here
                        // without waiting for the modify listener.
                        if (!sendButton.isEnabled()) {
                            sendButton.setEnabled(true);
                        }
                        StyleRange smiley = MessageElementHelper.getSmileStyleRange(chosenSmiley, offset);
                        inputArea.setStyleRange(smiley);
                        // Set caret position in a proper position avoiding
                        // selecting the inserted picture.
                        inputArea.setSelection(inputArea.getSelection().x + 1);
                        inputArea.setFocus();
                    }
                }
            }
        });
    }

    /**
     * Order matters: both StyledText widgets must exist before createBarControl and the listeners
     * use them, and the analyzers must be initialized before openDiscussion renders the history.
     * The menu actions are created last; they are only used from listener callbacks, which run
     * after construction.
     */
    public DiscussionControl(Composite parent, IDynamicSpaceAdapter dynamicSpaceAdapter, IObject obj) {
        super(parent, SWT.NONE);
        // Picks up the current send-key setting before any key listener can read it.
        updateSendMessageKey();
        dsAdapter = dynamicSpaceAdapter;
        discussion = obj;
        FormLayout formlayout = new FormLayout();
        formlayout.marginHeight = 0;
        formlayout.marginWidth = 0;
        setLayout(formlayout);
        SashForm sash = new SashForm(this, SWT.VERTICAL);
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        sash.setLayoutData(data);
        chatAreaComposite = new Composite(sash, SWT.NONE);
        GridLayout styledTextLayout = new GridLayout();
        styledTextLayout.marginHeight = 0;
        styledTextLayout.marginWidth = 0;
        chatAreaComposite.setLayout(styledTextLayout);
        chatAreaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        chatArea = new StyledText(chatAreaComposite, SWT.V_SCROLL + SWT.BORDER + SWT.WRAP + SWT.MULTI);
        chatArea.setEditable(false);
        Color col = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
        chatArea.setBackground(col);
        chatArea.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        GridData historyData = new GridData(GridData.FILL_BOTH);
        chatArea.setLayoutData(historyData);
        chatArea.addPaintObjectListener(new SmilePaintListener(chatAreaPicsMap));
        Composite sendPanel = new Composite(sash, SWT.NONE);
        GridLayout sendPanelLayout = new GridLayout();
        sendPanelLayout.horizontalSpacing = 0;
        sendPanelLayout.verticalSpacing = 0;
        sendPanelLayout.marginHeight = 0;
        sendPanelLayout.marginWidth = 0;
        sendPanelLayout.numColumns = 2;
        sendPanel.setLayout(sendPanelLayout);
        inputArea = new StyledText(sendPanel, SWT.V_SCROLL + SWT.BORDER + SWT.WRAP + SWT.MULTI);
        inputArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Stays disabled until openDiscussion enables it at the end of construction.
        inputArea.setEnabled(false);
        // Limits the raw typed text to the same number that performSend and insertLink apply to
        // the serialized form.
        inputArea.setTextLimit(messageTextLengthLimit);
        inputArea.addPaintObjectListener(new SmilePaintListener(inputAreaPicsMap));
        // The verify listener is given the live picture map and a new empty map of its own.
        inputArea.addVerifyListener(new ChatInputVerifyListener(inputArea, inputAreaPicsMap, new HashMap<Integer, IMessageElement>()));
        createBarControl(chatAreaComposite);
        addListeners();
        addMouseListeners(inputArea);
        addMouseListeners(chatArea);
        MessageElementHelper.addDropLinkSupport(inputArea);
        addMenusOfInputArea();
        addMenusOfChatArea();
        Composite buttonPanel = new Composite(sendPanel, SWT.NONE);
        buttonPanel.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        buttonPanel.setLayout(new GridLayout());
        sendButton = new Button(buttonPanel, SWT.NONE);
        // On Linux and Mac the send button gets a fixed height of 30 instead of
        // UIConstants.BUTTON_HEIGHT.
        if (SystemHelper.isLinux() || SystemHelper.isMac()) {
            sendButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, 30));
        } else {
            sendButton.setLayoutData(new GridData(UIConstants.BUTTON_WIDTH, UIConstants.BUTTON_HEIGHT));
        }
        sendButton.setText(WorkplacePlugin.getResourceString("DiscussionControl.sendButton.label"));
        sendButton.setToolTipText(WorkplacePlugin.getResourceString("DiscussionControl.sendButton.tooltip"));
        sendButton.setEnabled(false);
        // Gives the history 75% and the input 25% of the height.
        sash.setWeights(new int[] { 75, 25 });
        sash.SASH_WIDTH = 3;
        sash.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
        // Initialize smiley analyzer by an array of emoticons and links
        smileAnalyzer.initPatterns(emoticonsList.toArray());
        linkAnalyzer.initPatterns(linksList.toArray());
        openDiscussion();
        initEvents();
        createInputMenuActions();
        createChatMenuActions(chatArea);
    }

    /**
     * Adds the input area listeners that keep the caret and selection out of link ranges, veto
     * edits inside them, delete a whole link with one Backspace or Delete, and map Enter or
     * Ctrl+Enter to sending.
     */
    private void addListeners() {
        inputArea.addKeyListener(new KeyListener() {

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Plain Enter with send key 0 sends. Ctrl+Enter with send key 0 appends a newline.
                // With send key 1, plain Enter is left to the multi-line widget and Ctrl+Enter
                // sends.
                if (e.keyCode == SWT.CR) {
                    if ((e.stateMask & SWT.CONTROL) == 0) {
                        if (sMessageSendKey == SENDKEY_ENTER) {
                            if (canSend()) {
                                performSend();
                            }
                        } else if (sMessageSendKey == SENDKEY_CTRL_ENTER) {
                            // Do nothing in this case already handled by styledText's MultiLine property
                        }
                    } else // Control Key Down...
                    {
                        if (sMessageSendKey == SENDKEY_ENTER) {
                            // append adds the newline at the end of the text, whatever the caret
                            // position.
                            inputArea.append("\n");
                        } else if (sMessageSendKey == SENDKEY_CTRL_ENTER) {
                            if (canSend()) {
                                performSend();
                            }
                        }
                    }
                    // Cleared after every Enter so a later click on the send button reads the live
                    // text rather than an old snapshot.
                    messageSendKeyPressed = false;
                }
                // After an arrow key, a caret strictly inside a style range is moved to its start
                // for Left and Up, and to its end for Right and Down. For example, with a range
                // starting at 4 of length 6 and the caret at 7, Right gives 10 and Left gives 4.
                if (e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.ARROW_DOWN) {
                    StyleRange[] ranges = inputArea.getStyleRanges();
                    int pos = inputArea.getSelection().x;
                    for (int i = 0; i < ranges.length; i++) {
                        StyleRange range = ranges[i];
                        if (pos > range.start && pos < range.start + range.length) {
                            int newPos = range.start;
                            if (e.keyCode != SWT.ARROW_LEFT && e.keyCode != SWT.ARROW_UP) {
                                newPos = range.start + range.length;
                            }
                            inputArea.setSelection(newPos);
                        }
                    }
                }
            }
        });
        // Moves each selection end that falls strictly inside a range to the range's start or end,
        // based on which way that end moved since the last event. It casts every input style range
        // to StyleRangeEx, so every range in the input must be of that type.
        inputArea.addSelectionListener(new SelectionListener() {

            private int xLastSelection = 0, yLastSelection = 0;

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The caret is at e.x when the selection was extended leftward. In that case the
                // range is set as (e.y, e.x), so the caret stays at the start.
                boolean right = (inputArea.getCaretOffset() == e.x);
                boolean fixed = false;
                StyleRange[] ranges = inputArea.getStyleRanges();
                for (int i = 0; i < ranges.length; i++) {
                    StyleRangeEx range = (StyleRangeEx) ranges[i];
                    if (e.x > range.start && e.x < range.start + range.length) {
                        // Example: for a range from 4 to 10 and a new e.x of 7, a previous e.x of
                        // 9 means the selection moved left and e.x becomes 4, while a previous e.x
                        // of 5 makes it 10.
                        if (xLastSelection > e.x) {
                            e.x = range.start;
                        } else {
                            e.x = range.start + range.length;
                        }
                        fixed = true;
                    }
                    if (e.y > range.start && e.y < range.start + range.length) {
                        if (yLastSelection > e.y) {
                            e.y = range.start;
                        } else {
                            e.y = range.start + range.length;
                        }
                        fixed = true;
                    }
                }
                if (fixed) {
                    if (!right) {
                        inputArea.setSelection(e.x, e.y);
                    } else {
                        inputArea.setSelection(e.y, e.x);
                    }
                }
                // Remembered so the next event can tell which way each end moved.
                xLastSelection = e.x;
                yLastSelection = e.y;
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        // Rejects exactly one text change after verifyKey finds the caret inside a link, and
        // resets linkObjectInserted on every verify.
        inputArea.addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent e) {
                if (cursorOnStyled) {
                    e.doit = false;
                    cursorOnStyled = false;
                } else if (!linkObjectInserted) {
                }
                linkObjectInserted = false;
            }
        });
        // Runs before the widget applies a key. With no selection, Delete at offsets start to
        // end-1, or Backspace at start+1 to end, removes the whole range and cancels the key. For
        // example, a range at 4 of length 6 is removed by Delete with the caret at 4 through 9, or
        // by Backspace with the caret at 5 through 10.
        inputArea.addVerifyKeyListener(new VerifyKeyListener() {

            @Override
            public void verifyKey(VerifyEvent e) {
                if (e.keyCode == SWT.CR) {
                    messageSendKeyPressed = true;
                    StyledText t = (StyledText) e.widget;
                    inputBeforeMsgSendKeyPressed = inputArea.getText();
                }
                cursorOnStyled = false;
                // Only a collapsed selection, a bare caret, is checked; key edits to a real
                // selection are left to the widget.
                if (inputArea.getSelection().x == inputArea.getSelection().y) {
                    StyleRange[] ranges = inputArea.getStyleRanges();
                    int xpos = inputArea.getSelection().x;
                    for (int i = 0; i < ranges.length; i++) {
                        if (ranges[i] instanceof StyleRangeEx) {
                            StyleRangeEx range = (StyleRangeEx) ranges[i];
                            if ((xpos >= range.start && xpos < range.start + range.length && e.keyCode == SWT.DEL) || (xpos > range.start && xpos <= range.start + range.length && e.keyCode == SWT.BS)) {
                                inputArea.replaceTextRange(range.start, range.length, "");
                                e.doit = false;
                            }
                            if (xpos > range.start && xpos < range.start + range.length) {
                                cursorOnStyled = true;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds the same mouse logic to the given area. A right click enables or disables context-menu
     * items by what is under the pointer, a left release without a drag follows the link under the
     * caret, and moves switch to a hand cursor over links.
     */
    private void addMouseListeners(StyledText control) {
        MouseListener mouseListener = new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                // Find hyperlink where right click was made and store
                // necessary information to be used while actions for
                // context menu item creation
                if (e.button != 1) {
                    int index = -1;
                    StyledText widget = (StyledText) e.widget;
                    boolean isOnStyled = false;
                    try {
                        // getOffsetAtLocation throws IllegalArgumentException when the point is
                        // not over text; the catch leaves index at -1.
                        index = widget.getOffsetAtLocation(new Point(e.x, e.y));
                        // In case when point is located above a non-character
                        // this is signalized usually by returning an index
                        // of distance to the end of text.
                        if (index >= widget.getCharCount()) {
                            index = -1;
                        }
                        if (widget.getCharCount() > index) {
                            if (widget.getStyleRangeAtOffset(index) != null) {
                                StyleRange[] ranges = widget.getStyleRanges();
                                for (int i = 0; i < ranges.length; i++) {
                                    StyleRange range = ranges[i];
                                    if (range instanceof StyleRangeEx) {
                                        StyleRangeEx rangeEx = (StyleRangeEx) range;
                                        // Here the end is inclusive, so a click just after a type
                                        // 1 range still counts as on it. mouseUp uses an exclusive
                                        // end instead.
                                        if (rangeEx.getType() == 1 && rangeEx.start <= index && rangeEx.start + rangeEx.length >= index) {
                                            widget.setCaretOffset(index);
                                            isOnStyled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IllegalArgumentException exc) {
                        // The point is not over a character
                    }
                    // Finds the paste-as-link item by comparing its label with the resource
                    // string, ignoring case. It is enabled only when the click was not on a link
                    // and the first clipboard object is an AObject in this adapter's dynamic
                    // space. Only the first buffered object is checked, and the history menu has
                    // no such item, so there the loop matches nothing.
                    for (int i = 0; i < widget.getMenu().getItemCount(); i++) {
                        if (widget.getMenu().getItem(i).getText().compareToIgnoreCase(WorkplacePlugin.getResourceString("DiscussionControl.menuPasteAsLink")) == 0) {
                            boolean isFromThisConnection = false;
                            IClipboardObject[] objectBufferArr = ObjectBuffer.getBufferObjects();
                            // Paste as link only for objects from this dynamic space
                            if (objectBufferArr.length > 0) {
                                Object ob = null;
                                ob = objectBufferArr[0].getSourceObject();
                                if (ob != null && ob instanceof AObject) {
                                    Collection<DynamicSpace> dss = ((AObject) ob).getDynamicSpaces();
                                    for (DynamicSpace ds : dss) {
                                        if (ds.equals(dsAdapter.getDynamicSpace())) {
                                            isFromThisConnection = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            widget.getMenu().getItem(i).setEnabled(!isOnStyled && isFromThisConnection);
                        }
                    }
                    // Both actions get the same state whichever area was clicked, and each acts on
                    // its own widget's caret.
                    chatShowInMasterPaneAction.setEnabled(isOnStyled);
                    showInMasterPaneAction.setEnabled(isOnStyled);
                }
                mouseDown = true;
            }

            @Override
            public void mouseUp(MouseEvent e) {
                mouseDown = false;
                if (e.button != 1) {
                    return;
                }
                StyledText widget = (StyledText) e.widget;
                int index = widget.getCaretOffset();
                // A release after a drag does not follow a link. It only brings back the hand
                // cursor if the caret ends on a type 1 range, since the cursor was cleared when
                // the drag began.
                if (dragEvent) {
                    dragEvent = false;
                    if (widget.getCharCount() > index) {
                        if (widget.getStyleRangeAtOffset(index) != null) {
                            if (widget.getStyleRangeAtOffset(index) instanceof StyleRangeEx) {
                                StyleRangeEx range = (StyleRangeEx) widget.getStyleRangeAtOffset(index);
                                if (range.getType() == 1) {
                                    widget.setCursor(widget.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
                                }
                            }
                        }
                    }
                } else {
                    if (widget.getCharCount() > index) {
                        if (widget.getStyleRangeAtOffset(index) != null) {
                            // A wait cursor is shown while the link action runs and is reset to
                            // the default afterwards.
                            widget.setCursor(inputArea.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
                            StyleRange[] ranges = widget.getStyleRanges();
                            for (int i = 0; i < ranges.length; i++) {
                                StyleRange range = ranges[i];
                                if (range instanceof StyleRangeEx) {
                                    StyleRangeEx rangeEx = (StyleRangeEx) range;
                                    // Type 1 ranges carry an object id and open it in the master
                                    // pane. Type 2 ranges carry only a caption and go to
                                    // processExternalLinkAction.
                                    if (rangeEx.start <= index && rangeEx.start + rangeEx.length > index) {
                                        if (rangeEx.getType() == 1) {
                                            ShowLinkInMasterPaneAction action = new ShowLinkInMasterPaneAction(dsAdapter, rangeEx.getId());
                                            action.run();
                                            break;
                                        } else if (rangeEx.getType() == 2) {
                                            MessageElementHelper.processExternalLinkAction(rangeEx.getCaption());
                                            break;
                                        }
                                    }
                                }
                            }
                            widget.setCursor(null);
                        }
                    }
                }
            }
        };
        // While a button is held, the first move clears the cursor and marks a drag. Otherwise the
        // cursor becomes a hand only when the pointer is over a type 1 or type 2 range.
        MouseMoveListener moveListener = new MouseMoveListener() {

            @Override
            public void mouseMove(MouseEvent e) {
                StyledText widget = (StyledText) e.widget;
                if (mouseDown) {
                    if (!dragEvent) {
                        widget.setCursor(null);
                    }
                    dragEvent = true;
                    return;
                }
                int index = -1;
                try {
                    index = widget.getOffsetAtLocation(new Point(e.x, e.y));
                    // In case when point is located above a non-character
                    // this is signalized usually by returning an index
                    // of distance to the end of text.
                    if (index >= widget.getCharCount()) {
                        index = -1;
                    }
                } catch (IllegalArgumentException exc) {
                    // The point is not over a character
                }
                // -1 means no character is under the pointer, either because the call threw or
                // because the offset was past the last character.
                if (index == -1) {
                    widget.setCursor(null);
                } else {
                    if (widget.getCharCount() > index) {
                        if (widget.getStyleRangeAtOffset(index) != null) {
                            boolean isOverLink = false;
                            StyleRange[] ranges = widget.getStyleRanges();
                            for (int i = 0; i < ranges.length; i++) {
                                StyleRange range = ranges[i];
                                if (range instanceof StyleRangeEx) {
                                    StyleRangeEx rangeEx = (StyleRangeEx) range;
                                    if ((rangeEx.getType() == 1 || rangeEx.getType() == 2) && rangeEx.start <= index && rangeEx.start + rangeEx.length > index) {
                                        isOverLink = true;
                                        break;
                                    }
                                }
                            }
                            if (isOverLink) {
                                widget.setCursor(inputArea.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
                            } else {
                                widget.setCursor(null);
                            }
                        } else {
                            widget.setCursor(null);
                        }
                    } else {
                        widget.setCursor(null);
                    }
                }
            }
        };
        control.addMouseListener(mouseListener);
        control.addMouseMoveListener(moveListener);
    }

    /**
     * The history action opens the type 1 link at the caret; a right click in addMouseListeners
     * has already moved the caret onto that link.
     */
    private void createChatMenuActions(final StyledText control) {
        chatShowInMasterPaneAction = new Action(WorkplacePlugin.getResourceString("DiscussionControl.menuShowInMasterPane")) {

            @Override
            public void run() {
                StyledText widget = control;
                int index = widget.getCaretOffset();
                StyleRange[] ranges = widget.getStyleRanges();
                for (int i = 0; i < ranges.length; i++) {
                    StyleRange range = ranges[i];
                    if (range instanceof StyleRangeEx) {
                        StyleRangeEx rangeEx = (StyleRangeEx) range;
                        if (rangeEx.getType() == 1 && rangeEx.start <= index && rangeEx.start + rangeEx.length >= index) {
                            ShowLinkInMasterPaneAction action = new ShowLinkInMasterPaneAction(dsAdapter, rangeEx.getId());
                            action.run();
                            break;
                        }
                    }
                }
            }
        };
        selectAllChat = new SelectAllStyledTextAction(control);
    }

    private void createInputMenuActions() {
        // isEnabled calls setEnabled as a side effect, which is how updateActions refreshes it. It
        // reads the buffer for ToolBarActionSet's current dynamic space, not this control's
        // adapter. When that buffer is empty, the state set earlier, for example by the
        // right-click check, is kept.
        pasteAsLinkAction = new Action() {

            @Override
            public void run() {
                insertLink();
            }

            @Override
            public boolean isEnabled() {
                Object[] objectArr = ObjectBuffer.getObjects(ToolBarActionSet.getCurrentDSAdapter().getDynamicSpace()).toArray();
                boolean result = false;
                if (objectArr != null && objectArr.length > 0) {
                    result = true;
                    setEnabled(result);
                    return result;
                }
                setEnabled(super.isEnabled());
                return super.isEnabled();
            }
        };
        pasteAsLinkAction.setText(WorkplacePlugin.getResourceString("DiscussionControl.menuPasteAsLink"));
        // Starts disabled; later state comes from the mouse handler and from isEnabled.
        pasteAsLinkAction.setEnabled(false);
        showInMasterPaneAction = new Action(WorkplacePlugin.getResourceString("DiscussionControl.menuShowInMasterPane")) {

            @Override
            public void run() {
                StyledText widget = inputArea;
                int index = widget.getCaretOffset();
                for (int i = 0; i < widget.getStyleRanges().length; i++) {
                    // Assumes every range in the input is a StyleRangeEx; the caret end is
                    // inclusive, as in the right-click check.
                    StyleRangeEx range = (StyleRangeEx) widget.getStyleRanges()[i];
                    if (range.getType() == 1 && range.start <= index && range.start + range.length >= index) {
                        ShowLinkInMasterPaneAction action = new ShowLinkInMasterPaneAction(dsAdapter, range.getId());
                        action.run();
                        break;
                    }
                }
            }
        };
        final ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
        cutAction = new Action(WorkplacePlugin.getResourceString("CutAction.label"), images.getImageDescriptor(ISharedImages.IMG_TOOL_CUT)) {

            @Override
            public void run() {
                inputArea.cut();
            }

            // Like the other overrides here, it both reports and stores the enabled state; enabled
            // only while text is selected.
            @Override
            public boolean isEnabled() {
                if (inputArea.getSelectionCount() > 0) {
                    setEnabled(true);
                    return true;
                }
                setEnabled(false);
                return false;
            }
        };
        pasteAction = new Action(WorkplacePlugin.getResourceString("PasteAction.label"), images.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE)) {

            @Override
            public void run() {
                inputArea.paste();
            }

            @Override
            public boolean isEnabled() {
                // Opens a clipboard, reads its text content and disposes it on every check;
                // enabled only when the clipboard holds text.
                Clipboard clipboard = new Clipboard(getDisplay());
                Object data = clipboard.getContents(TextTransfer.getInstance());
                clipboard.dispose();
                if (data != null) {
                    setEnabled(true);
                    return true;
                }
                setEnabled(false);
                return false;
            }
        };
        copyAction = new Action(WorkplacePlugin.getResourceString("CopyAction.label"), images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY)) {

            @Override
            public void run() {
                inputArea.copy();
            }

            @Override
            public boolean isEnabled() {
                if (inputArea.getSelectionCount() > 0) {
                    setEnabled(true);
                    return true;
                }
                setEnabled(false);
                return false;
            }
        };
        deleteAction = new Action(WorkplacePlugin.getResourceString("DeleteAction.label"), images.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {

            @Override
            public void run() {
                // Removes the selection through the content model, bypassing StyledText's own edit
                // methods.
                inputArea.getContent().replaceTextRange(inputArea.getSelectionRange().x, inputArea.getSelectionCount(), "");
            }

            @Override
            public boolean isEnabled() {
                if (inputArea.getSelectionCount() > 0) {
                    setEnabled(true);
                    return true;
                }
                setEnabled(false);
                return false;
            }
        };
        selectAllInput = new SelectAllStyledTextAction(inputArea);
    }

    /**
     * Calling isEnabled updates the overriding actions through their setEnabled side effect; the
     * select-all actions get their state set explicitly.
     */
    private void updateActions() {
        pasteAsLinkAction.isEnabled();
        showInMasterPaneAction.isEnabled();
        pasteAction.isEnabled();
        copyAction.isEnabled();
        cutAction.isEnabled();
        deleteAction.isEnabled();
        selectAllInput.setEnabled(selectAllInput.isEnabled());
        selectAllChat.setEnabled(selectAllChat.isEnabled());
    }

    private void addMenusOfInputArea() {
        MenuManager mngr = new MenuManager("#PopupMenu");
        // The menu is emptied each time it is shown, so the listener rebuilds it and refreshes the
        // action states just before it appears.
        mngr.setRemoveAllWhenShown(true);
        mngr.addMenuListener(new IMenuListener() {

            @Override
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(showInMasterPaneAction);
                manager.add(new Separator());
                manager.add(cutAction);
                manager.add(copyAction);
                manager.add(pasteAction);
                manager.add(pasteAsLinkAction);
                manager.add(deleteAction);
                manager.add(new Separator());
                manager.add(selectAllInput);
                updateActions();
            }
        });
        Menu menu = mngr.createContextMenu(inputArea);
        inputArea.setMenu(menu);
    }

    private void addMenusOfChatArea() {
        MenuManager mngr = new MenuManager("#PopupMenu");
        mngr.setRemoveAllWhenShown(true);
        mngr.addMenuListener(new IMenuListener() {

            @Override
            public void menuAboutToShow(IMenuManager manager) {
                final ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
                manager.add(chatShowInMasterPaneAction);
                manager.add(new Separator());
                // A new copy action is created for the history area every time its menu is shown,
                // acting on chatArea.
                manager.add(new Action(WorkplacePlugin.getResourceString("CopyAction.label"), images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY)) {

                    @Override
                    public void run() {
                        chatArea.copy();
                    }

                    @Override
                    public boolean isEnabled() {
                        if (chatArea.getSelectionCount() > 0) {
                            setEnabled(true);
                            return true;
                        }
                        setEnabled(false);
                        return false;
                    }
                });
                manager.add(new Separator());
                manager.add(selectAllChat);
                updateActions();
            }
        });
        Menu menu = mngr.createContextMenu(chatArea);
        chatArea.setMenu(menu);
    }

    /**
     * Rebuilds the whole input as text before the caret, then each clipboard object's caption as a
     * blue type 1 range with spaces around it, then the text after the caret. Ranges at or after
     * the caret are shifted by delta, and the caret ends after the last caption. For example,
     * "hithere" with the caret at 2 and one object named "Doc" becomes "hi Doc there": Doc starts
     * at 3, delta ends at 5, "there" moves from 2 to 7, and the caret goes to 6.
     */
    private void insertLink() {
        if (inputArea != null) {
            int delta = 0;
            List objectArr = ObjectBuffer.getObjects(ToolBarActionSet.getCurrentDSAdapter().getDynamicSpace());
            int caretOffset = inputArea.getSelection().x;
            String oldText = "";
            int newCaretOffset = inputArea.getCaretOffset();
            if (caretOffset > 0) {
                // getText(start, end) includes the end offset, so 0 to caretOffset-1 is exactly
                // the text before the caret.
                oldText = inputArea.getText(0, caretOffset - 1).toString();
            }
            StyleRange[] currentRanges = inputArea.getStyleRanges();
            String caption = null;
            TreeMap<Integer, StyleRange> map = new TreeMap<Integer, StyleRange>();
            for (IClipboardObject clipboardObject : (List<IClipboardObject>) objectArr) {
                caption = clipboardObject.getName();
                // A space is added before a caption when the text so far does not end in one, and
                // delta counts it so later offsets stay right.
                if (oldText.length() != 0 && oldText.substring(oldText.length() - 1).compareTo(" ") != 0) {
                    oldText += ' ';
                    delta++;
                }
                // The range stores the extracted object's id and the caption; type 1 marks it as
                // an object link for the mouse and menu handlers.
                StyleRangeEx objectRange = new StyleRangeEx(clipboardObject.extractBelmemexObject(null).getId().toString(), caption, 1);
                objectRange.start = caretOffset + delta;
                objectRange.length = caption.length();
                objectRange.foreground = inputArea.getDisplay().getSystemColor(SWT.COLOR_BLUE);
                objectRange.background = inputArea.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
                oldText += caption;
                // The TreeMap keeps ranges in order of start offset, since setStyleRanges expects
                // ascending order; two ranges with the same start would keep only the last one
                // put.
                map.put(new Integer(objectRange.start), objectRange);
                delta += caption.length();
                newCaretOffset = oldText.length();
            }
            String newText = "";
            // The text after the caret gets a leading space when it does not start with one, and
            // delta grows by that space too.
            if (caretOffset < inputArea.getCharCount()) {
                newText = inputArea.getText(caretOffset, inputArea.getCharCount() - 1).toString();
                if (newText.length() > 0 && newText.substring(0, 1).compareTo(" ") != 0) {
                    oldText += ' ';
                    delta++;
                }
            }
            for (int i = 0; i < currentRanges.length; i++) {
                StyleRangeEx currentRangeEx = (StyleRangeEx) currentRanges[i];
                StyleRangeEx newRangeEx = new StyleRangeEx(currentRangeEx.getId(), currentRangeEx.getCaption(), currentRangeEx.getType());
                // Ranges that start before the caret keep their offsets; all others move right by
                // the inserted length.
                newRangeEx.start = (caretOffset > currentRangeEx.start) ? currentRangeEx.start : currentRangeEx.start + delta;
                newRangeEx.length = currentRangeEx.length;
                newRangeEx.foreground = currentRangeEx.foreground;
                newRangeEx.background = currentRangeEx.background;
                map.put(new Integer(newRangeEx.start), newRangeEx);
            }
            int offset = 0;
            StyleRangeEx[] linkRanges = new StyleRangeEx[currentRanges.length + objectArr.size()];
            for (Iterator iter = map.values().iterator(); iter.hasNext(); ) {
                linkRanges[offset++] = (StyleRangeEx) iter.next();
            }
            if (newText.length() > 0) {
                oldText += newText;
            }
            // Set that we inserting the link into the input area directly
            linkObjectInserted = true;
            // Before assigning the updating text - check the limitation of a text
            if (serializeStyledText(oldText, linkRanges).toString().length() > messageTextLengthLimit) {
                return;
            }
            // setText drops all styles, so the ranges are applied after it, and the caret is set
            // last.
            inputArea.setText(oldText);
            inputArea.setStyleRanges(linkRanges);
            inputArea.setCaretOffset(newCaretOffset);
        }
    }

    /**
     * Splits the text at the given ranges, which must be in order and must not overlap. The plain
     * text between ranges becomes strings, each StyleRangeEx is stored as an object, and any other
     * range is kept as its covered text. For example, "hi Doc there" with a link at 3 of length 3
     * gives ["hi ", link, " there"]. With no ranges, the trimmed text is stored alone.
     */
    private String serializeStyledText(String text, StyleRange[] ranges) {
        List list = new ArrayList();
        int pos = 0;
        if (ranges != null && ranges.length > 0) {
            for (int i = 0; i < ranges.length; i++) {
                if (ranges[i].start > pos) {
                    String str = text.substring(pos, ranges[i].start);
                    list.add(str);
                    pos += str.length();
                }
                if (ranges[i] instanceof StyleRangeEx) {
                    list.add(ranges[i]);
                } else {
                    list.add(text.substring(pos, pos + ranges[i].length));
                }
                pos += ranges[i].length;
            }
            // The tail after the last range is always added, even when it is empty.
            list.add(text.substring(pos, text.length()));
        } else {
            list.add(text.trim());
        }
        // list now contains strings and links from there we can create
        // a memento
        return DiscussionItemXMLSerializer.store(list);
    }

    /**
     * Reverses serializeStyledText. Strings and link captions are joined back into plain text, and
     * each link's start and length are taken from where its caption lands. For example, ["hi ",
     * link "Doc", "!"] gives "hi Doc!" with the link at 3 and length 3. The links are added to the
     * caller's list as one StyleRangeEx[] element.
     */
    private String deserializeStyledText(String text, List list) {
        String result = "";
        List loadList = DiscussionItemXMLSerializer.load(text);
        List<Object> ranges = new ArrayList<Object>();
        for (int i = 0; i < loadList.size(); i++) {
            if (loadList.get(i) instanceof String) {
                result += (String) loadList.get(i);
            } else if (loadList.get(i) instanceof StyleRangeEx) {
                StyleRangeEx range = (StyleRangeEx) loadList.get(i);
                range.start = result.length();
                range.length = range.getCaption().length();
                ranges.add(range);
                result += range.getCaption();
            }
        }
        StyleRangeEx[] links = new StyleRangeEx[ranges.size()];
        for (int i = 0; i < ranges.size(); i++) {
            links[i] = (StyleRangeEx) ranges.get(i);
        }
        list.add(links);
        return result;
    }

    /**
     * Clicking the send button always calls performSend, and any text change recomputes whether
     * sending is allowed.
     */
    private void initEvents() {
        sendButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                performSend();
            }
        });
        inputArea.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                sendButton.setEnabled(canSend());
            }
        });
    }

    /**
     * Needs the connection's "Create" permission on "Discussion", plus either non-blank text or at
     * least one smiley in the picture map.
     */
    private boolean canSend() {
        boolean result = false;
        boolean canCreate = dsAdapter.getConnection().getPermissionManager().isPermitted("Discussion", "Create");
        String content = inputArea.getText();
        if (content != null) {
            boolean isNonEmpty = (content.trim().length() > 0 || !inputAreaPicsMap.isEmpty());
            result = canCreate && isNonEmpty;
        }
        return result;
    }

    /**
     * Sends only with "Create" permission. It builds a new item with the compiled and serialized
     * text and the user's full name, links it to the discussion and stores both. The input is
     * cleared later, when the store event comes back to processInsert as a local change.
     */
    protected void performSend() {
        if (dsAdapter.getConnection().getPermissionManager().isPermitted("Discussion", "Create")) {
            DiscussItem item = DiscussItem.newDiscussItemInstance(dsAdapter.getConnection());
            String strToSend = null;
            // When Enter triggered the send, the snapshot taken before the key was applied is used
            // and then cleared.
            if (messageSendKeyPressed) {
                strToSend = inputBeforeMsgSendKeyPressed;
                messageSendKeyPressed = false;
                inputBeforeMsgSendKeyPressed = null;
            } else {
                strToSend = inputArea.getText();
            }
            // Compile input text - replace pictures by links
            // now, the message mixes text and corresponding
            // styles, next, we need to convert it to plain text
            // and corresponding styles
            strToSend = serializeStyledText(MessageElementHelper.compileInputText(strToSend, inputAreaPicsMap).toString(), inputArea.getStyleRanges());
            // The limit is applied to the serialized XML, so markup and link data count toward the
            // 2048 characters, and an oversized message is not sent.
            if (strToSend.length() > messageTextLengthLimit) {
                MessageDialog.openWarning(getShell(), "Your message is too long", "Please make sure your message is < " + messageTextLengthLimit + " characters and try again.");
                return;
            }
            // Pictures are dropped here, even though the input text stays until the insert event
            // returns.
            inputAreaPicsMap.clear();
            item.setText(strToSend);
            item.setUserName(dsAdapter.getConnection().getUser().getFullName());
            // if account is not owner then the setExternallyModified(true)
            if (discussion != null && discussion instanceof BObject && !((BObject) discussion).isExternallyModified() && (((BObject) discussion).getCreatedBy() == null || !(((BObject) discussion).getCreatedBy().getAccountId().equals(Personal.getAccount().getAccountId())))) {
                ((BObject) discussion).setExternallyModified(new Boolean(true));
            }
            // The item is related to the discussion and stored first. The discussion's ModifiedBy
            // relation is then set to the current user and the discussion stored.
            item.setDiscussionByDiscussionItems(discussion);
            item.store();
            discussion.setObjectByRelation("ModifiedBy", "user", dsAdapter.getConnection().getUser());
            discussion.store();
            WPStatisticService.getInstance().operate("Post discussion message");
        }
    }

    /**
     * Appends one message to the history. First comes a "name date" header, styled dark blue for
     * the name and its space and gray for the date and its space. Then the body follows: each
     * plain segment between links is run through the smiley and link analyzers and appended, and
     * each stored link is appended as a blue range. Two line breaks end the message.
     */
    protected void showDiscussItem(DiscussItem discussItem) {
        if (chatArea != null) {
            int startOfMessage = chatArea.getCharCount();
            String dateText = DateFormat.getDateTimeInstance().format(discussItem.getCreationTime());
            String nameText = discussItem.getUserName();
            StyleRangeEx nameStyle = new StyleRangeEx();
            nameStyle.start = startOfMessage;
            nameStyle.length = nameText.length() + 1;
            nameStyle.foreground = chatArea.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
            nameStyle.background = chatArea.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            StyleRangeEx dateStyle = new StyleRangeEx();
            dateStyle.start = startOfMessage + nameText.length() + 1;
            dateStyle.length = dateText.length() + 1;
            dateStyle.foreground = chatArea.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
            dateStyle.background = chatArea.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            List ranges = new ArrayList();
            String msgText = deserializeStyledText(discussItem.getText(), ranges);
            // deserializeStyledText always adds exactly one array to the list, so element 0 is the
            // array of links, which may be empty.
            StyleRangeEx[] links = (StyleRangeEx[]) ranges.get(0);
            chatArea.append(MessageFormat.format("{0} {1} \n", new String[] { nameText, dateText }));
            int startOfText = chatArea.getCharCount();
            String text = msgText;
            chatArea.setStyleRange(nameStyle);
            chatArea.setStyleRange(dateStyle);
            String tmp = "";
            String controlStr = "";
            int startOfStr = 0;
            int xOffset = 0;
            List analyzers = new ArrayList();
            analyzers.add(smileAnalyzer);
            analyzers.add(linkAnalyzer);
            StringAnalyzerManager analyzerMngr = new StringAnalyzerManager(text, analyzers);
            StyleRangeEx range;
            // sb starts as the deserialized text; each analyzed segment is rewritten in it so
            // later offsets match what is really appended.
            StringBuilder sb = new StringBuilder(text);
            for (int i = 0; i < links.length; i++) {
                // Link starts are positions in the original text. Subtracting xOffset, the total
                // shrinkage of earlier segments after analysis, maps them into sb.
                int linkStart = links[i].start - xOffset;
                tmp = sb.substring(startOfStr, linkStart);
                controlStr = sb.substring(linkStart, sb.length());
                analyzerMngr.setMessage(tmp);
                Map<Integer, IMessageElement> msgElementMap = analyzerMngr.doAnalysis();
                String resultMsg = analyzerMngr.getResultMessage();
                chatArea.append(resultMsg);
                processStringAnalysis(msgElementMap, startOfText + startOfStr);
                sb = new StringBuilder(sb.substring(0, startOfStr)).append(resultMsg).append(controlStr);
                // If a 10-character segment analyzes to 8 characters, xOffset grows by 2, and
                // every later link start moves 2 to the left.
                xOffset = xOffset + (tmp.length() - resultMsg.length());
                range = links[i];
                // The link's final position is startOfText plus its position in the rewritten
                // text, which matches where its caption is appended.
                range.start += startOfText - xOffset;
                range.length = links[i].length;
                range.foreground = chatArea.getDisplay().getSystemColor(SWT.COLOR_BLUE);
                range.background = chatArea.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
                chatArea.append(range.getCaption());
                chatArea.setStyleRange(range);
                // Moves the segment start past the analyzed text and the link caption just
                // appended.
                startOfStr += resultMsg.length() + range.length;
            }
            // Analyzes and appends any text after the last link, or the whole body when there are
            // no links.
            if (startOfStr < sb.length()) {
                analyzerMngr.setMessage(sb.substring(startOfStr));
                Map<Integer, IMessageElement> msgElementMap = analyzerMngr.doAnalysis();
                tmp = analyzerMngr.getResultMessage();
                chatArea.append(tmp);
                processStringAnalysis(msgElementMap, startOfText + startOfStr);
            }
            chatArea.append("\r\n");
            chatArea.append("\r\n");
        }
    }

    /**
     * Element positions are relative to the analyzed segment, so textStart is added to them.
     * Smileys are placed through processSmile into the history's picture map, and each matched
     * link becomes an underlined blue type 2 range with no id.
     */
    private void processStringAnalysis(Map<Integer, IMessageElement> msgElementMap, int textStart) {
        for (Integer position : msgElementMap.keySet()) {
            IMessageElement msgElement = msgElementMap.get(position);
            String msgElementStr = msgElement.getPresentationString();
            if (msgElement instanceof ChatSmiley) {
                ChatSmiley smiley = (ChatSmiley) msgElement;
                MessageElementHelper.processSmile(chatArea, chatAreaPicsMap, textStart, position, smiley);
            } else if (msgElement instanceof LinkMessageElement) {
                StyleRangeEx range = new StyleRangeEx(null, msgElementStr, 2);
                range.start = textStart + position;
                range.length = msgElementStr.length();
                range.foreground = chatArea.getDisplay().getSystemColor(SWT.COLOR_BLUE);
                range.background = chatArea.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
                range.underline = true;
                chatArea.setStyleRange(range);
            }
        }
    }

    @Override
    public void processAfterChanged(final ObjectAfterChangeEvent event) {
        // Once the widget is disposed, the control unregisters itself on the next event and
        // ignores it.
        if (this.isDisposed()) {
            dsAdapter.getConnection().removeObjectChangeListener(this);
            return;
        }
        switch(event.getAction()) {
            // Action 0 is handled as a new item; every other action is ignored.
            case 0:
                // insert new real time discussion items
                // 1. wrap object by class
                // 2. check to add to discussItems collection or not
                final DiscussItem item = DiscussItem.wrapDiscussItemInstance(event.getObject());
                boolean isChangedLocally = event.isLocallyChanged();
                processInsert(item, isChangedLocally);
                break;
            default:
                break;
        }
    }

    /**
     * No operation for this event.
     */
    @Override
    public void processBeforeChanging(ObjectBeforeChangeEvent event) {
    }

    /**
     * Adds the item only if it belongs to this discussion and is not already listed. Its creation
     * time is then reset to the current local time, and rendering is queued with asyncExec so it
     * runs on the UI thread. When the change came from this client, the input is cleared there as
     * well.
     */
    private void processInsert(final DiscussItem item, boolean changedLocally) {
        final boolean isLocally = changedLocally;
        synchronized (discussItems) {
            if (item.getDiscussionByDiscussionItems().equals(discussion) && !discussItems.contains(item)) {
                item.setCreationTime(new Date());
                discussItems.add(item);
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        showDiscussItem(item);
                        scrollToTheEnd();
                        if (isLocally) {
                            inputArea.setText("");
                        }
                    }
                });
            } else {
                log.debug("there is already such message : " + item.getText());
            }
        }
    }

    /**
     * Returns "Discussions", followed by "(subject)" when a discussion is set.
     */
    public String getTitle() {
        String title = "Discussions";
        if (discussion != null) {
            title = title.concat("(" + discussion.getProperty("Subject") + ")");
        }
        return title;
    }

    /**
     * Putting the caret at the very end makes the StyledText scroll so the newest message is
     * visible.
     */
    private void scrollToTheEnd() {
        int length = chatArea.getCharCount();
        chatArea.setSelection(length);
    }

    /**
     * Enables the input and empties both areas. It then unregisters and re-registers the change
     * listener, so a repeat call does not add it twice, and loads, sorts and renders every
     * existing item. syncExec runs the loading on the UI thread and waits for it.
     */
    private void openDiscussion() {
        inputArea.setEnabled(true);
        chatArea.setText(new String());
        inputArea.setText(new String());
        IClassDescriptor discussItemClassDescriptor = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(DiscussItem.CLASS_NAME);
        dsAdapter.getConnection().removeObjectChangeListener(this);
        dsAdapter.getConnection().addObjectChangeListener(discussItemClassDescriptor, this);
        chatArea.getDisplay().syncExec(new Runnable() {

            @Override
            public void run() {
                synchronized (discussItems) {
                    DiscussItem discussItem = null;
                    discussItems.clear();
                    Collection<IObject> items = discussion.getObjectsByRelation("DiscussionItems", "items");
                    log.debug("openDiscussion.items = " + items.size());
                    for (IObject itemObject : items) {
                        discussItems.add(discussItem = DiscussItem.wrapDiscussItemInstance(itemObject));
                        if (discussItem != null) {
                            log.debug("openDiscussion item:" + discussItem);
                        }
                    }
                    Collections.sort(discussItems, discussItemComparator);
                    for (Iterator<DiscussItem> i = discussItems.iterator(); i.hasNext(); ) {
                        showDiscussItem(i.next());
                    }
                    scrollToTheEnd();
                }
            }
        });
    }

    @Override
    public boolean setFocus() {
        boolean result = inputArea.setFocus();
        if (!result) {
            result = super.setFocus();
        }
        return result;
    }

    public IObject getDiscussion() {
        return discussion;
    }

    /**
     * Only replaces the field; nothing is reloaded, but processInsert filters incoming items
     * against the new value.
     */
    public void setDiscussion(IObject discussion) {
        this.discussion = discussion;
    }

    /**
     * Runs the same check-and-add as processInsert inside an SwtAsynchronWorker, but renders with
     * syncExec, so the worker waits until the item is shown.
     */
    private final class ProcessInsertWorker extends SwtAsynchronWorker {

        private final DiscussItem item;

        private boolean isChangedLocally = false;

        private ProcessInsertWorker(DiscussItem item, boolean changedLocally) {
            super(false);
            this.item = item;
            isChangedLocally = changedLocally;
        }

        @Override
        public Object doAsynchron() {
            final boolean isLocally = isChangedLocally;
            synchronized (discussItems) {
                if (item.getDiscussionByDiscussionItems().equals(discussion) && !discussItems.contains(item)) {
                    item.setCreationTime(new Date());
                    discussItems.add(item);
                    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            showDiscussItem(item);
                            scrollToTheEnd();
                            if (isLocally) {
                                inputArea.setText("");
                            }
                        }
                    });
                } else {
                    log.debug("there is already such message : " + item.getText());
                }
            }
            return null;
        }
    }

    /**
     * Sorts items by creation time. Nulls come first, and two non-null dates are compared through
     * a reflective compareTo call found for the second date's runtime class; any reflection
     * failure makes them compare as equal.
     */
    private class DiscussionItemComparator implements Comparator {

        public static final String SORT_DIRECTION_ASC = "ASC";

        public static final String SORT_DIRECTION_DESC = "DESC";

        @Override
        public int compare(Object o1, Object o2) {
            int result = 0;
            DiscussItem item1 = (DiscussItem) o1;
            DiscussItem item2 = (DiscussItem) o2;
            Date date1 = item1.getCreationTime();
            Date date2 = item2.getCreationTime();
            result = nullCompare(date1, date2);
            if (result == -2) {
                try {
                    result = (Integer) date1.getClass().getMethod("compareTo", date2.getClass()).invoke(date1, date2);
                } catch (Exception e) {
                    result = 0;
                }
            }
            return result;
        }

        /**
         * Returns 0 when both are null, -1 when only the first is null, and 1 when only the second
         * is null; -2 means both are non-null and the caller must compare the values.
         */
        private int nullCompare(Object obj1, Object obj2) {
            if (obj1 == null) {
                if (obj2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (obj2 == null) {
                    return 1;
                } else {
                    return -2;
                }
            }
        }
    }
}
