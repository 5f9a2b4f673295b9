/*
 * Builds and runs a modal invitation dialog with two tabs: an e-mail tab whose contact table is
 * filled from the clipboard, a CSV file, a webmail address book fetched through the CUD service,
 * or rows typed in, and a social network tab whose contacts are fetched through the same service
 * after a login prompt. Below the tabs the user picks a localized message template and language,
 * then edits subject, salutation and body. The constructor loads resource texts, templates and
 * languages. createDialogArea then builds the title banner, both tabs, the template area and the
 * message area in that order, because later parts read combos created by earlier ones. Shared
 * state is the contacts list behind the e-mail table, the socialNetworkContacts list and snImages
 * behind the social table, and the OK button, which listeners keep enabled only while the visible
 * tab has checked rows. okPressed sends to the checked rows of whichever tab is selected.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.userinfo.ImportContactAdapter;
import com.belmemex.services.cud.userinfo.SocialContactAdapter;
import com.belmemex.services.cud.userinfo.SocialNetworkAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.LanguagePreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Implements Invite users dialog
 * 
 */
public class InviteToBelmemexDialog extends TrayDialog {
	
	/** default image size */
	private static final int IMAGE_SIZE = 35;
	/** extra row height around social network contact pictures */
	private static final int SN_TABLE_ROW_OFFSET = 8;
	/** String to fetch title banner image from registry  */
	public static final String DLG_IMG_TITLE_BANNER = "dialog_title_banner_image";
	/** Invite dialog minimal width */
	private static final int SHELL_WIDTH = 530;
	/** message area label width */
	private static final int MESSAGE_LABEL_WIDTH = 80;
	/** import buttons default width */
	private static final int IMPORT_BUTTON_MIN_WIDTH = 155;
	/** message text field height */
	private static final int MESSAGE_TEXT_HEIGHT = 80;
	/** maximal email text edits characters limit */
	private static final int MESSAGE_TEXT_LIMIT = 2000;
	/** import button to combo gap */
	private static final int ICON_WIDTH_GAP = 10;
	/** table height */
	private static final int TABLE_HEIGHT = 120;
	/** number of items in import combo box, visible before scroll */
	private static final int VISIBLE_ITEM_COUNT = 10;

	/** first name tag expected by the server */
	private static final String FIRST_NAME_TAG = "[First name]";

	/** last name tag expected by the server */
	private static final String LAST_NAME_TAG = "[Last name]" ;
	

	
	/**
	 * Import kinds returned by defineImportType and switched on by the import button listener;
	 * defineImportType returns -1 for an unknown item, which falls to the default branch and does
	 * nothing.
	 */
	private static final int CLIPBOARD_ID = 0;
	private static final int CSV_ID = 1;
	private static final int BOOK_ID = 2;
	/** default index */
	private static final int DEFAULT_TEMPLATE_INDEX = 1;

	
	
	/**
	 * Substrings searched for by getCsvType in the chosen SUPPORTED_CSV item to derive the numeric
	 * CSV type handed to the import service.
	 */
	private static final String THUNDERBIRD_TYPE_ID = "Thunderbird";
	private static final String OUTLOOK_TYPE_ID = "Outlook";
	/**
	 * Webmail combo items equal to LINKEDIN_ID or PLAXO_ID get the matching postfix appended to
	 * the entered address before the address book import is requested.
	 */
	private static final String LINKEDIN_ID = "LinkedIn";
	private static final String LINKEDIN_POSTFIX = ".linkedin";
	private static final String PLAXO_ID = "Plaxo";
	private static final String PLAXO_POSTFIX = ".plaxo";
	/**
	 * Item preselected in the import choice combo; its position is found after sorting, so it is
	 * looked up by name rather than by array index.
	 */
	private static final String GMAIL_ID ="Gmail";
	
	/**
	 * Compared case-insensitively by isFreeNetwork; a matching network name triggers a warning
	 * dialog before the login prompt.
	 */
	private static final String XING_ID = "Xing";

	/**
	 * Items mapped to CSV_ID by defineImportType; they also appear in the import combo, and
	 * getCsvType turns the chosen one into 1 or 2 by substring.
	 */
	private static final String[] SUPPORTED_CSV = {
		"Microsoft Outlook CSV",
		"Microsoft Outlook Express CSV",
		"Mozilla Thunderbird CSV"
	};
	/**
	 * Items mapped to BOOK_ID; the chosen item text is passed as the service name to
	 * WebmailContactsImportDialog and compared with LINKEDIN_ID and PLAXO_ID.
	 */
	private static final String[] SUPPORTED_WEBMAILS = {
		"Hotmail",
		"MSN",
		"Hotmail Live",
		"Yahoo mail",
		"Gmail",
		"AOL",
		"Lycos",
		".Mac",
		"Mail.com",
		"FastMail.FM",
		"Rediffmail",
		"Indiatimes",
		"GMX",
		"LinkedIn",
		"IcqMail",
		"Web.de",
		"MyNet.com",
		"Mail.ru",
		"Freenet.de",
		"Plaxo"
	};

	/** users full name to form e-mail signature */
	private static String senderFullName = "";
	/** tab items default backgrount colors */
	private Color[] tabBackgroundColorGradient;
	
	/** dialog caption */
	private String dialogCaption = "";    
	/** dialog title */
	private String dialogTitle = "";      
	/** dialog description text */
	private String dialogDescription = "";
	/** default item name for the clipboard import */
	private String clipboardItem = "";    
	
	/** dialog title area banner image */
	private Image titleImage;
	
	/** invite addressees source selector tab folder */
	private CTabFolder inviteSelectorTabFolder;
	/** email invite tab item */
	private CTabItem emailInviteTab;
	/** social network invite tab item */
	private CTabItem socialNetworkInviteTab;
	/** social network contacts list */
	private List<SocialContactAdapter> socialNetworkContacts = new ArrayList<SocialContactAdapter>();
	/** social network contact images */
	private List<Image> snImages = Collections.synchronizedList(new ArrayList<Image>());
  
	/** available languages */
	private Map<Integer, LanguagePair> availableLanguageMap = new TreeMap<Integer, LanguagePair>();
	
	/** social network contacts table */
	private Table socialNetworkContactsTable;
	/** social network contacts table viewer */
	private CheckboxTableViewer socialNetworkContactsTableViewer;
	/** social network contacts picture column */
	private TableColumn socialContactImageColumn;
	/** social network contacts name column */
	private TableColumn socialContactNameColumn;
	/** social network contacts contacts import button */
	private Button socialNetworkContactsImportButton;
	/** social network contacts selection combo box */
	private Combo socialNetworkSelectionCombo;
	 
	/**
	 * Account read in the constructor; only its full name is used, copied into the static
	 * senderFullName that signs every template body.
	 */
	private Account account;
	/**
	 * Singleton service used for webmail and CSV imports and for e-mail invitations; the social
	 * network calls fetch the instance again with getInstance() instead of using this field.
	 */
	private CUDClientCommunicationService cudService;
	/** message template label */
	private Label templateLabel;
	/** message subject label */
	private Label subjectLabel;
	/** message salutation label */
	private Label salutationLabel;
	/** message text label */
	private Label messageLabel;
	/** message language  */
	private Label languageLabel;
  
	/** message template selection combo box */
	private Combo templateCombo;
	/** message subject edit field */
	private Text subjectText;
	/** message salutation selection combo box */
	private Combo salutationCombo;
	/** message text edit field */
	private Text messageText;
	/** message language selection combo box */
	private Combo languageCombo;
	
	/** contacts table layout */
	private TableLayout contactsTableLayout;
	/** contacts table viewer */
	private CheckboxTableViewer contactsTableViewer;
	/** contacts first name column */
	private TableColumn firstNameColumn;
	/** contacts last name column */
	private TableColumn lastNameColumn;
	/** contacts email column */
	private TableColumn eMailColumn;
	
	/** mouse cursor */
	private Cursor currentCursor;
	/** busy mouse cursor */
	private Cursor busyCursor;
	
	
	/** title area background color */
	private Color titleAreaColor;
	/** title area background color triplet */
	private RGB titleAreaRGB;
	
	
	/** substitutions templates */
	private MessageTemplate[] messageTemplate;
	/** contacts import button */
	private Button importButton;
	/** contacts import choice selection combo box */
	private Combo importChoiceCombo;

	/** quantity of loaded templates */
	private int templateCount;
	/** table popup menu */
	private MenuManager tableMenu;

	/** address book contact list */
	private List<MailContactInfo> contacts;
	
	/** current social network */
	private SocialNetworkAdapter currentSocialNetwork;
	/** social network login */
	private String snLogin = "";
	/** social network password */
	private String snPassword = "";

	/** supported social networks */
	private List<SocialNetworkAdapter> socialNetworkAdapters = 
		new ArrayList<SocialNetworkAdapter>();


	/** Invite to table check all selection action */
	Action checkAllAction = new Action(DialogPropertiesHelper.
	getProperty("menu.popup.table.selectAllContacts", "InviteToBelmemexDialog")) {
		// Checks every row of the table on the selected tab, then enables OK, since at least one
		// row is now checked whenever the table has rows.
		@Override
		public void run() {
			/* tab folder shouldn't fail */
			if (getCheckViewer() == null)
				return;

			getCheckViewer().setAllChecked(true);
			enableOkButton();
			
		}
		// Queried by the popup menu listener before the menu shows and by the select-all button
		// before run(), so run() is only triggered when there is something left to check.
		@Override
		public boolean isEnabled() {
			/* tab folder shouldn't fail */
			if (getCheckViewer() == null)
				return false;

			// Disabled for an empty table and when every row is already checked; for example 5
			// rows with 5 checked gives false.
			int itemCount = getCheckViewer().getTable().getItemCount();
			if (itemCount == 0 || 
				(getCheckViewer().getCheckedElements().length == itemCount))
				return false;
			return true;
		}
	};

	/** Invite to table uncheck all selection action */
	Action uncheckAllAction = new Action(DialogPropertiesHelper.
	getProperty("menu.popup.table.deselectAllContacts", "InviteToBelmemexDialog")) {
		// Clears every check on the selected tab's table and disables OK, as nothing is left to
		// invite.
		@Override
		public void run() {
			if (getCheckViewer() == null)
				return;

			getCheckViewer().setAllChecked(false);
			disableOkButton();
		}
		// Disabled for an empty table and when no row is checked, so the deselect button and menu
		// item do nothing in those states.
		@Override
		public boolean isEnabled() {
			if (getCheckViewer() == null)
				return false;
			if (getCheckViewer().getTable().getItemCount() == 0 ||
				getCheckViewer().getCheckedElements().length == 0)
				return false;
			return true;
		}
		/**
		 * return viewer to perform CheckAll action depending on selected tab 
		 * @return check table viewer
		 */
		public CheckboxTableViewer getCheckViewer() {
			// This anonymous class declares its own copy of the outer getCheckViewer; tab index 0
			// is the e-mail tab and any other index yields the social network viewer.
			if (inviteSelectorTabFolder.getSelectionIndex() == 0)
				return contactsTableViewer;
			return socialNetworkContactsTableViewer;
		}

	};

	/**
	 * Dialog constructor.
	 * Takes resource properties from association properties file.
	 * @param parentShell parent shell
	 */
	public InviteToBelmemexDialog(Shell parentShell) {
		// Every text below comes from the dialog's resource bundle keyed by
		// "InviteToBelmemexDialog"; the title is applied in configureShell and the caption and
		// description in addTitleArea.
		super(parentShell);
		// string constants
		dialogTitle         = DialogPropertiesHelper.getProperty("title",       "InviteToBelmemexDialog" );
		dialogCaption       = DialogPropertiesHelper.getProperty("caption",     "InviteToBelmemexDialog");
		dialogDescription   = DialogPropertiesHelper.getProperty("description", "InviteToBelmemexDialog");
		titleImage = ImageFactory.getImage(DialogPropertiesHelper.getProperty("image", "InviteToBelmemexDialog"))  ;
		// This text is both the clipboard entry of the import combo and the value defineImportType
		// compares against, so the two always agree.
		clipboardItem = DialogPropertiesHelper.getProperty("combo.import.clipboard", "InviteToBelmemexDialog");

		// initialize address book contact list
		contacts = Collections.synchronizedList( new ArrayList<MailContactInfo>() );

		// CUD service		
		cudService = CUDClientCommunicationService.getInstance( ); 

		// get my account info 
		account = Personal.getAccount();
		// senderFullName is static and overwritten by each new dialog; it must be set before
		// readTemplates runs because createTemplateFromString appends it to every template body.
		senderFullName = account.getFullName();

		// get templates
		String root = "combo.template.root";
		// Slot 0 holds the empty template, so the array is one longer than the number of numbered
		// template properties; with root.1 to root.3 present the array has length 4 and indices 1
		// to 3 hold real templates.
		messageTemplate = new MessageTemplate[getPropertyCount(root) + 1]; // one extra type for empty
		// Upper bound of the template loop in readTemplates; it is counted from the default
		// resources once, so every later language switch reads the same number of templates.
		templateCount = getPropertyCount(root);
		// default locale used in default property file
		readTemplates(Locale.getDefault().toString());
		//  number of languages that templates available for
		initLanguages();
		
	}


