/*
 * Builds the web-mail invite tab: a table of editable contacts, an import button with a combo of
 * sources, and an optional template area, and sends the checked contacts through a
 * MailInviteAction. Contacts reach the shared contacts list in three ways: parsed from clipboard
 * text, sent as CSV file text to CUDClientCommunicationService, or fetched from a webmail account
 * through the same service after a credentials dialog. The table viewer reads that list through
 * its content provider, so each import appends to the list and then refreshes the viewer.
 * performAction validates every selected address first and runs the action only when all pass,
 * handing it the subject and message built from the template builder.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.core.validation.EmailValidator;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.userinfo.ImportContactAdapter;
import com.belmemex.workplace.ui.dialog.MailContactInfo;
import com.belmemex.workplace.ui.dialog.WebmailContactsImportDialog;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Provides appearance and functionality of Web-mail Tab in Invitation Contacts
 * Action Dialog.
 * 
 */

public class WebMailTabBuilder extends AbstractInviteTabBuilder {

    /**
     * Substring that getCsvType looks for in the chosen CSV label; OUTLOOK_TYPE_ID below is used
     * the same way.
     */
    private static final String THUNDERBIRD_TYPE_ID = "Thunderbird";

    private static final String OUTLOOK_TYPE_ID = "Outlook";

    private static final String LINKEDIN_ID = "LinkedIn";

    /**
     * Appended to the address typed in the import dialog when the LinkedIn entry is chosen;
     * PLAXO_POSTFIX does the same for the Plaxo entry.
     */
    private static final String LINKEDIN_POSTFIX = ".linkedin";

    private static final String PLAXO_ID = "Plaxo";

    private static final String PLAXO_POSTFIX = ".plaxo";

    /**
     * Label of the combo entry that starts out selected.
     */
    private static final String GMAIL_ID = "Gmail";

    /**
     * Upper limit for the combo's drop-down height, in rows.
     */
    private static final int VISIBLE_ITEM_COUNT = 10;

    private static final String[] SUPPORTED_CSV = new String[] { "Microsoft Outlook CSV",
            "Microsoft Outlook Express CSV", "Mozilla Thunderbird CSV" };

    private static final String[] SUPPORTED_WEBMAILS = new String[] { "Hotmail", "MSN", "Hotmail Live", "Yahoo mail",
            GMAIL_ID, "AOL", "Lycos", ".Mac", "Mail.com", "FastMail.FM", "Rediffmail", "Indiatimes", "GMX",
            LINKEDIN_ID, "IcqMail", "Web.de", "MyNet.com", "Mail.ru", "Freenet.de", PLAXO_ID };

    /**
     * Import categories returned by defineImportType and switched on in importEmailContacts; -1
     * from defineImportType means an unrecognised label and leads to no import.
     */
    private static final int CLIPBOARD_ID = 0;

    private static final int CSV_ID = CLIPBOARD_ID + 1;

    private static final int BOOK_ID = CSV_ID + 1;

    /**
     * Created in addImportContactsArea and read by the import handlers to know which source label
     * is selected.
     */
    private Combo importChoiceCombo;

    /**
     * Combo label for the clipboard source; defineImportType compares against it before the CSV
     * and webmail lists.
     */
    private String clipboardItem = "Clipboard";

    /**
     * Backing list for the table; the content provider returns it as an array, so each refresh
     * shows its current contents.
     */
    private List<MailContactInfo> contacts = new ArrayList<MailContactInfo>();

    /**
     * Action run by performAction; when null, performAction does nothing and reports false.
     */
    private MailInviteAction mainAction;

    public WebMailTabBuilder(String tabTitle, Image tabImage, IShellProvider shellProvider,
            ITemplateAreaBuilder tabControlBuilder, MailInviteAction actionToPerform) {
        // The delegated constructor installs a ContactListMailInviteAction, and it is replaced
        // here, so actionToPerform (even null) wins.
        this(tabTitle, tabImage, shellProvider, tabControlBuilder);
        mainAction = actionToPerform;
    }

    public WebMailTabBuilder(String tabTitle, Image tabImage, IShellProvider shellProvider,
            ITemplateAreaBuilder tabControlBuilder) {
        // Delegates with no viewer filter and no template builder, so the template builder is set
        // afterwards.
        this(tabTitle, tabImage, shellProvider, new ContactListMailInviteAction());
        setTemplateBuilder(tabControlBuilder);
    }