	/**
	 * Builds availableLanguageMap from the preference pairs, keyed by array position, so keys run
	 * 0, 1, 2 ... without gaps and the language combo index equals the map key.
	 */
	private void initLanguages() {
		String[][] langs = LanguagePreferences.getAvailableLanguages();
		if (langs != null) {
			for (int i = 0; i < langs.length; i++) {
				String[] pair = langs[i];
				// The first pair that does not have exactly two entries stops the loop, so it and
				// every pair after it are left out of the map.
				if(pair.length != 2)
					break;
				// The two pair entries are passed to LanguagePair in reverse order: pair[1] first,
				// then pair[0].
				availableLanguageMap.put( new Integer(i), new LanguagePair(pair[1],pair[0]));
			}

		}
	}


	/**
	 * Counts the numbered properties root.1, root.2, ... present in the dialog resources
	 * @param root property name prefix
	 * @return number of found properties
	 */
	private int getPropertyCount(String root) {
		// Probes root.1, root.2 and so on until getProperty throws MissingResourceException; the
		// counter is one past the last hit when the exception arrives, hence the decrement.
		String realPropertyName = "";
		// Worked example: with root.1 and root.2 present, the probe of 1 and 2 succeed (counter
		// 3), the probe of 3 throws, and the result is 2. With root.1 absent the result is 0. A
		// gap stops counting: root.1 and root.3 present returns 1.
		int propertyQuantity = 1;
		while (true) {
			try {
				realPropertyName = root + "." + propertyQuantity; 
				DialogPropertiesHelper.
				getProperty(realPropertyName, "InviteToBelmemexDialog");
				propertyQuantity++;
			}
			catch (MissingResourceException ex) {
				propertyQuantity--;
				break;
			}
		}

		return propertyQuantity;
	}

	/**
	 * Create message template object from property string representation.
	 * @param propertyString property string - title, subject, salutation index, message text
	 * @return message template object 
	 */
	private MessageTemplate createTemplateFromString(String propertyString) {
		// The split limit is one less than the number of fields declared on MessageTemplate, so
		// the last piece keeps any further separators inside the message text.
		int fieldCount = MessageTemplate.class.getDeclaredFields().length - 1;
		
		MessageTemplate messageTemplate = null;
		
		
		
		// String.split treats the resource separator as a regular expression; with a limit of 4
		// and separator ";", "T;S;2;Hi;there" gives "T", "S", "2" and "Hi;there".
		String[] fields = propertyString.split(DialogPropertiesHelper.
				getProperty("combo.template.separator", 
						"InviteToBelmemexDialog"), fieldCount);
		
		// message should contain more or less fields
		if (fields.length < fieldCount) {
			// A property with too few pieces becomes an empty template with salutation index 0
			// rather than failing.
			String title           = "";
			String subject         = "";
			int    salutationIndex = 0;
			String messageText     = "";
			messageTemplate = new MessageTemplate(title, subject, salutationIndex, messageText);
		}
		else {
			// sign the message text with the sender's full name
			String lastField = fields[fields.length-1];
			lastField += senderFullName;
			fields[fields.length-1] = lastField;
			messageTemplate = new MessageTemplate(fields); 
		} 
		
		return messageTemplate;
	}


	/**
	 * Reads message templates localized for the given locale
	 * @param locale
	 */
	private void readTemplates(String locale) {
		String root = "combo.template.root";
		String realPropertyName = "";
		// Slot 0 is reset to the empty template on every call; it is the entry the combos show
		// with the "combo.template.empty" label.
		messageTemplate[0] = new MessageTemplate("", "", 0, ""); // for empty 
		// Reads templates 1 to templateCount for the given locale and replaces them in place, so
		// the array length set in the constructor never changes.
		for (int i = 1; i < templateCount + 1; i++) {
			realPropertyName = root + "." + i; 

			String property = DialogPropertiesHelper.
			getLocalizedProperty(realPropertyName, 
					"InviteToBelmemexDialog", locale);
			messageTemplate[i] = createTemplateFromString(property);
		}
		
	}