    public WebMailTabBuilder(String tabTitle, Image tabImage, IShellProvider shellProvider,
            MailInviteAction actionToPerform) {
        this(tabTitle, tabImage, shellProvider, null, null, actionToPerform);
    }

    public WebMailTabBuilder(String tabTitle, Image tabImage, IShellProvider shellProvider,
            ViewerFilter[] defaultViewerFilter, MailInviteAction actionToPerform) {
        this(tabTitle, tabImage, shellProvider, defaultViewerFilter, null, actionToPerform);
    }

    public WebMailTabBuilder(String tabTitle, Image tabImage, IShellProvider shellProvider,
            ViewerFilter[] viewerFilter, ITemplateAreaBuilder tabControlBuilder, MailInviteAction actionToPerform) {
        // Default error title and message come from the resource bundle; performAction replaces
        // the message when addresses are invalid.
        super(tabTitle, tabImage, shellProvider, viewerFilter);
        setTemplateBuilder(tabControlBuilder);
        this.mainAction = actionToPerform;
        setErrorMessage(propertyGetter.getBundleProperty("action.addContact.failure.message"));
        setErrorTitle(propertyGetter.getBundleProperty("action.addContact.failure.title"));
    }

    public List<MailContactInfo> getContacts() {
        return contacts;
    }

    @Override
    public boolean performAction() {
        // Stays false when there is no action, so the dialog treats the tab as not performed.
        boolean actionPerformed = false;
        if (mainAction != null) {
            StringBuilder invalidEmails = new StringBuilder();
            List<MailContactInfo> selectedContacts = new ArrayList<MailContactInfo>();
            // Only MailContactInfo objects among the filtered selection are collected; other
            // objects are ignored.
            Object[] allSelectedObjects = getFilteredSelectedObjects();
            for (Object curObject : allSelectedObjects) {
                if (curObject instanceof MailContactInfo) {
                    MailContactInfo curContact = (MailContactInfo) curObject;
                    selectedContacts.add(curContact);
                    String emailStr = curContact.getEMail();
                    // An empty address is swapped for a bundle placeholder so the error report
                    // shows a readable line instead of a blank one; the placeholder is then
                    // validated like any address.
                    if (emailStr.equals("")) {
                        emailStr = propertyGetter.getBundleProperty("action.invalid.email.empty.text");
                    }
                    if (!EmailValidator.validateEmail(emailStr)) {
                        // Collects every failing address, one per line, so the user sees all of
                        // them at once.
                        invalidEmails.append(emailStr).append("\n");
                    }
                }
            }
            // check email for all selected contacts
            if (!invalidEmails.toString().equals("")) {
                // Any invalid address stops the whole send: nothing is passed to mainAction and
                // the error message lists the addresses.
                setErrorMessage(MessageFormat.format(
                        propertyGetter.getBundleProperty("action.invalid.email.failure.message.pattern"),
                        invalidEmails.toString()));
                return false;
            }

            // Contacts are handed over before the subject and message, and run is only called once
            // all three are set.
            mainAction.setContacts(selectedContacts);
            ITemplateAreaBuilder templateBuilder = getTemplateBuilder();
            if (templateBuilder != null) {
                mainAction.setSubject(templateBuilder.getSubject());
                // The salutation is prepared for the chosen locale, then combined with the body
                // and add-on text into one pattern for the server.
                String messagePattern = prepareMessageForServer(
                        prepareSalutationForServer(templateBuilder.getSalutation(), templateBuilder.getSelectedLocale()),
                        templateBuilder.getMessage(), templateBuilder.getAddonMessage());
                mainAction.setMessagePattern(messagePattern);
            }
            mainAction.run();
            // The result comes from the action's own report after run, not from run itself.
            actionPerformed = mainAction.getActionResult().isActionSuccessful();
        }
        return actionPerformed;
    }

    @Override
    Composite createTabControl(Composite parent) {
        // Children are added in order, so the contact table lands below whatever the base class
        // places and the template area lands below the table.
        super.createTabControl(parent);
        createEmailInviteTab(parent);
        ITemplateAreaBuilder templateBuilder = getTemplateBuilder();
        if (templateBuilder != null) {
            templateBuilder.buildControl(parent);
        }
        return parent;
    }

    @Override
    void createImportArea(Composite parent) {
        // Places the import button and source combo in the given parent.
        addImportContactsArea(parent);
    }

    private void createEmailInviteTab(Composite parent) {
        // Create a container to hold the other controls for this tab
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container
                .setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.END).create());
        addContactsArea(container);
    }

    /**
     * Adds Import controls to a parent element
     * 
     * @param composite
     */
    protected void addImportContactsArea(Composite composite) {
        final Button importButton = new Button(composite, SWT.PUSH);
        importButton.setText(DialogPropertiesHelper.getProperty("button.import", "InviteToBelmemexDialog"));
        // The listener reads importChoiceCombo only when clicked, which is after the combo below
        // has been created.
        importButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                final int selectionIndex = importChoiceCombo.getSelectionIndex();
                importEmailContacts(selectionIndex);
            }
        });

        importChoiceCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        importChoiceCombo.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        int defaultSelectionId = -1;
        int i = 0;

        List<String> allSupportedTypes = new ArrayList<String>();

        // add clipboard
        allSupportedTypes.add(clipboardItem);

        // add CSV types
        for (i = 0; i < SUPPORTED_CSV.length; i++) {
            allSupportedTypes.add(SUPPORTED_CSV[i]);
        }

        // add webmails
        for (i = 0; i < SUPPORTED_WEBMAILS.length; i++) {
            allSupportedTypes.add(SUPPORTED_WEBMAILS[i]);
        }

        // sort all list
        Collections.sort(allSupportedTypes);

        int index = 0;
        for (String curType : allSupportedTypes) {
            importChoiceCombo.add(curType);
            // The default is looked up after sorting because the GMAIL_ID entry's index depends on
            // the sort.
            if (curType.equals(GMAIL_ID)) {
                defaultSelectionId = index;
            }
            index++;
        }

        importChoiceCombo.select(defaultSelectionId);

        // The clipboard entry is left out of this count; with 3 CSV and 20 webmail labels the sum
        // is 23, so the drop-down shows 10 rows.
        int itemsCount = SUPPORTED_CSV.length + SUPPORTED_WEBMAILS.length;
        if (itemsCount >= VISIBLE_ITEM_COUNT) {
            importChoiceCombo.setVisibleItemCount(VISIBLE_ITEM_COUNT);
        } else {
            importChoiceCombo.setVisibleItemCount(itemsCount);
        }
    }

    /**
     * Adds contact list to a parent element
     * 
     * @param composite
     */
    @SuppressWarnings("unchecked")
    protected void addContactsArea(Composite composite) {
        // Relative column weights 8:25:25:50 for checkbox, first name, last name and e-mail; only
        // the checkbox column is not resizable.
        TableLayout layout = new TableLayout();
        final ColumnWeightData checkWeightData = new ColumnWeightData(8, false); // checkbox
        layout.addColumnData(checkWeightData);
        final ColumnWeightData firstNameWeightData = new ColumnWeightData(25, true); // firstName
        layout.addColumnData(firstNameWeightData);
        final ColumnWeightData lastNameWeightData = new ColumnWeightData(25, true); // lastname
        layout.addColumnData(lastNameWeightData);
        final ColumnWeightData emailWeightData = new ColumnWeightData(50, true); // e-mail
        layout.addColumnData(emailWeightData);

        Table table = checkedTableViewer.getTable();
        table.setLayout(layout);
        table.setLinesVisible(false);
        table.setHeaderVisible(true);

        checkedTableViewer.setContentProvider(new IStructuredContentProvider() {
            public Object[] getElements(Object inputElement) {
                // Always returns the live contacts list, ignoring inputElement, so list changes
                // show after refresh.
                return contacts.toArray();
            }

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }

        });

        checkedTableViewer.setLabelProvider(new ITableLabelProvider() {

            public String getColumnText(Object element, int columnIndex) {
                MailContactInfo contactInfo = (MailContactInfo) element;
                // Column 0 is the checkbox column and any index outside 1 to 3 gets empty text.
                String message = "";
                if (contactInfo != null) {
                    switch (columnIndex) {
                    case 1:
                        message = contactInfo.getFirstName();
                        break;
                    case 2:
                        message = contactInfo.getLastName();
                        break;
                    case 3:
                        message = contactInfo.getEMail();
                        break;
                    }
                }
                return message;
            }

            public Image getColumnImage(Object element, int columnIndex) {
                return null;
            }

            public void addListener(ILabelProviderListener listener) {
            }

            public void dispose() {
            }

            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            public void removeListener(ILabelProviderListener listener) {
            }
        });

        checkedTableViewer.setCellModifier(new ICellModifier() {
            // Editing is refused only for the "check" property; every other column is editable.
            public boolean canModify(Object element, String property) {
                // check column only checks
                if (property.equals("check")) {
                    return false;
                } else {
                    return true;
                }
            }

            public Object getValue(Object element, String property) {
                MailContactInfo contactInfo = (MailContactInfo) element;
                // Properties are the names of MailContactInfo's first three declared fields,
                // matching setColumnProperties below; the order returned by getDeclaredFields must
                // line up with first name, last name and e-mail.
                if (property.equals(MailContactInfo.class.getDeclaredFields()[0].getName())) {
                    return contactInfo.getFirstName();
                }
                if (property.equals(MailContactInfo.class.getDeclaredFields()[1].getName())) {
                    return contactInfo.getLastName();
                }
                if (property.equals(MailContactInfo.class.getDeclaredFields()[2].getName())) {
                    return contactInfo.getEMail();
                }
                // Unknown properties edit as an empty string.
                return "";
            }

            public void modify(Object element, String property, Object value) {
                // JFace passes the table item rather than the element here, so the contact is
                // taken from the item's data.
                TableItem tableItem = (TableItem) element;
                MailContactInfo contactInfo = (MailContactInfo) tableItem.getData();
                if (property.equals(MailContactInfo.class.getDeclaredFields()[0].getName())) {
                    contactInfo.setFirstName(value.toString());
                }
                if (property.equals(MailContactInfo.class.getDeclaredFields()[1].getName())) {
                    contactInfo.setLastName(value.toString());
                }
                if (property.equals(MailContactInfo.class.getDeclaredFields()[2].getName())) {
                    contactInfo.setEMail(value.toString());
                }
                // Refreshing only the edited contact updates its row without rebuilding the table.
                checkedTableViewer.refresh(contactInfo);
            }
        });

        // One text editor per column, in the same order as the column properties; the checkbox
        // column's editor is never activated because canModify refuses it.
        checkedTableViewer.setCellEditors(new CellEditor[] { new TextCellEditor(checkedTableViewer.getTable()),
                new TextCellEditor(checkedTableViewer.getTable()), new TextCellEditor(checkedTableViewer.getTable()),
                new TextCellEditor(checkedTableViewer.getTable()) });

        ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(
                checkedTableViewer);

        // Editing can start from the keyboard and Tab moves between cells and rows.
        TableViewerEditor.create(checkedTableViewer, null, activationSupport, ColumnViewerEditor.TABBING_HORIZONTAL
                | ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

        checkedTableViewer.setColumnProperties(new String[] { "check",
                MailContactInfo.class.getDeclaredFields()[0].getName(),
                MailContactInfo.class.getDeclaredFields()[1].getName(),
                MailContactInfo.class.getDeclaredFields()[2].getName() });

        // Column order here must match the label provider's indices and the column properties:
        // checkbox, first name, last name, e-mail.
        final TableColumn checkColumn = new TableColumn(checkedTableViewer.getTable(), SWT.CENTER);

        final TableColumn firstNameColumn = new TableColumn(checkedTableViewer.getTable(), SWT.LEFT);
        firstNameColumn.setText(DialogPropertiesHelper.getProperty("contact.firstName", "InviteToBelmemexDialog"));
        firstNameColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Clicking a header sorts the table by that column.
                sortContacts(checkedTableViewer, firstNameColumn);
            }
        });

        final TableColumn lastNameColumn = new TableColumn(checkedTableViewer.getTable(), SWT.LEFT);
        lastNameColumn.setText(DialogPropertiesHelper.getProperty("contact.lastName", "InviteToBelmemexDialog"));
        lastNameColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                sortContacts(checkedTableViewer, lastNameColumn);
            }
        });

        final TableColumn eMailColumn = new TableColumn(checkedTableViewer.getTable(), SWT.LEFT);
        eMailColumn.setText(DialogPropertiesHelper.getProperty("contact.eMail", "InviteToBelmemexDialog"));
        eMailColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                sortContacts(checkedTableViewer, eMailColumn);
            }
        });

        checkedTableViewer.getTable().addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // The e-mail column takes the space left after the other three, so the table fills
                // its client area without a horizontal gap.
                eMailColumn.setWidth(checkedTableViewer.getTable().getClientArea().width - lastNameColumn.getWidth()
                        - firstNameColumn.getWidth() - checkColumn.getWidth());
            }
        });

        // Input is the same list the content provider returns.
        checkedTableViewer.setInput(contacts);
        checkedTableViewer.setItemCount(contacts.size());
        checkedTableViewer.getTable().setSelection(0);
        // Shows a descending sort indicator before any header has been clicked.
        checkedTableViewer.getTable().setSortDirection(SWT.DOWN);

        // Adds the table's action buttons below the contact list.
        addTableButtonsArea(composite, true);
    }

    /**
     * Maps a combo label to CLIPBOARD_ID, CSV_ID or BOOK_ID by exact match, checking clipboard,
     * then CSV, then webmail labels; any other label gives -1.
     */
    private int defineImportType(String importChoice) {
        if (importChoice.equals(clipboardItem)) {
            return CLIPBOARD_ID;
        }

        boolean isCSV = false;
        // The loop stops at the first match because !isCSV becomes false.
        for (int i = 0; i < SUPPORTED_CSV.length && !isCSV; i++) {
            isCSV = importChoice.equals(SUPPORTED_CSV[i]);
        }
        if (isCSV) {
            return CSV_ID;
        }

        boolean isWebmail = false;
        for (int i = 0; i < SUPPORTED_WEBMAILS.length && !isWebmail; i++) {
            isWebmail = importChoice.equals(SUPPORTED_WEBMAILS[i]);
        }
        if (isWebmail) {
            return BOOK_ID;
        }
        return -1;
    }

    /**
     * 
     * @return true if the method is success
     */
    private boolean importContactsFromClipBoard() {
        boolean success = false;
        try {
            // The clipboard is disposed in finally so its system resources are freed even when
            // reading its contents throws.
            Clipboard cp = new Clipboard(getShellProvider().getShell().getDisplay());
            String buffer;
            try {
                buffer = (String) cp.getContents(TextTransfer.getInstance());
            } finally {
                cp.dispose();
            }
            // No text on the clipboard counts as failure, so the caller shows the clipboard error.
            if (buffer == null) {
                return success;
            }
            // Parse data
            String[] lines = buffer.split("\n");
            if (lines.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    String[] dataItems = getInfoFromLine(lines[i]);
                    MailContactInfo contact = new MailContactInfo(dataItems[0], dataItems[1], dataItems[2]);
                    // Contacts go straight into the list instead of through addContact, so they
                    // are not checked and listeners are not notified here; importEmailContacts
                    // notifies afterwards.
                    contacts.add(contact);
                }
                checkedTableViewer.refresh();
                checkedTableViewer.getTable().setLinesVisible(true);
            } else {
                // no data in clipboard
                handleEmptyContactsList();
            }
            success = true;
        } catch (Exception e) {
            // do nothing
        }
        return success;
    }

    private boolean importContactsFromFile(String fileName) {
        boolean success = false;
        if (fileName == null) {
            return success;
        }

        // Only names ending in lower-case ".csv" are read; any other file gives false and the CSV
        // error dialog.
        if (!fileName.endsWith(".csv")) {
            return success;
        }

        // Reads content of the file
        File sourceFile = new File(fileName);
        try {
            String curLine = null;
            String firstName = "";
            String lastName = "";
            StringBuffer buffer = new StringBuffer();
            // Lines are re-joined with "\n", so the service gets one text with uniform line ends
            // whatever the file used.
            try (BufferedReader reader = new BufferedReader(new FileReader(sourceFile))) {
                while ((curLine = reader.readLine()) != null) {
                    buffer.append(curLine);
                    buffer.append("\n");
                }
            }

            // Parse data
            if (buffer.length() > 0) {
                String forParse = buffer.toString();
                // The CSV format code comes from the label selected in the combo when the file is
                // read.
                List<ImportContactAdapter> contactsAdapters = CUDClientCommunicationService.getInstance()
                        .importFromCsv(forParse, getCsvType(importChoiceCombo.getItem(importChoiceCombo.getSelectionIndex())));
                fillContactsFromImport(contactsAdapters);
                checkedTableViewer.refresh();
                checkedTableViewer.getTable().setLinesVisible(true);
            } else {
                // no data in file
                handleEmptyContactsList();
            }
            // An empty file still counts as success; only I/O or service errors give false, while
            // other runtime exceptions propagate.
            success = true;
        } catch (IOException e) {
            // do nothing. Returns false
        } catch (CUDCommunicationException e) {
            // do nothing. Returns false
        }
        return success;
    }

    /**
     * Each imported name is split at the first space into first and last name, so "Mary Ann Lee"
     * gives first name "Mary" and last name "Ann Lee", and "Cher" gives an empty last name.
     */
    private void fillContactsFromImport(List<ImportContactAdapter> resultContacts) {
        for (ImportContactAdapter adapter : resultContacts) {
            String nameWithLastName = adapter.getName();
            String[] nameParts = nameWithLastName.split(" ");
            String firstName = nameParts[0];
            String lastName = "";
            for (int j = 1; j < nameParts.length; j++) {
                lastName += nameParts[j];
                if (j + 1 < nameParts.length) {
                    lastName += " ";
                }
            }
            String eMail = adapter.getEmail();
            MailContactInfo newContact = new MailContactInfo(firstName, lastName, eMail);
            // Going through addContact checks each imported row and notifies listeners once per
            // contact.
            addContact(newContact);
        }
    }

    /**
     * Reads first name, last name and email from source line.
     * 
     * @param line
     *            source string
     * @return first name, last name and e-mail array
     */
    private String[] getInfoFromLine(String line) {
        // One entry per declared field of MailContactInfo; the split limit keeps the last entry
        // whole, so with three fields "A B C D" gives "A", "B" and "C D".
        final int fieldsCount = MailContactInfo.class.getDeclaredFields().length;
        String[] result = new String[fieldsCount];
        String[] dataItems = line.split(" ", fieldsCount);
        // Short lines are padded with empty strings, so with three fields "John" gives "John", ""
        // and "".
        if (dataItems.length < fieldsCount) {
            for (int i = 0; i < dataItems.length; i++) {
                result[i] = dataItems[i];
            }
            for (int i = dataItems.length; i < fieldsCount; i++) {
                result[i] = "";
            }
        } else {
            result = dataItems;
        }
        for (int i = 0; i < fieldsCount; i++) {
            if (result[i].contains("\r")) {
                result[i] = result[i].replace("\r", "");
            }
            if (result[i].contains("\t")) {
                result[i] = result[i].replace("\t", "");
            }
        }
        return result;
    }

    /**
     * Both Outlook labels contain OUTLOOK_TYPE_ID and map to 1, the Thunderbird label maps to 2,
     * and any other label to 0; the service receives the number as the CSV type.
     */
    private int getCsvType(String choice) {
        int result;
        if (choice.contains(OUTLOOK_TYPE_ID)) {
            result = 1;
        } else if (choice.contains(THUNDERBIRD_TYPE_ID)) {
            result = 2;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Adds to both the backing list and the viewer, so no full refresh is needed, and checks the
     * new row so it is selected for sending.
     */
    private void addContact(MailContactInfo newContact) {
        contacts.add(newContact);
        checkedTableViewer.add(newContact);
        checkedTableViewer.setChecked(newContact, true);
        if (contacts.size() >= 1) {
            checkedTableViewer.getTable().setLinesVisible(true);
        }
        // Listeners are told a contact now exists so they can update whether the action is
        // available.
        notifyActionAvailabilityListeners();
    }

    /**
     * Imports contacts from external service
     * 
     * @param selectionIndex
     *            Index of the selected import choice
     */
    private void importEmailContacts(int selectionIndex) {
        // Nothing happens when no combo entry is selected.
        if (selectionIndex > -1) {
            Shell shell = getShellProvider().getShell();
            int importType = defineImportType(importChoiceCombo.getItem(selectionIndex));
            switch (importType) {
            case CLIPBOARD_ID:
                // A false return shows the clipboard error; on success listeners are notified only
                // if the list holds any contacts.
                if (!importContactsFromClipBoard()) {
                    String message = DialogPropertiesHelper.getProperty("error.import.clipboardErrorPattern",
                            "InviteToBelmemexDialog");
                    MessageDialog.openError(shell,
                            DialogPropertiesHelper.getProperty("error.import.title", "InviteToBelmemexDialog"),
                            message);
                } else {
                    if (!getContacts().isEmpty()) {
                        notifyActionAvailabilityListeners();
                    }
                }
                break;

            case CSV_ID:
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                // A cancelled file dialog returns null and ends the import without an error.
                String fileName = dialog.open();
                if (fileName != null) {
                    if (!importContactsFromFile(fileName)) {
                        String message = MessageFormat.format(
                                DialogPropertiesHelper.getProperty("error.import.csvErrorPattern",
                                        "InviteToBelmemexDialog"), importChoiceCombo.getText());
                        MessageDialog.openError(shell,
                                DialogPropertiesHelper.getProperty("error.import.title", "InviteToBelmemexDialog"),
                                message);
                    } else {
                        if (!getContacts().isEmpty()) {
                            notifyActionAvailabilityListeners();
                        }
                    }
                }
                break;
            case BOOK_ID:
                String choice = importChoiceCombo.getItem(importChoiceCombo.getSelectionIndex());
                // The dialog collects the address and password for the chosen webmail source.
                final WebmailContactsImportDialog importDialog = new WebmailContactsImportDialog(shell, choice);
                int code = importDialog.open();
                if (code == Window.OK) {
                    Cursor curCursor = shell.getCursor();
                    // The wait cursor is a new resource, so it is disposed after the previous
                    // cursor is restored.
                    Cursor waitCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
                    try {
                        shell.setCursor(waitCursor);
                        String host = importDialog.getAddress();
                        // Only the LinkedIn and Plaxo entries get a suffix on the address before
                        // it goes to the service.
                        if (choice.equals(LINKEDIN_ID)) {
                            host = host.concat(LINKEDIN_POSTFIX);
                        } else if (choice.equals(PLAXO_ID)) {
                            host = host.concat(PLAXO_POSTFIX);
                        }
                        String password = importDialog.getPassword();
                        List<ImportContactAdapter> resultContacts = CUDClientCommunicationService.getInstance()
                                .importFromWebmail(host, password);

                        // A null or empty result is handled the same way as an empty file or
                        // clipboard.
                        if (resultContacts != null && !resultContacts.isEmpty()) {
                            fillContactsFromImport(resultContacts);
                            checkedTableViewer.refresh();
                            checkedTableViewer.getTable().setLinesVisible(true);
                            notifyActionAvailabilityListeners();
                        } else {
                            handleEmptyContactsList();
                        }
                    } catch (CUDCommunicationException e) {
                        // Service failures are reported in a dialog naming the chosen source.
                        String message = MessageFormat.format(
                                DialogPropertiesHelper.getProperty("error.import.addressBookErrorPattern",
                                        "InviteToBelmemexDialog"), importChoiceCombo.getText());
                        MessageDialog.openError(shell,
                                DialogPropertiesHelper.getProperty("error.import.title", "InviteToBelmemexDialog"),
                                message);
                    }
                    // Runs after both the success and error paths, returning the shell to its
                    // previous cursor.
                    shell.setCursor(curCursor);
                    waitCursor.dispose();
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    void addEmptyContact() {
        // The placeholder values are the column header texts, so the new row shows what each cell
        // should hold.
        MailContactInfo emptyContact = new MailContactInfo(
                DialogPropertiesHelper.getProperty("contact.firstName", "InviteToBelmemexDialog"),
                DialogPropertiesHelper.getProperty("contact.lastName", "InviteToBelmemexDialog"),
                DialogPropertiesHelper.getProperty("contact.eMail", "InviteToBelmemexDialog"));
        addContact(emptyContact);
        // The new contact is last in the list, so its index is size minus one.
        int emptyContactItemNumber = contacts.size() - 1;
        checkedTableViewer.getTable().setSelection(emptyContactItemNumber);
        // Opens the editor on column 1, the first name, so the user can type straight away.
        checkedTableViewer.editElement(emptyContact, 1);
    }

    @Override
    void removeElement(Object elem) {
        // Removes only from the backing list; objects that are not MailContactInfo are ignored.
        if (elem instanceof MailContactInfo) {
            MailContactInfo contactToRemove = (MailContactInfo) elem;
            contacts.remove(contactToRemove);
        }
    }

    @Override
    int getContactsSize() {
        // A null list counts as zero contacts.
        int size = 0;
        if (contacts != null) {
            size = contacts.size();
        }
        return size;
    }
}