	/**
	 * Fills salutation combo with salutations localized for the given locale
	 * @param locale
	 */
	private void fillSalutationCombo(String locale) {
		// Fills salutationCombo without clearing it first; setTemplateText removes all items
		// before calling this, and addMessageEditArea calls it on a new combo.
		String root = "combo.salutation.root";
		String realPropertyName = "";
		// The count comes from the default resources while the texts come from the given locale.
		int length = getPropertyCount(root);
		// The blank first item makes combo index i match property root.i, so a template's
		// salutation index can be selected directly and index 0 means no salutation.
		salutationCombo.add("");
		for (int i = 1; i < length + 1; i++) {
			realPropertyName = root + "." + i; 
			String property = DialogPropertiesHelper.
			getLocalizedProperty(realPropertyName, "InviteToBelmemexDialog", locale);
			salutationCombo.add(property);
		}	
	}

	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(dialogTitle);
	}

	/* (non-Javadoc) 
	 * Method declared in Dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// create overall composite
		Composite composite = new Composite(parent, SWT.NONE);
		// This composite holds only the title banner, laid out in two columns; the contents
		// composite below is a sibling under the same parent.
		composite.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.marginWidth  = 0;
		layout.marginHeight = 0;
		layout.numColumns   = 2;
		composite.setLayout(layout);

		// create the top level composite for images and etc.
		addTitleArea(composite, dialogDescription);

		// Tabs, template area and message area are stacked in this one-column composite, which is
		// what createDialogArea returns.
		Composite contents = new Composite(parent, SWT.NONE);

		GridLayout contentLayout = new GridLayout();
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth  = 0;
		contentLayout.verticalSpacing   = convertVerticalDLUsToPixels(4);
		contentLayout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		contents.setLayout(contentLayout);
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));

		applyDialogFont(contents);

		// prepare Invitation table popup menu 
		tableMenu = new MenuManager("#PopupMenu");
		// Both check actions go into the popup menu; the menu is attached only to the social
		// network table further down.
		tableMenu.add(checkAllAction);
		tableMenu.add(uncheckAllAction);
		// Enablement is recomputed just before each display because it depends on the current tab
		// and check states.
		tableMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				checkAllAction.setEnabled(checkAllAction.isEnabled());
				uncheckAllAction.setEnabled(uncheckAllAction.isEnabled());
			}
		});

		// Invitation source selection tabs 
		inviteSelectorTabFolder = new CTabFolder(contents, SWT.TOP) ;
		// Non-simple mode draws the curved tab style that the selection gradient below is painted
		// into.
		inviteSelectorTabFolder.setSimple(false);
		Display display = inviteSelectorTabFolder.getDisplay();  
		// Five colours for the selected tab background; they are created here and disposed in
		// close().
		tabBackgroundColorGradient = 
		new Color[] {   new Color(display, new RGB(0xFF, 0xFF, 0xFF)),                 
						new Color(display, new RGB(0xDE, 0xE2, 0xEB)),
						new Color(display, new RGB(0xB3, 0xBB, 0xD1)),
						new Color(display, new RGB(0x9D, 0xA7, 0xC3)),
						new Color(display, new RGB(0x9D, 0xA7, 0xC3))
				};             

		// Four percentages for five colours, as setSelectionBackground expects one fewer
		// percentage than colours; true paints the gradient vertically.
		inviteSelectorTabFolder.setSelectionBackground(tabBackgroundColorGradient,
				new int[] { 5, 35, 75, 100 }, true);

		// support different availability modes for checked contacts 
		inviteSelectorTabFolder.addSelectionListener(new SelectionAdapter() {
			// Switching tabs re-evaluates OK for the new tab, since each tab has its own table and
			// check states.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// nothing checked in the selected tab
				if (getCheckViewer().getCheckedElements().length < 1) {
					// Nothing checked in the newly shown tab means nothing can be sent.
					disableOkButton();
					return;
				}	
				// Otherwise OK is enabled only when the backing list of that tab is not empty.
				int selectedIndex = inviteSelectorTabFolder.getSelectionIndex(); 
				if (selectedIndex == 0) {
					if (getContacts() != null && !getContacts().isEmpty())
						enableOkButton();
					else
						disableOkButton();
				}
				else if (selectedIndex == 1) {
					if (getSocialNetworkContacts() != null && !getSocialNetworkContacts().isEmpty())
						enableOkButton();
					else
						disableOkButton();
				}

			}});

		Composite emailInviteComposite = new Composite(inviteSelectorTabFolder, SWT.NONE);

		GridLayout emailInviteLayout = new GridLayout();
		emailInviteComposite.setLayout(emailInviteLayout);
		emailInviteComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite socialNetworkInviteComposite = new Composite(inviteSelectorTabFolder, SWT.NONE);
		GridLayout socialNetworkInviteLayout = new GridLayout();
		socialNetworkInviteComposite.setLayout(socialNetworkInviteLayout);
		socialNetworkInviteComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		emailInviteTab = new CTabItem( inviteSelectorTabFolder, SWT.NONE);
		emailInviteTab.setText(DialogPropertiesHelper.getProperty("tab.email", "InviteToBelmemexDialog"));
	 
		socialNetworkInviteTab = new CTabItem( inviteSelectorTabFolder, SWT.NONE);
		socialNetworkInviteTab.setText(DialogPropertiesHelper.getProperty("tab.socialNetwork", "InviteToBelmemexDialog"));

		// Selecting tab 0 first matters: getCheckViewer and the check actions read the selection
		// index, and the e-mail tab is the default view.
		inviteSelectorTabFolder.setSelection(0);

		// create adressees tables areas 
		createEmailInviteTab(emailInviteComposite);
		// Must follow creation of tableMenu, because this tab attaches that menu to its table.
		createSocialNetworkInviteTab(socialNetworkInviteComposite);

		emailInviteTab.setControl(emailInviteComposite);
		socialNetworkInviteTab.setControl(socialNetworkInviteComposite);

		// Invitation template selection area
		Composite templateComposite = new Composite(contents, SWT.BOTTOM);

		// Two columns: a fixed-width label on the left and its combo on the right.
		GridLayout templateArea2Layout = new GridLayout(2, false);
		templateArea2Layout.marginWidth  = 10;
		templateArea2Layout.marginHeight = 0;
		templateComposite.setLayout(templateArea2Layout);

		// Must run before addMessageEditArea, which reads languageCombo and, through
		// setTemplateText, templateCombo.
		addTemplateChoiceArea(templateComposite); 

		// message edition area
		Composite messageComposite = new Composite(contents, SWT.BOTTOM);

		// Same two-column label and field layout as the template area, so labels line up.
		GridLayout messageArea2Layout = new GridLayout(2, false);
		messageArea2Layout.marginWidth  = 10;
		messageArea2Layout.marginBottom = 0;
		messageComposite.setLayout(messageArea2Layout);

		// Ends with setTemplateText(false), which fills subject, salutation and body from the
		// default template.
		addMessageEditArea(messageComposite);

		return contents;

	}

	/**
	 * Creates the button bar with the invite and cancel buttons
	 */
	@Override
	protected Control createButtonBar(Composite parent)	 {
		// Replaces the default JFace button bar so it can be right aligned with its own margins
		// and resource texts.
		Composite composite = new Composite(parent, SWT.NONE);
		// create a layout for the buttons 
		GridLayout layout = new GridLayout();
		// Starts at zero columns because JFace's createButton adds a column for each button it
		// creates.
		layout.numColumns  = 0;
		layout.makeColumnsEqualWidth = true;
		layout.marginRight = 10;
		layout.marginHeight      = convertVerticalDLUsToPixels(7);  
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		layout.verticalSpacing   = convertVerticalDLUsToPixels(4);
		composite.setLayout(layout);
		
		GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER
				| GridData.HORIZONTAL_ALIGN_END);
		
	    composite.setLayoutData(data);
	    composite.setFont(parent.getFont());
	    // Add the buttons to the button bar.
	    createButtonsForButtonBar(composite);
		
		// Buttons exist only after createButtonsForButtonBar, so their texts are replaced here and
		// OK can be disabled right after.
		getButton(IDialogConstants.OK_ID).setText(DialogPropertiesHelper.getProperty("button.invite", "InviteToBelmemexDialog"));
		getButton(IDialogConstants.CANCEL_ID).setText(DialogPropertiesHelper.getProperty("button.cancel", "InviteToBelmemexDialog"));

		// disable ok button on activation (in case of empty list)
		disableOkButton();

		// OK starts disabled because both tables start with no checked rows.
		return composite;
	}



	/**
	 * Adds SWT table for containing contacts list
	 * @param parent
	 */
	protected void addContactsArea(Composite parent ) {
		// The table height is fixed at TABLE_HEIGHT; the width hint is set at the end of this
		// method.
		GridData addrContactsListData = new GridData();
		addrContactsListData.heightHint = TABLE_HEIGHT;

		// table layout
		contactsTableLayout = new TableLayout();
		// Column order is checkbox, first name, last name, e-mail; the checkbox column has weight
		// 8, minimum 15 and cannot be resized.
		contactsTableLayout.addColumnData(new ColumnWeightData(
				8,
				15,
				false));

		contactsTableLayout.addColumnData(new ColumnWeightData(
				25,
				100,
				true));

		contactsTableLayout.addColumnData(new ColumnWeightData(
				25,
				100,
				true));

		// The e-mail column gets twice the weight of each name column; its width is also
		// recomputed on every table resize below.
		contactsTableLayout.addColumnData(new ColumnWeightData(
				50,
				100,
				true));

		// define a table viewer
		contactsTableViewer = CheckboxTableViewer.newCheckList(parent,
				SWT.BORDER | SWT.FULL_SELECTION 
				| SWT.MULTI | SWT.CHECK 
				);

		// The table shows no grid lines while empty; addContact and the imports switch lines on.
		contactsTableViewer.getTable().setLayoutData(addrContactsListData);
		contactsTableViewer.getTable().setLayout(contactsTableLayout);
		contactsTableViewer.getTable().setLinesVisible(false); 
		contactsTableViewer.getTable().setHeaderVisible(true);

		// Keeps OK in step with the check boxes of this table only.
		contactsTableViewer.addCheckStateListener(new ICheckStateListener() {
			/*
			 * (non-Javadoc) 
			 * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
			 */
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Zero checked rows disables OK; a check that brings the count to exactly one
				// enables it.
				int selectedCount = contactsTableViewer.getCheckedElements().length;
				if( selectedCount < 1)
					disableOkButton();
				else {
					// The else belongs to the inner if, so a check that leaves more than one row
					// checked returns without change, and an uncheck that leaves some rows checked
					// does nothing either.
					if( event.getChecked() )
						if( selectedCount == 1 )
						    enableOkButton(); 
					else
						// NOTE do nothing
						return;
				}
			}
		});

		// The input is ignored; every refresh reads a fresh array from the contacts list, so the
		// list is the single source of rows.
		contactsTableViewer.setContentProvider(new IStructuredContentProvider(){

			public void dispose() {

			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {

			}
			public Object[] getElements(Object inputElement) {
				return contacts.toArray();
			}

		});
		// Column 0 is the checkbox column and has no text; indices 1 to 3 map to the three contact
		// fields.
		contactsTableViewer.setLabelProvider(new ITableLabelProvider() {
			private static final int FIRST_NAME_COLUMN = 1;
			private static final int LAST_NAME_COLUMN = 2;
			private static final int EMAIL_COLUMN = 3;
			public void removeListener(ILabelProviderListener listener) {		  
			}

			public void dispose() {		   
			}

			public void addListener(ILabelProviderListener listener) {				
			}

			public boolean isLabelProperty(Object element, String property) {	
				return false;
			}

			// Any other column index, or a null element, gives an empty string.
			public String getColumnText(Object element, int columnIndex) {
				MailContactInfo adapter = (MailContactInfo)element;
				if (adapter != null)
					switch (columnIndex) {
						case FIRST_NAME_COLUMN: return adapter.firstName; 
						case LAST_NAME_COLUMN: return adapter.lastName;
						case EMAIL_COLUMN: return adapter.eMail;
					}
				return "";
			}

			public Image getColumnImage(Object element, int columnIndex) {
				
				return null;
			} 
		});

		// Column properties are the names of MailContactInfo's first three declared fields, set in
		// the same order by setColumnProperties below, so getValue and modify find the field by
		// property name.
		contactsTableViewer.setCellModifier(new ICellModifier() {
			// The checkbox column is the only one that cannot be edited in place.
			public boolean canModify(Object element, String property) {
				if (property.equals("check"))			
					return false;
				return true;
			} 
			public Object getValue(Object element, String property) {
				MailContactInfo addrinfo = (MailContactInfo)element;
				if ( property.equals(MailContactInfo.class.getDeclaredFields()[0].getName()) )	
				{	    
					return (addrinfo.firstName); 
				}
				else if ( property.equals(MailContactInfo.class.getDeclaredFields()[1].getName()))
				{	    
					return (addrinfo.lastName);
				}
				else if ( property.equals(MailContactInfo.class.getDeclaredFields()[2].getName()))
				{	    
					return (addrinfo.eMail);	    
				}
				return "";
			} 
			public void modify(Object element, String property, Object value) {
				// JFace hands modify the table item rather than the element, so the contact is
				// taken from the item's data.
				TableItem item = (TableItem) element;
				MailContactInfo contactInfo = (MailContactInfo) item.getData();
			
				if (property.equals(MailContactInfo.class.getDeclaredFields()[0].getName()))
					contactInfo.firstName = value.toString();  
				if (property.equals(MailContactInfo.class.getDeclaredFields()[1].getName()))
					contactInfo.lastName = value.toString();  
				if (property.equals(MailContactInfo.class.getDeclaredFields()[2].getName()))
					contactInfo.eMail = value.toString();  

				// Refreshes only the edited row, so the new value shows without rebuilding the
				// table.
				contactsTableViewer.refresh(contactInfo);
			} 
		});
				
		// One text editor per column, four in all, to line up with the column properties; the
		// first is never activated because canModify rejects "check".
		contactsTableViewer.setCellEditors(new CellEditor[] {
				new TextCellEditor(contactsTableViewer.getTable()),
				new TextCellEditor(contactsTableViewer.getTable()),
				new TextCellEditor(contactsTableViewer.getTable()),
				new TextCellEditor(contactsTableViewer.getTable())
		});
		 
		// The default activation strategy opens an editor on mouse click; the flags below let Tab
		// move between cells and on to the neighbouring row.
		ColumnViewerEditorActivationStrategy actSupport = 
			new ColumnViewerEditorActivationStrategy(contactsTableViewer);
		
		// cell editor traversal feature flags
		TableViewerEditor.create(contactsTableViewer, null, actSupport,
				ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_VERTICAL);


		// Insert adds a placeholder row and starts editing it; Delete removes every selected row.
		contactsTableViewer.getTable().addKeyListener(new KeyListener() {

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyPressed(KeyEvent e) {
				// insert
				if (e.keyCode == SWT.INSERT)
					addEmptyContact();
					// del
				if( e.keyCode == SWT.DEL) {
					removeSelectedContact();
				}
			}
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyReleased(KeyEvent e) {	

			}
		});

		// Property names must match the order of the table columns created below, index for index.
		contactsTableViewer.setColumnProperties(new String[] { "check",	
				MailContactInfo.class.getDeclaredFields()[0].getName(), 
				MailContactInfo.class.getDeclaredFields()[1].getName(),
				MailContactInfo.class.getDeclaredFields()[2].getName()  
		});

		// a checkbox column 
		TableColumn contactSelectionColumn = new TableColumn(contactsTableViewer.getTable(),SWT.CENTER);

		// the first name column 
		firstNameColumn = new TableColumn(contactsTableViewer.getTable(),SWT.LEFT);
		// The header texts are also used as placeholder values by addEmptyContact.
		firstNameColumn.setText(DialogPropertiesHelper.getProperty("contact.firstName", "InviteToBelmemexDialog"));
		// Each name and e-mail header sorts the table by its column; clicking the same header
		// again flips the direction.
		firstNameColumn.addSelectionListener(new SelectionAdapter(){
			@Override public void widgetSelected(SelectionEvent e) {
				sortContacts(contactsTableViewer, firstNameColumn);
			}
		});

		// the last name column 
		lastNameColumn = new TableColumn(contactsTableViewer.getTable(),SWT.LEFT);
		lastNameColumn.setText(DialogPropertiesHelper.getProperty("contact.lastName", "InviteToBelmemexDialog"));
		lastNameColumn.addSelectionListener(new SelectionAdapter(){
			@Override public void widgetSelected(SelectionEvent e) {
				sortContacts(contactsTableViewer, lastNameColumn);
			}
		});

		// the e-mail column 
		eMailColumn = new TableColumn(contactsTableViewer.getTable(),SWT.LEFT);
		eMailColumn.setText(DialogPropertiesHelper.getProperty("contact.eMail", "InviteToBelmemexDialog"));
		eMailColumn.addSelectionListener(new SelectionAdapter(){
			@Override   public void widgetSelected(SelectionEvent e) {
				sortContacts(contactsTableViewer, eMailColumn);
			}
		});
		
		// On every resize the e-mail column takes whatever client width remains after the other
		// three columns; a narrow table can make that value negative.
		contactsTableViewer.getTable().addControlListener(new ControlAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
			 */
			@Override	public void controlResized(ControlEvent e) {
				// e-mail column takes the remaining width
				eMailColumn.setWidth(contactsTableViewer.getTable().getClientArea().width
						- lastNameColumn.getWidth() - firstNameColumn.getWidth()	
						- contactSelectionColumn.getWidth() 
				);
			}				
		});

		// The content provider ignores the input object, but setInput is still needed for the
		// viewer to ask for elements at all.
		contactsTableViewer.setInput(contacts);
        contactsTableViewer.setItemCount(contacts.size());
        // Selects row 0 when there is one.
        contactsTableViewer.getTable().setSelection(0);
        
        // arrange sorting info
        Table contactsTable = contactsTableViewer.getTable();
        // Starting direction read by sortContacts when a header is first clicked.
        contactsTable.setSortDirection(SWT.DOWN);

		// The e-mail tab gets the extra add button; the social tab passes false.
		addTableButtonsArea(parent, true);
		
		// The GridData object is already attached to the table, so this width takes effect at the
		// next layout.
		addrContactsListData.widthHint = 526;

	}


	/**
	 * Table controls area layouting
	 * @param parent main dialog area composite
	 * @param addAddButton whether to add the "add contact" button
	 * @return width hint of the selection buttons
	 */
	protected int addTableButtonsArea(Composite parent, boolean addAddButton) {

		// Two columns when the add button is shown: the select and deselect pair on the left, the
		// add button pushed to the right.
		Composite btnArea = new Composite(parent, SWT.NONE);
		int columns = addAddButton ? 2 : 1;
		GridLayout btnsLayout = new GridLayout(columns, false);
		btnsLayout.marginHeight = 0;
		btnsLayout.marginWidth  = 0;
		btnArea.setLayout(btnsLayout);
		btnArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// select / deselect buttons area
		Composite selectionBtnArea = new Composite(btnArea, SWT.NONE);
		GridLayout selectionBtnsLayout = new GridLayout(2, true);
		selectionBtnsLayout.marginWidth = 0;
		selectionBtnArea.setLayout(selectionBtnsLayout);
		selectionBtnArea.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		// One GridData object is shared by both selection buttons.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalAlignment = SWT.LEFT;


		Button selectAllButton = new Button(selectionBtnArea,SWT.PUSH);
		selectAllButton.setText(DialogPropertiesHelper.
				getProperty("menu.popup.table.selectAllContacts",
				"InviteToBelmemexDialog"));
		selectAllButton.setToolTipText(DialogPropertiesHelper.
				getProperty("menu.popup.table.selectAllContacts.tip",
				"InviteToBelmemexDialog"));
		selectAllButton.setLayoutData(data);		
		// Goes through the action's isEnabled check so a full or empty table is left untouched.
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (checkAllAction.isEnabled())
					checkAllAction.run();
			}
		});

		// deselect
		Button deselectAllButton = new Button(selectionBtnArea,SWT.PUSH);
		deselectAllButton.setText(DialogPropertiesHelper.
				getProperty("menu.popup.table.deselectAllContacts",
				"InviteToBelmemexDialog"));
		deselectAllButton.setToolTipText(DialogPropertiesHelper.
				getProperty("menu.popup.table.deselectAllContacts.tip",
				"InviteToBelmemexDialog"));
		deselectAllButton.setLayoutData(data);		

		// Same guard as the select button, using the uncheck action.
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (uncheckAllAction.isEnabled())
					uncheckAllAction.run();
			}
		});
		
		// Only the e-mail tab lets the user add rows by hand.
		if (addAddButton) {
			GridData newGridBtnData = new GridData(GridData.FILL_HORIZONTAL);
			newGridBtnData.horizontalAlignment = SWT.RIGHT;

			Button newGridBtn = new Button(btnArea,SWT.PUSH);
			newGridBtn.setText(DialogPropertiesHelper.
					getProperty("button.add", "InviteToBelmemexDialog"));
			newGridBtn.setToolTipText(DialogPropertiesHelper.
					getProperty("button.add.tip",
					"InviteToBelmemexDialog"));
			newGridBtn.setLayoutData(newGridBtnData);

			newGridBtn.addSelectionListener(new SelectionListener() { 

				public void widgetSelected(SelectionEvent e) {
					// Same behaviour as the Insert key in the contacts table.
					addEmptyContact();
				}

				public void widgetDefaultSelected(SelectionEvent e) {

				}
			});
		}

		// widthHint is never set in this method, so the value returned is GridData's default,
		// SWT.DEFAULT.
		return data.widthHint;

	}

	/**
	 * Add blank contact entry to contact list.
	 * Fills entry cells with "sample" text. Allows user to edit cells
	 * programmatically.
	 */
	private void addEmptyContact() {
		
		// The column header texts serve as placeholders the user overwrites in the cell editor
		// that opens next.
		MailContactInfo emptyContact = new MailContactInfo(
				DialogPropertiesHelper.getProperty("contact.firstName", "InviteToBelmemexDialog"),
				DialogPropertiesHelper.getProperty("contact.lastName", "InviteToBelmemexDialog"),
				DialogPropertiesHelper.getProperty("contact.eMail", "InviteToBelmemexDialog"));

		// addContact also checks the new row and enables OK when it is the first checked or the
		// first contact.
		addContact(emptyContact);

		// The index is the new entry's position in the contacts list; it is selected as a table
		// row position.
		int emptyEntryIndex = contacts.size() - 1; 			
		contactsTableViewer.getTable().setSelection(emptyEntryIndex);
		// Column 1 is the first-name column, so editing starts right after the checkbox.
		contactsTableViewer.editElement(emptyContact, 1);

	}

	/**
	 * Removes selected contacts from list
	 */
	private void removeSelectedContact() {
		// The table allows multi-selection, so every selected row is removed in one pass.
		IStructuredSelection selection = (IStructuredSelection)
		contactsTableViewer.getSelection();
		if (selection != null && selection.size() > 0) {
			Iterator    it = selection.iterator();
			MailContactInfo elem;
			while(it != null && it.hasNext()) {
				elem =(MailContactInfo) it.next();
				// List.remove drops the first entry equal to the element; the refresh below
				// rebuilds the rows from the list.
				contacts.remove(elem);
			}
			contactsTableViewer.refresh();
			 
			// disable ok button
			if( contactsTableViewer.getCheckedElements().length < 1 )
				disableOkButton();

			// hide grid lines of an empty table
			if( contacts.size() < 1 )
				contactsTableViewer.getTable().setLinesVisible(false); 
		}	 

	}

	
	/**
	 * Set new text into text control depending on property pointed to the
	 * combo selection index
	 * @param widthSalutationCombo set items in combo to true
	 */
	private void setTemplateText(boolean widthSalutationCombo) {
		// The index is read before removeAll, which clears the combo selection; it is then
		// reapplied to the rebuilt items.
		int index = templateCombo.getSelectionIndex();
		// True only on a language change: both combos are refilled in the new locale so their
		// titles and salutations are translated.
		if (widthSalutationCombo) {
			templateCombo.removeAll();		
			salutationCombo.removeAll();
			String selectedLocale = getSelectedLocale(languageCombo.getSelectionIndex());
			fillSalutationCombo(selectedLocale);
			for (int i = 0 ; i < messageTemplate.length; i++) {
				// An empty title marks the empty template in slot 0, shown by the localized
				// "combo.template.empty" text.
				if (messageTemplate[i].getTitle().equals("")) {
					templateCombo.add(DialogPropertiesHelper.
							getLocalizedProperty("combo.template.empty",
									"InviteToBelmemexDialog",
									getSelectedLocale(languageCombo.getSelectionIndex())));
				}
				else
					templateCombo.add(messageTemplate[i].getTitle());
			}
			if (index  > -1) 
				templateCombo.select(index);
		}
		// With no template selected (-1) the subject, salutation and body fields keep their text.
		if (index  > -1) {
			subjectText.setText(messageTemplate[templateCombo.getSelectionIndex()].getSubjectMessage());
			// The stored salutation index is a salutationCombo position; 0 selects the blank first
			// item.
			salutationCombo.select(messageTemplate[templateCombo.getSelectionIndex()].getSalutationMessageIndex());
			// Choosing a template overwrites whatever the user typed in subject and body.
			messageText.setText(messageTemplate[templateCombo.getSelectionIndex()].getMessageTextMessage());
		}	
	}


	/**
	 * Populates template-related fields in dialog's top area:
	 * template selection combo-box, label and label-location constraints
	 * @param parent 
	 */
	protected void addTemplateChoiceArea(Composite parent ) {

		/***********************Templates Label ****************************/
		GridData labelData = new GridData(SWT.RIGHT, SWT.TOP, false, false);
		// Same width as the message area labels so both areas align.
		labelData.widthHint = MESSAGE_LABEL_WIDTH;

		GridData comboGridData = new GridData(GridData.FILL_HORIZONTAL);
		comboGridData.widthHint = 440;

		templateLabel = new Label(parent, SWT.LEFT);
		templateLabel.setLayoutData(labelData);
		templateLabel.setText(DialogPropertiesHelper.getProperty("label.template", "InviteToBelmemexDialog"));

		/********************Templates Combo *******************************/
		templateCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		templateCombo.setLayoutData(comboGridData);
		// One combo item per template slot, in array order, so combo index equals messageTemplate
		// index.
		for (int i = 0 ; i < messageTemplate.length; i++) {
			if (messageTemplate[i].getTitle().equals(""))
				templateCombo.add(DialogPropertiesHelper.getProperty("combo.template.empty",
				"InviteToBelmemexDialog"));
			else
				templateCombo.add(messageTemplate[i].getTitle());
		}
		//default option
		if( templateCombo.getItem(DEFAULT_TEMPLATE_INDEX) != null)
			templateCombo.select(DEFAULT_TEMPLATE_INDEX);

		// A plain template change keeps the combo items and only reloads the fields.
		templateCombo.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				// do not refresh items on the first combo selection
				setTemplateText(false);
				
			}/*
			 * (non-Javadoc) 
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		/***********************Language Label ****************************/
		languageLabel = new Label(parent, SWT.LEFT);
		// The language row sits under the template row in the same two-column grid.
		languageLabel.setLayoutData(labelData);
		languageLabel.setText(DialogPropertiesHelper.getProperty("label.language", "InviteToBelmemexDialog"));

		/********************Language Combo *******************************/
		languageCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		languageCombo.setLayoutData(comboGridData);
		
		// The map is a TreeMap with keys 0 to n-1, so items are added in key order and combo index
		// equals map key.
		for (Integer ind : availableLanguageMap.keySet()) {
			languageCombo.add(availableLanguageMap.get(ind).getLocaleName());
		}
	      
		//default option
		languageCombo.select(getDefaultLanguageComboSelection());

		// A language change re-reads all templates in the chosen locale first, then rebuilds both
		// combos and the fields from them.
		languageCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Combo index is mapped back to a locale string by getSelectedLocale; an unmatched
				// index falls back to the JVM default locale.
				readTemplates(getSelectedLocale((languageCombo.getSelectionIndex())));	
				// refresh items to show titles translated to the selected locale 
				setTemplateText(true);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}


	/**
	 * Return combo index of the current locale language to default language initiate
	 * @return combo index (language not found flag -1)
	 */
	private int getDefaultLanguageComboSelection() {
		// Returns the map key of the first pair whose locale equals the JVM default language, or
		// -1; SWT ignores an out-of-range index passed to Combo.select, so -1 leaves the combo
		// unselected.
		int defaultLangIndex = -1;
		// Only the language part is compared: a de_DE default gives "de", which matches "de" or
		// "DE" regardless of case.
		String language = Locale.getDefault().getLanguage();
		for (Integer ind : availableLanguageMap.keySet()) {
			if (language.equalsIgnoreCase(availableLanguageMap.get(ind).getLocale())){
				defaultLangIndex = ind;
				break;
			}
		}
		return defaultLangIndex;
	}


	/**
	 * Returns the locale of the given language combo index, the default locale if none matches
	 * @param comboIndex 
	 */
	private String getSelectedLocale(int comboIndex) {
		// Default when no key matches, including index -1 for an unselected combo; note this is
		// the full locale string such as "en_US", not just the language.
		String selectedLocale = Locale.getDefault().toString();
		for (Integer ind : availableLanguageMap.keySet()) {
			// The Integer key is unboxed for the comparison with the combo index.
			if (comboIndex == ind){
				selectedLocale = availableLanguageMap.get(ind).getLocale();
				break;
			}
		}
		return selectedLocale;
	}



	/**
	 * Sets message-specific fields in dialog's bottom area:
	 * subject template label, text-area, salutation combo-box and label,
	 * message text area and label, label-location constraints
	 * @param parent 
	 */
	protected void addMessageEditArea(Composite parent ) {
		/***********************Subject Label ******************************/
		GridData labelData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		// Same label width as the template area for a shared left edge.
		labelData.widthHint = MESSAGE_LABEL_WIDTH;

		GridData subjectGridData = new GridData(GridData.FILL_HORIZONTAL);
		// Subject field and salutation combo share this GridData.
		subjectGridData.widthHint = 440;

		subjectLabel = new Label(parent, SWT.LEFT);
		subjectLabel.setLayoutData(labelData);
		subjectLabel.setText(DialogPropertiesHelper.getProperty("label.subject", "InviteToBelmemexDialog"));

		/********************* Subject Text Area ***************************/
		subjectText = new Text(parent, SWT.BORDER);
		subjectText.setLayoutData(subjectGridData);
    
		/***********************Salutation Label ****************************/
		salutationLabel = new Label(parent, SWT.LEFT);
		salutationLabel.setLayoutData(labelData);
		salutationLabel.setText(DialogPropertiesHelper.getProperty("label.salutation", "InviteToBelmemexDialog"));

		/********************Salutation Combo *****************************/
		salutationCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		salutationCombo.setLayoutData(subjectGridData);
		// languageCombo already exists because addTemplateChoiceArea runs first, so the
		// salutations start in the selected language.
		String selectedLocale = getSelectedLocale(languageCombo.getSelectionIndex());
		fillSalutationCombo(selectedLocale);
		
    

		/***********************Message Text ********************************/
		messageLabel = new Label(parent, SWT.LEFT);
		messageLabel.setLayoutData(labelData);
		messageLabel.setText(DialogPropertiesHelper.getProperty("label.message", "InviteToBelmemexDialog"));

		GridData messageGridData = new GridData();
		messageGridData.widthHint = 440;
		messageGridData.heightHint = MESSAGE_TEXT_HEIGHT;

		// Multi-line, wrapping and scrolling body field limited to MESSAGE_TEXT_LIMIT characters.
		messageText = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP );		
		messageText.setLayoutData(messageGridData);
		messageText.setTextLimit(MESSAGE_TEXT_LIMIT);		

		// populate text areas 
		setTemplateText(false);

	}



    /**
     * Enables accept button
     */
    private void enableOkButton() {
    	// getButton returns null until the button bar exists, so this and disableOkButton may only
    	// run after createButtonBar; the enabled check avoids redundant calls.
    	if (!getButton(IDialogConstants.OK_ID).getEnabled())
    		getButton(IDialogConstants.OK_ID).setEnabled(true);

    }

    /**
     * Disables accept button
     */
    private void disableOkButton() {
    	if (getButton(IDialogConstants.OK_ID).getEnabled())
    		getButton(IDialogConstants.OK_ID).setEnabled(false);

    }


	/**
	 * Analyse list element and define type of selected import 
	 * @param itemName selection element
	 * @return import type as integer
	 */
	private int defineImportType(String itemName) {
		// Matches the exact item text from the import combo: the clipboard label gives
		// CLIPBOARD_ID, any SUPPORTED_CSV entry CSV_ID, any SUPPORTED_WEBMAILS entry BOOK_ID,
		// anything else -1.
		if( itemName.equals(clipboardItem) )
			return CLIPBOARD_ID;
		else 
			for(int i = 0; i < SUPPORTED_CSV.length; i++){
				if( itemName.equals(SUPPORTED_CSV[i]) )
					return  CSV_ID;
			}
		for(int i = 0; i < SUPPORTED_WEBMAILS.length; i++){
			if( itemName.equals(SUPPORTED_WEBMAILS[i]) )
				return BOOK_ID;
		}
		return -1;
	}

	
	/**
	 * Adds "import contacts" button as well as related combo-box for contacts import area.
	 * Defines constraints depending on import button text length.
	 * @param parent
	 */
	protected void addImportContactsArea(Composite parent) {
		// Captured as final so the anonymous listener can use it for dialogs and cursors.
		final Shell shell = getShell();
		int labelOffset = 0;

		importButton = new Button(parent,SWT.PUSH);
		importButton.setText(DialogPropertiesHelper.
				getProperty("button.import", "InviteToBelmemexDialog"));


		// The button's natural width decides the combo width below.
		labelOffset = importButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x; 
		// keep the button at least IMPORT_BUTTON_MIN_WIDTH wide
		if ( labelOffset < IMPORT_BUTTON_MIN_WIDTH ) {
			// A button narrower than IMPORT_BUTTON_MIN_WIDTH is widened to it, and the combo width
			// uses the widened value.
			GridData dataIB = new GridData();
			dataIB.widthHint = IMPORT_BUTTON_MIN_WIDTH;
			labelOffset = IMPORT_BUTTON_MIN_WIDTH;
			importButton.setLayoutData(dataIB);
		}

		importButton.addSelectionListener(new SelectionListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.swt.events.SelectionListener#widgetSelected(org
			 * .eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				// Nothing happens when no import source is selected.
				int selectedIndex = importChoiceCombo.getSelectionIndex();
				if (selectedIndex > -1) {
					// what type of import to perform?
					int importId = defineImportType(importChoiceCombo.getItem(selectedIndex));
					switch (importId) {
						case (CLIPBOARD_ID): {
							
							// Failure here means no text on the clipboard or an exception while
							// parsing it.
							if (!importContactsFromClipBoard()) {
								String pattern = DialogPropertiesHelper.
								getProperty("error.import.clipboardErrorPattern", 
										"InviteToBelmemexDialog");
								MessageDialog.openError(shell, 
										DialogPropertiesHelper.
										getProperty("error.import.title", 
												"InviteToBelmemexDialog"), 
										pattern);
								}
								else {
									// Clipboard rows are added directly to the list and start
									// unchecked, so OK is enabled here whenever the list has any
									// entry.
									if (!getContacts().isEmpty())
										enableOkButton();
								}
							break;
						}
						case (CSV_ID): {
							
							// FileDialog.open returns null when the user cancels, which skips the
							// import.
							FileDialog fileDialog= new FileDialog(shell, SWT.OPEN);
							
							String fileNameString = fileDialog.open();
							if(fileNameString != null){
								
								if (!importContactsFromFile(fileNameString)) {
									String pattern = DialogPropertiesHelper.
									getProperty("error.import.csvErrorPattern", 
											"InviteToBelmemexDialog");
									// The error text is a MessageFormat pattern filled with the
									// chosen import source.
									String message = MessageFormat.format(pattern, 
											importChoiceCombo.getText());
									MessageDialog.openError(shell,
											DialogPropertiesHelper.
											getProperty("error.import.title", 
													"InviteToBelmemexDialog"), 
													message);
								}
								else {
									if (!getContacts().isEmpty()) 
										enableOkButton();
								}
							}
							break;
						}
						case (BOOK_ID): {
							// get service name from importChoiceCombo
							String serviceName = importChoiceCombo.getItem(
									importChoiceCombo.getSelectionIndex());
							
							// A separate dialog collects the address and password for the chosen
							// webmail service.
							WebmailContactsImportDialog dialog =
								new WebmailContactsImportDialog(shell, serviceName);
							if( dialog.open() == Window.OK) {
								// set "wait" indicator while contacts are being imported 
								currentCursor = shell.getCursor();
								 
								try {
									// The busy cursor is created only after the prompt is
									// confirmed and is disposed once the previous cursor is
									// restored below.
									busyCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
									shell.setCursor(busyCursor);
									String address = dialog.getAddress();
									// LinkedIn addresses get a service postfix
									if (serviceName.equals(LINKEDIN_ID))
										address = address.concat(LINKEDIN_POSTFIX);
									// Plaxo addresses get a service postfix
									if (serviceName.equals(PLAXO_ID))
										address = address.concat(PLAXO_POSTFIX);
			
									// The import is a blocking call on the UI thread; the busy
									// cursor is the only feedback while it runs.
									List<ImportContactAdapter> importedContacts =
										cudService.importFromWebmail(address, dialog.getPassword());
									// Imported contacts go through addContact, so each arrives
									// checked; a null or empty result shows the no-contacts
									// warning.
									if (importedContacts != null && !importedContacts.isEmpty()) {
										fillContactsFromImport(importedContacts);
										contactsTableViewer.refresh();
										contactsTableViewer.getTable().setLinesVisible(true);
										enableOkButton();
									}
									else {
										handleEmptyContactsList();
									}
								}
								catch (CUDCommunicationException ec) {
									// Service failures are reported with the source name filled
									// into the resource pattern.
									String pattern = DialogPropertiesHelper.
									getProperty("error.import.addressBookErrorPattern", 
											"InviteToBelmemexDialog");
									String message = MessageFormat.format(pattern, 
											importChoiceCombo.getText());
									MessageDialog.openError(shell,
											DialogPropertiesHelper.
											getProperty("error.import.title", 
													"InviteToBelmemexDialog"), 
													message);
								}				
								// Restores the cursor saved before the busy one was set, after
								// both the success and the service-failure paths.
								shell.setCursor(currentCursor);
								busyCursor.dispose();
							}

							break;
						}
						default:
							break;
					}
				}
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.swt.events.SelectionListener#widgetDefaultSelected
			 * (org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetDefaultSelected(SelectionEvent e) {
				// NOTE do nothing
			}
		});
		
		GridData importChoiceGridData = new GridData(SWT.FILL, SWT.CENTER,true,false);
		// Combo fills the row left by the button: with a 120-pixel button raised to 155, the hint
		// is 530 - 155 - 10 = 365.
		importChoiceGridData.widthHint = SHELL_WIDTH - labelOffset - ICON_WIDTH_GAP; 

		importChoiceCombo = new Combo(parent, SWT.READ_ONLY |SWT.DROP_DOWN);
		importChoiceCombo.setLayoutData(importChoiceGridData);

		// Combines the clipboard entry with all CSV and webmail names, then sorts by String
		// natural order, so positions no longer follow the arrays.
		List<String> list = new ArrayList<String>();
		list.add(clipboardItem);
		for(int i = 0; i < SUPPORTED_CSV.length; i++){
			list.add(SUPPORTED_CSV[i]);
		}
		for(int i = 0; i < SUPPORTED_WEBMAILS.length; i++){
			list.add(SUPPORTED_WEBMAILS[i]);
		}

		Collections.sort(list);
		// Stays -1 when GMAIL_ID is absent; SWT ignores select(-1) and the combo starts
		// unselected.
		int gmailIndex = -1;
		int tempIndex = 0;
		for( String str : list ){
			importChoiceCombo.add(str);
			if (str.equals(GMAIL_ID))
					gmailIndex = tempIndex;
			tempIndex++;
		}
		importChoiceCombo.select(gmailIndex);
		// The clipboard entry is not counted; 3 CSV entries plus 20 webmail entries give 23, so 10
		// rows show before scrolling.
		int listItemsNum = SUPPORTED_CSV.length + SUPPORTED_WEBMAILS.length ;
        if (listItemsNum >= VISIBLE_ITEM_COUNT)
            importChoiceCombo.setVisibleItemCount(VISIBLE_ITEM_COUNT);
        else 
            importChoiceCombo.setVisibleItemCount(listItemsNum);

	}


	/**
	 * Get contacts info from clipboard
	 * Appends to current contacts info block  
	 * @return true when import from clipboard was successful
	 */
	private boolean importContactsFromClipBoard() {

		try {
			// A new Clipboard is opened per import and disposed as soon as the text is read.
			Clipboard clippy = new Clipboard(getShell().getDisplay());
			TextTransfer transfer = TextTransfer.getInstance();
			// TextTransfer yields null when the clipboard holds no text, which is reported as a
			// failed import.
			String addrString = (String)clippy.getContents(transfer);
			clippy.dispose();
			if (addrString == null)
				return false;
			// Lines are split on "\n"; any trailing "\r" from CRLF text is stripped later in
			// getInfoFromLine.
			String lines[] = addrString.split("\n");
			String info[];
			
			if (lines.length > 0) {
				for (int i = 0; i < lines.length; i++) {
					// Each line becomes a row via getInfoFromLine; the first three pieces are
					// used.
					info = getInfoFromLine(lines[i]);
					MailContactInfo mailCont = 
						new MailContactInfo(info[0], info[1], info[2] );
					// Added straight to the list, bypassing addContact, so these rows are not
					// checked automatically.
					contacts.add(mailCont);
				}
				contactsTableViewer.refresh();
				contactsTableViewer.getTable().setLinesVisible(true);
			}
			else {
				handleEmptyContactsList();  
			} 
		}
		catch (Exception ec) {
			return false;
		}
		return true;
	}
	

	/**
	 * Attempts to separate contact entry by fields  
	 * @param line string representing contact entry
	 * @return contact fields string array  
	 */
	private String[] getInfoFromLine(String line) {
		// actually return must depend on associated table layout
		int columnCount = MailContactInfo.class.getDeclaredFields().length;
		// One slot per field declared on MailContactInfo; the split limit keeps the remainder of
		// the line in the last slot.
		String[] result = new String[columnCount];
		// Splits on single spaces: with three slots, "A B C D" gives "A", "B", "C D", and "A"
		// alone gives "A", "", "".
		String[] splittedStr =  line.split(" ", columnCount);
				
		// A short line is padded with empty strings so every slot is non-null.
		if (splittedStr.length < columnCount) {
			for (int i = 0; i < splittedStr.length; i++) {
				result[i] = splittedStr[i];
			}
			for (int j = splittedStr.length; j < columnCount; j++) {
				result[j] = "";
			}
		}
		else  
			result = splittedStr;
		
		// strip carriage returns and tabs
		for (int m = 0; m < columnCount; m++) {
			// Carriage returns and tabs are removed from every slot, covering CRLF clipboard text
			// and tab-separated pastes.
			if (result[m].contains("\r"))
				result[m] = result[m].replace("\r", "");
			if (result[m].contains("\t"))
				result[m] = result[m].replace("\t", "");
		}
		
		return result;
	}


	/**
	 * Reads contacts info from csv file
	 * Appends to current contacts info block
	 * @param fullPath csv info file full path 
	 * @return true when import from csv file was successful 
	 */
	private boolean importContactsFromFile(String fullPath) {

		// Only a non-null path ending exactly in ".csv" is read; the suffix check is
		// case-sensitive.
		if( fullPath == null ) 
			return false;

		if( !fullPath.endsWith(".csv") ) 
			return false;

		File f;
		try {
			f = new File(fullPath);
			BufferedReader input = new BufferedReader(new FileReader(f));

			String line        = "";

			// check all input file
			StringBuffer copy = new StringBuffer();
			// The whole file is read into memory line by line and rejoined with "\n", so CRLF
			// files reach the service with "\n" endings.
			while ( (line = input.readLine()) != null) {
				copy.append(line);
				copy.append("\n");
			}
			input.close();
			// An empty file shows the no-contacts warning but still counts as a successful import.
			if (copy.length() > 0) {
				String content = copy.toString();
				// Parsing happens in the service, given the file text and the type code that
				// getCsvType derives from the chosen combo item.
				List<ImportContactAdapter> importedContacts = 
				cudService.importFromCsv(content, 
						getCsvType(importChoiceCombo.
								getItem(importChoiceCombo.getSelectionIndex())));			
				// Each parsed contact passes through addContact and is added checked.
				fillContactsFromImport(importedContacts);
				
				contactsTableViewer.refresh();
				contactsTableViewer.getTable().setLinesVisible(true);
				
			}
			else {
				handleEmptyContactsList();
			}
			return true;
		} catch (IOException e) {		
			return false;
        } catch (CUDCommunicationException ce) {		
        	return false;
        }
  
	}


	/**
	 * Creates contact entries from imported contacts list  
	 */
	private void fillContactsFromImport(List<ImportContactAdapter> importedContacts) {
		String firstName = "";
		String lastName  = "";
		String eMail     = "";
		// extract names
		for  (ImportContactAdapter cadapter : importedContacts) {
			// The first space-separated word becomes the first name; the rest are rejoined with
			// single spaces as the last name.
			String[] names = cadapter.getName().split(" ");
			// Example: "Anna Maria von Berg" gives first name "Anna" and last name "Maria von
			// Berg"; a one-word name leaves the last name empty.
			firstName = names[0];
			lastName  = "";
			for (int p = 1; p < names.length; p++) {
				lastName += names[p];
				// A space is added only between words, never after the last one; doubled spaces in
				// the source create empty words, so "A  B" gives last name " B".
				if ((p + 1) < names.length)
					lastName +=" ";
			}
			eMail = cadapter.getEmail();
			// fill
			addContact( new MailContactInfo(firstName, lastName, eMail) );
			
		}
	}

	
	/**
	 * Adds contact entry to contact list. Manages "OK" button activation
	 * @param info associated filled contact information
	 */
	private void addContact(MailContactInfo info) {
		// The list is updated first because the content provider reads it; viewer.add then shows
		// the row without a full refresh.
		contacts.add(info);
		contactsTableViewer.add(info);
		// Every contact added this way starts checked, so it is included in the next invitation
		// unless unchecked.
		contactsTableViewer.setChecked(info, true);
		// OK is enabled when this makes the first checked row.
		if( contactsTableViewer.getCheckedElements().length == 1 )
			enableOkButton(); 
		// The first contact also turns grid lines on, which the table keeps off while empty.
		if (contacts.size() < 2) {
			contactsTableViewer.getTable().setLinesVisible(true);
			enableOkButton(); 
		}
	}

	/**
	 * Maps the import choice item name to the CSV type passed to the import service
	 * @param string import choice item name
	 * @return 1 for Outlook, 2 for Thunderbird, 0 otherwise
	 */
	private int getCsvType(String string) {
		// The first two SUPPORTED_CSV entries both contain OUTLOOK_TYPE_ID and map to 1; the third
		// maps to 2; 0 for any other text.
		if (string.contains(OUTLOOK_TYPE_ID))
			return 1;
		else if (string.contains(THUNDERBIRD_TYPE_ID))
			return 2;
		else
			return 0;
	}


	/**
	 * Actions taken when OK-button is pressed.
	 * Sends the invitation to the checked contacts of the selected tab.
	 */
	@Override
	protected void okPressed() {
		String salutation = "";
		String messageAddon = "";
		
		// The tags are looked up in the language currently chosen, as the salutation texts were
		// filled in that language.
		String selectedLocale = getSelectedLocale(languageCombo.getSelectionIndex());
		String firstNameTag = DialogPropertiesHelper.
				getLocalizedProperty("label.salutation.firstNameTag", 
				"InviteToBelmemexDialog", selectedLocale);
		String lastNameTag = DialogPropertiesHelper.
				getLocalizedProperty("label.salutation.lastNameTag", 
				"InviteToBelmemexDialog", selectedLocale);
		
		// support custom tag substitution
		salutation = salutationCombo.getText().replace(firstNameTag, FIRST_NAME_TAG);
		// Localized tags in the salutation are swapped for FIRST_NAME_TAG and LAST_NAME_TAG, the
		// forms sent to the server.
		salutation = salutation.replace(lastNameTag, LAST_NAME_TAG); 
		// The resource addon is appended only to e-mail invitations.
		messageAddon = DialogPropertiesHelper.getProperty("message.addon", "InviteToBelmemexDialog");
		
		try
		{
			int selectedIndex = inviteSelectorTabFolder.getSelectionIndex();
			// Tab 0 sends e-mail invitations to the checked rows of the contacts table.
			if (selectedIndex == 0) { // email invite
				List<MailContactInfo> addrList = getSelectedContacts();
				// The three arrays are built from the same list and so stay index-aligned per
				// contact.
				String[] firstNames = getFirstNames(addrList);
				String[] lastNames = getLastNames(addrList);
				String[] eMails = getEMails(addrList);
				// Body layout is salutation, blank line, message, blank line, addon.
				String body = salutation +"\n\n"+ messageText.getText() +"\n\n"+ messageAddon;
				String subjectLine = subjectText.getText(); 
				cudService.newUsersInvite(subjectLine, body, firstNames,lastNames, eMails);
				MessageDialog.openInformation(getShell(), 
						DialogPropertiesHelper.getProperty("success.title", "InviteToBelmemexDialog"),
						DialogPropertiesHelper.getProperty("success.message", "InviteToBelmemexDialog"));

			}
			else if (selectedIndex == 1) { // social network invite
				// An oversized subject or body shows an error and returns without closing, so the
				// user can shorten the text.
				if (!validateSNMessage(getCurrentSocialNetwork()))
					return;
				// The social network body is salutation, one newline, then message, with no addon.
				StringBuilder builder = new StringBuilder(salutation);
				builder.append("\n").append(messageText.getText());
				// sendSNMessage reports its own success or error, so its failures do not reach the
				// catch below and the dialog still closes.
				sendSNMessage(getSelectedSNContacts(),subjectText.getText(),builder.toString());
				// Disposes the contact images and empties the social contact list after sending.
				clearSNContacts();
			}

		}
		catch (Exception e)
		{
			// Any failure on the e-mail path is logged, shown as an error, and the early return
			// keeps the dialog open.
			e.printStackTrace(System.out);
			MessageDialog.openError(getShell(), 
					DialogPropertiesHelper.getProperty("error.sendEmail.title", "InviteToBelmemexDialog"),
					DialogPropertiesHelper.getProperty("error.sendEmail.message", "InviteToBelmemexDialog"));
			return;
		} 
		// Reached only after a send attempt; sets the OK return code and closes the dialog.
		super.okPressed();
	}



	/**
	 * @param addrList contacts
	 * @return first names of the contacts
	 */
	
	private String[] getFirstNames(List<MailContactInfo> addrList) {
		// Returns the first names of the given contacts in list order; getLastNames and getEMails
		// build matching arrays the same way.
		String firstNames[] = new String[addrList.size()];

		for (int i = 0; i < addrList.size(); i++) {
			firstNames[i] = addrList.get(i).firstName;       
		}           
		return firstNames;
	}


	/**
	 * @param addrList contacts
	 * @return last names of the contacts
	 */
	
	private String[] getLastNames(List<MailContactInfo> addrList) {
		String lastNames[] = new String[addrList.size()];

		for (int i = 0; i < addrList.size(); i++) {
			lastNames[i] = addrList.get(i).lastName;       
		}           
		return lastNames;
	}


	/**
	 * @param addrList contacts
	 * @return e-mail addresses of the contacts
	 */
	
	private String[] getEMails(List<MailContactInfo> addrList) {
		String eMails[] = new String[addrList.size()];

		for (int i = 0; i < addrList.size(); i++) {
			eMails[i] = addrList.get(i).eMail;       
		}           
		return eMails;
	}





	/**
	 * Creates area for displaying dialog caption, title and description
	 * @param parent dialog parent composite
	 * @param description generic area description 
	 */
	private void addTitleArea( Composite parent, String description ) {
		// Dispose the Color if the shell closes.
		parent.addDisposeListener(new DisposeListener() {
			// titleAreaColor is only created when titleAreaRGB is set, so it is disposed together
			// with the banner composite.
			public void widgetDisposed(DisposeEvent e) {
				if (titleAreaColor != null) {
					titleAreaColor.dispose();
				}
			}
		});

		Display display = parent.getDisplay();
		// Determine new banner GC and foreground color
		Color background = null;
		// With no RGB set, the shared JFace banner colour is used, which must not be disposed
		// here.
		if (titleAreaRGB != null) {
			titleAreaColor = new Color(display, titleAreaRGB);
			background = titleAreaColor;
		} else {
			background = JFaceColors.getBannerBackground(display);
		}

		parent.setBackground(background);

		// The caption sits top left in banner font; the image takes the right column over two rows
		// and the description sits below the caption.
		Label clarifier = new Label(parent, SWT.WRAP);
		clarifier.setText(dialogCaption);
		GridData clarifierData = new GridData();
		clarifierData.grabExcessHorizontalSpace = false;
		clarifierData.verticalIndent = 5;
		clarifierData.horizontalIndent = 10;

		clarifierData.horizontalAlignment = GridData.BEGINNING;
		clarifier.setLayoutData(clarifierData);
		clarifier.setBackground(background);
		clarifier.setFont(JFaceResources.getBannerFont());

		Label theImage = new Label(parent, SWT.NONE);

		GridData imageData = new GridData();
		// Spanning two rows keeps the image beside both the caption and the description in the
		// two-column banner.
		imageData.verticalSpan = 2;
		imageData.grabExcessVerticalSpace = true;
		imageData.verticalAlignment = SWT.BOTTOM;
		imageData.verticalIndent = 9;
		imageData.horizontalIndent = 5;
			 
		// Falls back to the image registered in the JFace registry under DLG_IMG_TITLE_BANNER when
		// no image came from the resources.
		if( titleImage != null )
			theImage.setImage(titleImage);
		else 
			theImage.setImage(JFaceResources.getImage(DLG_IMG_TITLE_BANNER));

		theImage.setBackground(background);
		theImage.setLayoutData(imageData);

		Label title = new Label(parent, SWT.WRAP);
		title.setText(description);
		GridData titleData = new GridData();
		titleData.grabExcessHorizontalSpace = false;
		titleData.horizontalAlignment = GridData.BEGINNING;
		titleData.horizontalIndent = 15;
		title.setLayoutData(titleData);
		title.setBackground(background);

		// do that to apply the Data layout information
		titleData.widthHint  = 550 - theImage.computeSize(SWT.DEFAULT, SWT.DEFAULT).x ;
		// Both text labels wrap within 550 pixels minus the image width; GridData is read at
		// layout time, so setting the hints after setLayoutData still applies.
		clarifierData.widthHint = titleData.widthHint; 

	}


	
	/**
	 * Create contents of import area for work with e-mail addresses string
	 * @param composite parent area
	 */
	private void createEmailInviteTab(Composite composite) {
        
		// Two columns hold the import button and the source combo above the contacts table.
		GridLayout importControlsAreaLayout = new GridLayout(2, false);
        importControlsAreaLayout.marginWidth  = 0;
        Composite composite_temp = new Composite(composite, SWT.NONE);
        composite_temp.setLayout(importControlsAreaLayout);
 
		// Invitation import area
		addImportContactsArea(composite_temp);

		// contacts table view
		Composite contactsTableArea = new Composite(composite, SWT.NONE);
		// The contacts table and its buttons go in a one-column area below the import row.
		GridLayout addContactsAreaLayout = new GridLayout(1, false);
		contactsTableArea.setLayout(addContactsAreaLayout);
		
		// Contacts table control
		addContactsArea(contactsTableArea);
		

	}
	
	/**
	 * Create contents of the social network invite tab
	 * @param parent parent area
	 */
	private void createSocialNetworkInviteTab(Composite parent) {
        
		// Same structure as the e-mail tab: import button and network combo on top, contacts table
		// below.
		GridLayout socialNetworkControlsAreaLayout = new GridLayout(2, false);
        socialNetworkControlsAreaLayout.marginWidth  = 0;
        Composite socialNetworkControlsComposite = new Composite(parent, SWT.NONE);
        socialNetworkControlsComposite.setLayout(socialNetworkControlsAreaLayout);
 
		// social network selection and import area
		addSocialNetworkControlsArea(socialNetworkControlsComposite);

		// contacts table view
		Composite socialNetworkContactsTableArea = new Composite(parent, SWT.NONE);
		GridLayout addSocialNetworkContactsAreaLayout = new GridLayout(1, false);
		socialNetworkContactsTableArea.setLayout(addSocialNetworkContactsAreaLayout);
		
		// Contacts table control
		addSocialNetworkContactsTable(socialNetworkContactsTableArea);
		
	}


	/**
	 * Adds the social network import button and the social network selection combo
	 * @param composite
	 */
	private void addSocialNetworkControlsArea(Composite composite) {
		int labelOffset = 0;

		// Despite its name, this GridData is applied to the network combo, not to the button.
		GridData dataBtn = new GridData(SWT.FILL, SWT.CENTER, true, false);

		socialNetworkContactsImportButton = new Button(composite, SWT.PUSH);
		socialNetworkContactsImportButton.setText(DialogPropertiesHelper.getProperty("button.import",
				"InviteToBelmemexDialog"));

		// Same minimum-width rule as the e-mail import button, so both tabs line up.
		labelOffset = socialNetworkContactsImportButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x; 
		// keep the button at least IMPORT_BUTTON_MIN_WIDTH wide
		if ( labelOffset < IMPORT_BUTTON_MIN_WIDTH ) {
			GridData dataIB = new GridData();
			dataIB.widthHint = IMPORT_BUTTON_MIN_WIDTH;
			labelOffset = IMPORT_BUTTON_MIN_WIDTH;
			socialNetworkContactsImportButton.setLayoutData(dataIB);
		}

		socialNetworkContactsImportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Combo items were added in adapter list order, so the combo index selects the
				// matching adapter.
				int selectedIndex = socialNetworkSelectionCombo.getSelectionIndex(); 
						
				// is social network is selected?
				if (selectedIndex > -1) {
					SocialNetworkAdapter snAdapter = getSocialNetworkAdapters().get(selectedIndex);
					String name = snAdapter.getName();
					// custom reminding message about Xing's basic account limitations 
					if ( !isFreeNetwork(snAdapter) ) {
						// Resource keys of the warning shown for a network isFreeNetwork rejects;
						// title and text both get the network name.
						String WARNING_TITLE_KEY = "warning.xing.title";
						String MSG_KEY = "warning.xing.message";
						String warningTitleText = MessageFormat.format(
								DialogPropertiesHelper.getProperty(WARNING_TITLE_KEY, "InviteToBelmemexDialog"), name);
						String warningMessageText = MessageFormat.format(
								DialogPropertiesHelper.getProperty(MSG_KEY, "InviteToBelmemexDialog"), name);
						
						MessageDialog.openWarning(getShell(), warningTitleText, warningMessageText);
					}
					// Prompt texts are borrowed from the webmail import dialog's resources.
					String descriptionText = MessageFormat.format(
							DialogPropertiesHelper.getProperty("description.pattern", "WebmailContactsImportDialog"), name);
					// Label 0 is the login and label 1 the password; the results are read back
					// under the same two indexes.
					String[] labels = new String[2];
					labels[0] = DialogPropertiesHelper.getProperty("label.login", "WebmailContactsImportDialog");
					labels[1] = DialogPropertiesHelper.getProperty("label.password", "WebmailContactsImportDialog");
					String inputDialogTitle = DialogPropertiesHelper.getProperty("title", "WebmailContactsImportDialog");
					Set<Integer> incorrectInputIndexesSet = new HashSet<Integer>();
					// Index 1, the password field, is the only entry passed in this set to
					// ExtendedInputDialog.
					incorrectInputIndexesSet.add(new Integer(1));
  
					ExtendedInputDialog dialog = new ExtendedInputDialog(getShell(), 
							inputDialogTitle, 
							descriptionText, 
							labels, 
							true,
							incorrectInputIndexesSet); 
					if (dialog.open() == Window.OK) {
						Shell shell = getShell();
						Cursor prevCursor = shell.getCursor();
						Cursor busyCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
						shell.setCursor(busyCursor);
						
						try {
							// Results are looked up with Integer keys 0 and 1; fewer than two
							// entries skips the fetch entirely.
							Map<?, ?> results =  dialog.getResults();
							if( results != null) {
								if ( results.size() > 1) { 
									// Login and password are kept on the dialog because
									// sendMessageToCUD needs them again when sending.
									setSnLogin((String) results.get(0));
									setSnPassword((String) results.get(1));
									// store current social network adapter
									setCurrentSocialNetwork(
											getSocialNetworkAdapters().get(selectedIndex));  
									// The fetch uses the adapter id and the entered credentials,
									// on the UI thread under the busy cursor.
									List<SocialContactAdapter> snContacts =
											CUDClientCommunicationService.getInstance().getSocialContacts(
											snAdapter.getId(),
											getSnLogin(), 
											getSnPassword());
									// A null result is replaced by an empty list because the
									// content provider calls toArray on it.
									setSocialNetworkContacts(snContacts != null ? snContacts : new ArrayList<SocialContactAdapter>());
									socialNetworkContactsTableViewer.refresh();
									if (getSocialNetworkContacts() != null && 
										!getSocialNetworkContacts().isEmpty()) {
										enableOkButton();
										// Every fetched contact starts checked, and OK is enabled.
										socialNetworkContactsTableViewer.setAllChecked(true);
									}
									else {
										handleEmptyContactsList();
									}
								}
							}			  	
						}
						catch (Exception ec) {
							// Any failure restores the cursor, logs the trace and shows the
							// network-specific error.
							shell.setCursor(prevCursor);
							ec.printStackTrace();
							String pattern = DialogPropertiesHelper.getProperty("error.import.errorPattern", 
								"InviteToBelmemexDialog");
							String message = MessageFormat.format(pattern, 
									name);
							MessageDialog.openError(getShell(),
								DialogPropertiesHelper.
								getProperty("error.import.title", 
										"InviteToBelmemexDialog"), 
										message);
						}
						// Restores the previous cursor on every path and frees the busy cursor.
						shell.setCursor(prevCursor);
						busyCursor.dispose();
					}
				}
			}
		});

		socialNetworkSelectionCombo = new Combo(composite, SWT.READ_ONLY |SWT.DROP_DOWN);
		// Cleared first so that a failed fetch leaves null, which the loop below checks for.
		setSocialNetworkAdapters(null);
		try {
			setSocialNetworkAdapters( CUDClientCommunicationService.getInstance().getSocialNetworks() ); // contains adapters
		} catch (CUDCommunicationException e) {
			e.printStackTrace();
		}
		
		List<SocialNetworkAdapter> descriptions = getSocialNetworkAdapters();
		if( descriptions != null) {
			for( SocialNetworkAdapter desc : descriptions ){
				socialNetworkSelectionCombo.add(desc.getName());
			}
		}
		// With no adapters the combo stays empty, SWT ignores select(0), and the import listener
		// then sees index -1 and does nothing.
		socialNetworkSelectionCombo.select(0);

		// Same width rule as the e-mail import combo: SHELL_WIDTH minus the button width minus
		// ICON_WIDTH_GAP.
		dataBtn.widthHint = SHELL_WIDTH - labelOffset - ICON_WIDTH_GAP; 
		socialNetworkSelectionCombo.setLayoutData(dataBtn);	
		
		// Registered after select(0), so the initial selection does not fire it.
		socialNetworkSelectionCombo.addModifyListener(new ModifyListener() {
			// Changing the network drops fetched contacts, images and credentials, so nothing from
			// the previous network can be sent.
			public void modifyText(ModifyEvent e) {
				// clear previously cached data
				clearSNContacts();
				disableOkButton();
				setSnPassword("");
				setSnLogin("");
				socialNetworkContactsTableViewer.refresh();
			}
		});

	}


	/**
	 * Seach name of the social network in list of non-free social networks 
	 * @param snAdapter Social network descriptor
	 * @return true for free social network ID 
	 */
	private boolean isFreeNetwork(SocialNetworkAdapter snAdapter) {
		// Only the XING_ID name counts as not free; every other network returns true.
		if (snAdapter.getName().equalsIgnoreCase(XING_ID)) 
			return false;
		return true;
	}


    /**
     * Adds the social network contacts table with its selection buttons
     * @param parent
     */
    private void addSocialNetworkContactsTable(Composite parent) {
        
		GridData socialNetworkContactsGridData = new GridData(GridData.FILL_BOTH);
		socialNetworkContactsGridData.heightHint = TABLE_HEIGHT;

		socialNetworkContactsTableViewer = CheckboxTableViewer.newCheckList(parent,
						SWT.BORDER | SWT.FULL_SELECTION |
						SWT.MULTI | SWT.CHECK );
		
		socialNetworkContactsTable = socialNetworkContactsTableViewer.getTable();
		// Column widths are checkbox, picture and name, with the name column getting most of the
		// weight.
		int SOCIAL_CHECKBOX_WEIGHT = 8;
		int SOCIAL_CHECKBOX_WIDTH = 15;
		int SOCIAL_PICTURE_WEIGHT = 20;
		int SOCIAL_PICTURE_WIDTH = 40;
		int SOCIAL_NAME_WEIGHT = 72;
		int SOCIAL_NAME_WIDTH = 80;

		TableLayout login_picker_table_layout = new TableLayout();
		login_picker_table_layout.addColumnData(new ColumnWeightData(SOCIAL_CHECKBOX_WEIGHT, SOCIAL_CHECKBOX_WIDTH, false));
		login_picker_table_layout.addColumnData(new ColumnWeightData(SOCIAL_PICTURE_WEIGHT, SOCIAL_PICTURE_WIDTH, true));
		login_picker_table_layout.addColumnData(new ColumnWeightData(SOCIAL_NAME_WEIGHT, SOCIAL_NAME_WIDTH, true));
		
		// create columns order of the table
		TableColumn checkBoxCol = new TableColumn(socialNetworkContactsTable, SWT.CENTER);

		socialContactImageColumn = new TableColumn(socialNetworkContactsTable, SWT.LEFT);
		socialContactImageColumn.setText(DialogPropertiesHelper.
				getProperty("tab.socialNetwork.table.column.picture","InviteToBelmemexDialog"));
		 
		socialContactNameColumn = new TableColumn(socialNetworkContactsTable, SWT.LEFT);
		socialContactNameColumn.setText(DialogPropertiesHelper.
				getProperty("tab.socialNetwork.table.column.name","InviteToBelmemexDialog"));

		// Only the name column sorts; the picture column has no listener.
		socialContactNameColumn.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				sortContacts(socialNetworkContactsTableViewer, socialContactNameColumn);
			}});
		
		
		socialNetworkContactsTable.setLayout(login_picker_table_layout);
		socialNetworkContactsTable.setLayoutData(socialNetworkContactsGridData);
		socialNetworkContactsTable.setHeaderVisible(true);
		socialNetworkContactsTable.setLinesVisible(false);
		// Starting direction read by sortContacts on the first header click.
		socialNetworkContactsTable.setSortDirection(SWT.DOWN);

		// The name column takes the client width left after the checkbox and picture columns.
		socialNetworkContactsTable.addControlListener(new ControlAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
			 */
			@Override
			public void controlResized(ControlEvent e) {
				// Adjust the  last column's width
				socialContactNameColumn.setWidth(socialNetworkContactsTable.getClientArea().width
						- checkBoxCol.getWidth() - socialContactImageColumn.getWidth() );
			}
		});
		
		// Same OK rules as the e-mail table: zero checked disables, the first check enables.
		socialNetworkContactsTableViewer.addCheckStateListener(new ICheckStateListener() {
			/*
			 * (non-Javadoc) 
			 * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
			 */
			public void checkStateChanged(CheckStateChangedEvent event) {
				int selectedCount = socialNetworkContactsTableViewer.getCheckedElements().length;
				if( selectedCount < 1 )
					disableOkButton();
				else {
					if( event.getChecked() )
						if( selectedCount == 1 )
						    enableOkButton(); 
					else
						// do nothing
						return;
				}
			}
		});
		
		socialNetworkContactsTableViewer.setContentProvider(new IStructuredContentProvider(){

			public void dispose() {


			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {


			}
			public Object[] getElements(Object inputElement) {
				// Reads the current list each refresh, so setSocialNetworkContacts followed by
				// refresh shows the new contacts.
				return getSocialNetworkContacts().toArray();
			}

		});
		socialNetworkContactsTableViewer.setLabelProvider(new ITableLabelProvider() {

			public void removeListener(ILabelProviderListener listener) {		  
			}

			public void dispose() {		   
			}

			public void addListener(ILabelProviderListener listener) {				
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
			 */
			public String getColumnText(Object element, int columnIndex) {
				// Column 2 shows the contact name; columns 0 and 1 have no text.
				if( (columnIndex == 2) && (element instanceof SocialContactAdapter) )
					return ((SocialContactAdapter)element).getName();
				return "";
			}
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
			 */
			public Image getColumnImage(Object element, int columnIndex) {
				// Builds the column 1 picture each time the viewer asks for the label, fetching
				// from the contact's image URL.
				if( (columnIndex == 1) && (element instanceof SocialContactAdapter) )  {
					SocialContactAdapter adapter = (SocialContactAdapter)element;
					Image resultImage = null; // DEFAULT 
					Image sourceImage = null;
					URL imageUrl = null;
					try {
						// A malformed URL is logged and the row gets no picture.
						imageUrl = new URL(adapter.getImageUrl());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					if (imageUrl != null)
						sourceImage = ImageDescriptor.createFromURL(imageUrl).createImage();
					if (sourceImage != null) {
						// The picture is scaled so its larger side is IMAGE_SIZE, and the
						// full-size source image is disposed at once.
						resultImage = getScaledImage(sourceImage, IMAGE_SIZE);
						sourceImage.dispose();
						// store image for later disposal
						getSnImages().add(resultImage);
					}
					return resultImage;
				}
				return null;
			}  

		});

		socialNetworkContactsTableViewer.getTable().addKeyListener(new KeyListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyPressed(KeyEvent e) {

				// del
				if( e.keyCode == SWT.DEL) {
					// Delete removes the selected rows; there is no Insert handling on this table.
					removeSelectedSNContact();
				}
			}
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyReleased(KeyEvent e) {	

			}
		});

		// Set the height of cells
		socialNetworkContactsTableViewer.getTable().addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				  // Row height is IMAGE_SIZE plus SN_TABLE_ROW_OFFSET, 35 + 8 = 43 pixels.
				  event.height = IMAGE_SIZE + SN_TABLE_ROW_OFFSET;
			}
		});
  
		// Draw the pictures
		socialNetworkContactsTableViewer.getTable().addListener(SWT.PaintItem, new Listener() {
			public void handleEvent(Event event) {
			    // Only the picture column is custom drawn; other columns use the native drawing.
			    if( event.index == 1 ) {
			    	int OFFSET = 4;
			    	TableItem item = (TableItem)event.item;
			    	Image image =  item.getImage(1);
			    	// Disposed images are skipped, as clearSNContacts can dispose them while rows
			    	// still refer to them.
			    	if( (image != null) && (!image.isDisposed()) ) {
			    		int x = event.x + OFFSET;
			    		int y = event.y + OFFSET;
			    		// The cell is filled with the GC background, then the image is drawn 4
			    		// pixels in; a 35-pixel image in a 43-pixel row leaves 4 pixels below it.
			    		event.gc.fillRectangle(event.x, event.y, event.width, event.height);
			    		event.gc.drawImage(image, x, y);
			    	}
			    }
			}
		});
 
		// No add button here, as social contacts come only from the network fetch.
		addTableButtonsArea(parent, false);
		socialNetworkContactsGridData.widthHint  = 526;

		// The content provider ignores the input, but a non-null input is needed for the viewer to
		// request elements.
		socialNetworkContactsTableViewer.setInput(new Object());
		// The check and uncheck popup menu is attached to this table.
		Menu tableContextMenu = tableMenu.createContextMenu(socialNetworkContactsTableViewer.getTable());
		socialNetworkContactsTableViewer.getTable().setMenu(tableContextMenu);

	}
	
    /**
     * Scales an image so that its larger side gets the given size
     * @param image source image
     * @param size desired size of the larger side
     * @return new scaled image
     */
    private static Image getScaledImage(Image image, double size) 
    {
    	// Scales proportionally so the larger side becomes size; the caller disposes the source
    	// image.
    	int originalWidth   = image.getBounds().width;
    	int originalHeight  = image.getBounds().height;
    	double scaleFactor;
    	// Example: a 100x50 image gives factor 0.35, so the result is 35x17, the cast truncating
    	// 17.5.
    	if (originalWidth >= originalHeight)
    		scaleFactor = size / originalWidth; 
    	else 
    		scaleFactor = size / originalHeight;
    	
    	// Returns a new Image on the source's device, which the caller must dispose.
    	return new Image(image.getDevice(),image.getImageData().scaledTo(
    			(int)(originalWidth * scaleFactor), (int)(originalHeight * scaleFactor)
    			));
    }			


	/**
	 * @return social network contacts list
	 */
	public List<SocialContactAdapter> getSocialNetworkContacts() {
		// Returns the live list the social table reads from, not a copy.
		return socialNetworkContacts;
	}

	/**
	 * @param snContacts social network contacts list
	 */
	public void setSocialNetworkContacts(List<SocialContactAdapter> snContacts) {
		// Replaces the list object; images in snImages are not touched, so they stay tracked for
		// clearSNContacts.
		this.socialNetworkContacts = snContacts;
	}



	/**
	 * Removes selected social network contacts from list
	 */
	private void removeSelectedSNContact() {
		// Removed rows leave their images in snImages until clearSNContacts runs.
		IStructuredSelection selection = (IStructuredSelection)
		socialNetworkContactsTableViewer.getSelection();
		if (selection != null && selection.size() > 0) {
			Iterator    it = selection.iterator();
			SocialContactAdapter elem;
			while(it != null && it.hasNext()) {
				elem =(SocialContactAdapter) it.next();
				getSocialNetworkContacts().remove(elem);
			}
			socialNetworkContactsTableViewer.refresh();
			 
			// disable ok button
			if( socialNetworkContactsTableViewer.getCheckedElements().length < 1 )
				disableOkButton();
 
		}	 

	}
 


	/**
	 * Sends the message to the given social network contacts and reports the result
	 * @param snContacts addressees
	 * @param subjectLine message subject
	 * @param body message body
	 */
	private void sendSNMessage(List<SocialContactAdapter> snContacts, String subjectLine, String body) {
		// Sends under a busy cursor and shows a success or error message itself; exceptions are
		// not passed on to the caller.
		final Shell shell = getShell();
		Cursor prevCursor = shell.getCursor();
		Cursor busyCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
		shell.setCursor(busyCursor);

		try {
			sendMessageToCUD(snContacts,subjectLine, body);
			MessageDialog.openInformation(getShell(), 
					DialogPropertiesHelper.getProperty("success.title", "InviteToBelmemexDialog"),
					DialogPropertiesHelper.getProperty("success.message", "InviteToBelmemexDialog"));
		}
		catch (Exception ec) {
			// Any failure is logged and reported with the social network error title.
			shell.setCursor(prevCursor);
			ec.printStackTrace();
			MessageDialog.openError(getShell(), 
					DialogPropertiesHelper.getProperty("error.sendSNMessage.title", "InviteToBelmemexDialog"),
					DialogPropertiesHelper.getProperty("error.sendEmail.message", "InviteToBelmemexDialog"));
		}
		// Cursor restore and busy cursor disposal run after both success and failure.
		shell.setCursor(prevCursor);
		busyCursor.dispose();
	}
	
	/**
	 * @return list of check-selected contacts
	 */
	private List<MailContactInfo> getSelectedContacts() {
		// Returns the checked rows in the viewer's order; non-contact elements are filtered out.
		List<MailContactInfo> resultAddrList = new ArrayList<MailContactInfo>();
		for (Object o : contactsTableViewer.getCheckedElements()) {
			if (o instanceof MailContactInfo)
				resultAddrList.add((MailContactInfo)o);
		}      
		return resultAddrList;
	}


	/**
	 * @return list of check-selected contacts
	 */
	private List<SocialContactAdapter> getSelectedSNContacts() {
		// Same as getSelectedContacts for the social table.
		List<SocialContactAdapter> resultAddrList = new ArrayList<SocialContactAdapter>();
		for (Object o : socialNetworkContactsTableViewer.getCheckedElements()) {
			if (o instanceof SocialContactAdapter)
				resultAddrList.add((SocialContactAdapter)o);
		}      
		return resultAddrList;
	}

	
	/**
	 * Sends the social network message through the CUD service
	 */
	private void sendMessageToCUD(List<SocialContactAdapter> selectedSNContacts, 
			String subjectLine, String body) throws Exception {
		// The true flag is passed unchanged to sendSocialMessage.
		boolean useAnonymousProfile = true;
		// Uses the network, login and password stored by the last successful fetch, so sending
		// needs a prior import on the social tab.
		CUDClientCommunicationService.getInstance().sendSocialMessage(
				this.getCurrentSocialNetwork().getId(), 
				this.getSnLogin(), 
				this.getSnPassword(), 
				selectedSNContacts, 
				subjectLine, 
				body, 
				useAnonymousProfile);
	}

	
	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#close()
	 */
	@Override
	public boolean close() {
		// disposal
		if (tabBackgroundColorGradient != null)
			for (Color clr : tabBackgroundColorGradient) {
				// The tab gradient colours were created in createDialogArea and are freed here
				// before closing.
				if (clr != null && !clr.isDisposed())
				     clr.dispose();
			}     
		// Also frees every contact image still held, both on OK and on cancel.
		clearSNContacts();
		return super.close();
	}


	
	/**
	 * Disposes social network contact images and clears the contacts list
	 */
	private void clearSNContacts() {
		// disposal
		for (Image image : getSnImages()) {
			// Disposes each tracked image before the list is emptied, so no image handle is left
			// without an owner.
			image.dispose();
		}
		getSnImages().clear();
		// Empties the list in place; the table keeps showing old rows until its viewer is
		// refreshed.
		getSocialNetworkContacts().clear();

	}


	/**
	 * The current network is set by the social import and read by validateSNMessage and
	 * sendMessageToCUD.
	 */
	public SocialNetworkAdapter getCurrentSocialNetwork() {
		return currentSocialNetwork;
	}


	public void setCurrentSocialNetwork(SocialNetworkAdapter currentSocialNetwork) {
		this.currentSocialNetwork = currentSocialNetwork;
	}


	public List<SocialNetworkAdapter> getSocialNetworkAdapters() {
		return socialNetworkAdapters;
	}


	public void setSocialNetworkAdapters(
			List<SocialNetworkAdapter> socialNetworkAdapters) {
		this.socialNetworkAdapters = socialNetworkAdapters;
	}

	
	/**
	 * The login and password are filled from the social login prompt and reset to "" when the
	 * network combo changes.
	 */
	public String getSnLogin() {
		return snLogin;
	}


	public void setSnLogin(String snLogin) {
		this.snLogin = snLogin;
	}


	public String getSnPassword() {
		return snPassword;
	}


	public void setSnPassword(String snPassword) {
		this.snPassword = snPassword;
	}


	public List<Image> getSnImages() {
		return snImages;
	}


	public void setSnImages(List<Image> snImages) {
		this.snImages = snImages;
	}

	
	/**
	 * Returns the live list that backs the e-mail contacts table.
	 */
	public List<MailContactInfo> getContacts() {
		return contacts;
	}

	public void setContacts(List<MailContactInfo> contacts) {
		this.contacts = contacts;
	}


	/**
	 * Tab index 0 is the e-mail tab; every other index gives the social network viewer.
	 */
	public CheckboxTableViewer getCheckViewer() {
		if (inviteSelectorTabFolder.getSelectionIndex() == 0)
			return contactsTableViewer;
		return socialNetworkContactsTableViewer;
	}
	
	/**
	 * Checks subject and body length against the social network limits
	 * @return true when the message fits
	 */
	private boolean validateSNMessage(SocialNetworkAdapter snAdapter) {
		// check subject and body max length
	    String subjectText = this.subjectText.getText(); 
	    // The error pattern is filled with the network name, the subject limit and the body limit.
	    String errorMessage = DialogPropertiesHelper.getProperty("error.sendSNMessage.pattern", "InviteToBelmemexDialog");
	    SocialNetworkAdapter socialNetwork = this.getCurrentSocialNetwork();
	    String messageText = MessageFormat.format(errorMessage, 
	    		socialNetwork.getName(),
	    		socialNetwork.getMessageSubjectMaxLength(),
	    		socialNetwork.getMessageBodyMaxLength());

	    // A subject longer than the network's subject limit is rejected.
	    if ( snAdapter.getMessageSubjectMaxLength() < subjectText.length() ) {
			MessageDialog.openError(getShell(), 
					DialogPropertiesHelper.getProperty("error.sendSNMessage.title", "InviteToBelmemexDialog"),
					messageText);
		    return false;
	    }
	    // The body is measured as salutation text, one newline and the message, the same layout
	    // used when sending.
	    StringBuilder builder = 
	    	new StringBuilder(salutationCombo.getText());
	    builder.append("\n");
	    builder.append(this.messageText.getText());

	    // Example: a limit of 100, a 10-character salutation and a 90-character message give 101
	    // and are rejected.
	    if ( snAdapter.getMessageBodyMaxLength() < builder.length()) {
	    	MessageDialog.openError(getShell(), 
	    			DialogPropertiesHelper.getProperty("error.sendSNMessage.title", "InviteToBelmemexDialog"),
	    			messageText);
	    	return false;
	    }
	    
		return true;
	}
 

	/**
	 * Resets the cursor and warns that no contacts were found
	 */
	private void handleEmptyContactsList() {
		// Passing null resets the shell to the default cursor so the warning is not shown under
		// the busy cursor.
		getShell().setCursor(null);
		MessageDialog.openWarning(getShell(), 
				DialogPropertiesHelper.getProperty("warning.noContacts.title", "InviteToBelmemexDialog"),
				DialogPropertiesHelper.getProperty("warning.noContacts.message", "InviteToBelmemexDialog"));
	}

	
	/**
	 * Sorts the viewer by the given column, toggling the direction on repeated clicks
	 * @param contactsViewer
	 * @param column
	 */
	private void sortContacts(TableViewer contactsViewer, TableColumn column) {
		Table contactsTable = contactsViewer.getTable();
		
		// Clicking the current sort column flips the direction; a new column keeps the current
		// direction.
		int dir = contactsTable.getSortDirection();
		// Example: the table starts DOWN; clicking the first-name header sorts it DOWN, a second
		// click sorts it UP.
		if (column.equals(contactsTable.getSortColumn())) {
			//  change direction 
			if (dir == SWT.DOWN) {
				dir = SWT.UP;
				contactsTable.setSortDirection(SWT.UP);
			}
			else {
				dir = SWT.DOWN;
				contactsTable.setSortDirection(SWT.DOWN);
			}
		}
		else {
			contactsTable.setSortColumn(column);
			contactsTable.setSortDirection(dir);
		}
		// The comparator gets the column's position among all table columns, including the
		// checkbox column at index 0.
		int columnIndex = getColumnIndex(contactsTable, column);
		if (columnIndex > -1)
			contactsViewer.setComparator(new InviteContactsComparator(columnIndex, dir));
    
	}



	/**
	 * Linear search over the table's columns; -1 when the column is not found, in which case no
	 * comparator is set.
	 */
	private int getColumnIndex(Table contactsTable, TableColumn column) {
		int index = -1;
		TableColumn[] columns = contactsTable.getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(column)) {
				index = i;
				break;
			}
		}
		
		return index;
		
	}


}
