/*
 * Builds the social network tab of the invite dialog: a network combo with an import button, a
 * checkbox table of imported contacts with scaled avatars, and the message template area. Clicking
 * import asks for login and password, fetches contacts through the CUD service, refills the table
 * and checks every row. Changing the combo empties the contacts, avatars and credentials.
 * performAction later sends the checked contacts with the stored network, the credentials and the
 * template's subject and message. Avatar images are owned here: each scaled image is recorded in
 * snImages and cached per contact until it is disposed.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.userinfo.SocialContactAdapter;
import com.belmemex.services.cud.userinfo.SocialNetworkAdapter;
import com.belmemex.workplace.ui.dialog.ExtendedInputDialog;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Builder class for {@link Tab Tabs} for the import of contacts from social networks (social networks tab).
 *
 */
public class SocialNetworkTabBuilder extends AbstractInviteTabBuilder {

    // user
    private String snLogin;

    /**
     * Together with snLogin, this is set from the login dialog on import and reused by
     * performAction. Both start as "" and are reset to "" when the combo selection changes.
     */
    private String snPassword;

    // social networks
    private Button socialNetworkContactsImportButton;

    /**
     * Extra row height in pixels added to IMAGE_SIZE: 8 + 35 gives 43 px rows, which leaves 4 px
     * above and below an avatar drawn at y + 4.
     */
    private static final int SN_TABLE_ROW_OFFSET = 8;

    /**
     * Holds each scaled avatar created by the label provider, so that disposeSnImages and
     * clearSNContacts can free them together.
     */
    private List<Image> snImages;

    /**
     * Scaled avatar per contact, reused on refresh while the image is not disposed.
     */
    private final Map<SocialContactAdapter, Image> snImageCache = new HashMap<SocialContactAdapter, Image>();

    /**
     * Network used by performAction. It is assigned only after a successful login dialog in
     * importSocialNetworkContacts, so it is null until the first import.
     */
    private SocialNetworkAdapter currentSocialNetwork;

    /**
     * The combo is filled in this order, and its selection index is used to pick an adapter from
     * this list, so the two must stay aligned.
     */
    private List<SocialNetworkAdapter> socialNetworkAdapters;

    /**
     * Backing list for the table's content provider. It is replaced on import, emptied on network
     * change and shrunk by removeElement.
     */
    private List<SocialContactAdapter> socialNetworkContacts;

    /**
     * Length in pixels of the longer side of each scaled avatar, also used for the row height.
     */
    private static final int IMAGE_SIZE = 35;

    private Combo socialNetworkSelectionCombo;

    /**
     * The viewer filter is given the connected contacts as they are when this builder is
     * constructed.
     */
    public SocialNetworkTabBuilder(String socialNetworkTabLabel, Image image, IShellProvider shellProvider, List<SocialNetworkAdapter> socialNetworkAdapters) {
        super(socialNetworkTabLabel, image, shellProvider, new ViewerFilter[]{new SocialNetworkContactFilter(
                IMGUIController.getInstance().getAllConnectedContacts())});
        this.snLogin = "";
        this.snPassword = "";
        // All lists start empty, so getSocialNetworkContacts and getSnImages never return null
        // before the first import.
        this.snImages = Collections.synchronizedList(new ArrayList<Image>());
        this.socialNetworkContacts = new ArrayList<SocialContactAdapter>();
        this.socialNetworkAdapters = socialNetworkAdapters;
    }

    public SocialNetworkTabBuilder(String socialNetworkTabLabel, Image image, IShellProvider shellProvider, List<SocialNetworkAdapter> socialNetworkAdapters,
            ITemplateAreaBuilder templateBuilder) {
        this(socialNetworkTabLabel, image, shellProvider, socialNetworkAdapters);
        // Attaches the template builder that createTabControl and performAction read.
        setTemplateBuilder(templateBuilder);
    }

    /**
     * Only SocialContactAdapter entries from the filtered, checked selection are sent, and other
     * objects are skipped. This needs a prior successful import, because getCurrentSocialNetwork
     * is null before one. It also needs a template builder, which is not checked for null here.
     * The result is the controller's return value from addSNContacts.
     */
    @Override
    public boolean performAction() {

        // collect the contacts that should receive messages
        List<SocialContactAdapter> selectedContacts = new ArrayList<SocialContactAdapter>();
        for (final Object contact : getFilteredSelectedObjects()) {
            if (contact instanceof SocialContactAdapter) {
                selectedContacts.add((SocialContactAdapter) contact);
            }
        }

        // perform contact import

        long socialNetworkId = getCurrentSocialNetwork().getId();
        String login = getSnLogin();
        String password = getSnPassword();
        ITemplateAreaBuilder messageTab = getTemplateBuilder();
        String subject = messageTab.getSubject();
        // The salutation is prepared with the selected locale first, then combined with the
        // message and the addon message into one server string.
        String salutation = prepareSalutationForServer(messageTab.getSalutation(), messageTab.getSelectedLocale());
        String message = prepareMessageForServer(salutation, messageTab.getMessage(), messageTab.getAddonMessage());
        return IMGUIController.getInstance().addSNContacts(socialNetworkId, login, password, selectedContacts, subject, message);
    }

    @Override
    public String getErrorTitle() {
        return propertyGetter.getBundleProperty("action.addContact.failure.title");
    }

    @Override
    public String getErrorMessage() {
        return propertyGetter.getBundleProperty("action.addContact.failure.message");
    }

    /**
     * Order of parts: the base tab first, then the contacts table, then the template area below
     * it, which is added only when a template builder is set.
     */
    @Override
    Composite createTabControl(Composite parent) {

        // Create the composite for the overall tab
        super.createTabControl(parent);
        createSocialNetworkInviteTab(parent);

        // create message control
        ITemplateAreaBuilder messageTab = getTemplateBuilder();
        if (messageTab != null) {
            messageTab.buildControl(parent);
        }

        return parent;
    }

    /**
     * Hook called by the base class to fill its import area; here the area gets the import button
     * and the network combo.
     */
    @Override
    void createImportArea(Composite composite) {

        // social networks controls
        addSocialNetworkControlsArea(composite);
    }

    private void createSocialNetworkInviteTab(Composite parent) {

        // Create the composite for the overall tab
        Composite wm = new Composite(parent, SWT.NONE);
        wm.setLayout(new GridLayout(1, false));

        // create main container
        addSocialNetworkContactsTable(wm);
    }

    /**
     * The button is created before the combo, so the combo follows it in the parent's layout.
     */
    private void addSocialNetworkControlsArea(Composite parent) {

        // import button
        socialNetworkContactsImportButton = new Button(parent, SWT.PUSH);
        socialNetworkContactsImportButton.setText(DialogPropertiesHelper.getProperty("button.import", "InviteToBelmemexDialog"));
        socialNetworkContactsImportButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // getting the contacts
                final int index = socialNetworkSelectionCombo.getSelectionIndex();
                importSocialNetworkContacts(index);
                notifyActionAvailabilityListeners();
            }
        });

        // social network combo
        socialNetworkSelectionCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        List<SocialNetworkAdapter> snAdapters = getSocialNetworkAdapters();
        if (snAdapters != null) {
            for (final SocialNetworkAdapter sna : snAdapters) {

                // add social networks for selection

                socialNetworkSelectionCombo.add(sna.getName());
            }
        }
        // When no adapters were given the combo is empty and select(0) leaves it without a
        // selection.
        socialNetworkSelectionCombo.select(0);
        socialNetworkSelectionCombo.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        // Clearing on modify drops the previous network's contacts, avatars and credentials.
        // currentSocialNetwork keeps its old value until the next successful import.
        socialNetworkSelectionCombo.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                clearSNContacts();
                notifyActionAvailabilityListeners();
                setSnPassword("");
                setSnLogin("");
                checkedTableViewer.refresh();
            }
        });
    }

    /**
     * Decides whether importSocialNetworkContacts shows the paid-messaging warning before the
     * login dialog.
     */
    private boolean isFreeNetwork(SocialNetworkAdapter sna) {
        return sna.isMessageSendingFree();
    }

    /**
     * Configures the inherited checkedTableViewer's table with checkbox, avatar and name columns,
     * content and label providers, a fixed row height and custom avatar painting. It then adds the
     * base class's table buttons. Setting a dummy input last triggers the first call to
     * getElements.
     */
    private void addSocialNetworkContactsTable(Composite parent) {

        // add table
        final Table table = checkedTableViewer.getTable();
        TableLayout tableLayout = new TableLayout();
        // Weights 8, 20 and 72 sum to 100. The second argument is the minimum pixel width and the
        // boolean says whether the column may be resized.
        tableLayout.addColumnData(new ColumnWeightData(8, 15, false));
        tableLayout.addColumnData(new ColumnWeightData(20, 40, true));
        tableLayout.addColumnData(new ColumnWeightData(72, 80, true));

        // column for checkboxes
        final TableColumn checkColumn = new TableColumn(table, SWT.CENTER);

        TableColumn contactSocialContactPictureColumn = new TableColumn(table, SWT.LEFT);
        contactSocialContactPictureColumn.setText(DialogPropertiesHelper.getProperty("tab.socialNetwork.table.column.picture", "InviteToBelmemexDialog"));

        // column for contact names
        final TableColumn contactSocialContactNameColumn = new TableColumn(table, SWT.LEFT);
        contactSocialContactNameColumn.setText(DialogPropertiesHelper.getProperty("tab.socialNetwork.table.column.name", "InviteToBelmemexDialog"));
        contactSocialContactNameColumn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                sortContacts(checkedTableViewer, contactSocialContactNameColumn);
            }
        });

        table.setLayout(tableLayout);
        table.setHeaderVisible(true);
        table.setLinesVisible(false);
        table.setSortDirection(SWT.DOWN);

        // the name column takes the remaining width
        table.addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(final ControlEvent e) {
                contactSocialContactNameColumn.setWidth(table.getClientArea().width - contactSocialContactPictureColumn.getWidth() - checkColumn.getWidth());
            }
        });

        // The input object is ignored. Elements always come from the current
        // socialNetworkContacts, so a refresh after that list is replaced or cleared shows the new
        // content.
        checkedTableViewer.setContentProvider(new IStructuredContentProvider() {

            @Override
            public Object[] getElements(Object input) {
                return getSocialNetworkContacts().toArray();
            }

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        });

        checkedTableViewer.setLabelProvider(new ITableLabelProvider() {

            @Override
            public Image getColumnImage(final Object element, final int i) {

                // Only column 1 has an image. A cached avatar is reused while it is not disposed;
                // otherwise the URL is loaded, the image is scaled to IMAGE_SIZE and the unscaled
                // original is disposed at once. The scaled copy goes into snImages for later
                // disposal and into the cache. With a malformed URL or no image the result is null
                // and nothing is cached, so the next refresh tries again.
                if (i == 1) {
                    // contact picture column
                    if (element instanceof SocialContactAdapter) {

                        // get social contact icon
                        SocialContactAdapter contact = (SocialContactAdapter) element;
                        Image cached = snImageCache.get(contact);
                        if (cached != null && !cached.isDisposed()) {
                            return cached;
                        }
                        Image img = null;
                        Image resizedImg = null;

                        URL imageUrl = null;

                        try {
                            imageUrl = new URL(contact.getImageUrl());
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        }
                        if (imageUrl != null) {
                            img = ImageDescriptor.createFromURL(imageUrl).createImage();
                        }

                        if (img != null) {

                            // try to scale image and add it to list of managed
                            // imgs
                            resizedImg = getScaledImage(img, IMAGE_SIZE);
                            img.dispose();
                            getSnImages().add(resizedImg);
                            snImageCache.put(contact, resizedImg);
                        }

                        // create image of avatar for contact cell
                        return resizedImg;
                    }
                }
                return null;
            }

            @Override
            public String getColumnText(final Object element, final int columnIndex) {
                // Only column 2 has text. Other columns get "", so no text is drawn in the
                // checkbox and avatar cells.
                if (columnIndex == 2) {
                    // contact name column
                    if (element instanceof SocialContactAdapter) {
                        SocialContactAdapter contact = (SocialContactAdapter) element;
                        return contact.getName();
                    }
                }
                return "";
            }

            @Override
            public void addListener(final ILabelProviderListener listener) {
                // empty method body
            }

            @Override
            public void dispose() {
                // Disposing the label provider frees all avatars and empties the cache.
                disposeSnImages();
            }

            @Override
            public boolean isLabelProperty(final Object element, final String property) {
                return false;
            }

            @Override
            public void removeListener(final ILabelProviderListener listener) {
                // empty method body
            }
        });

        checkedTableViewer.getTable().addKeyListener(new KeyListener() {

            @Override
            public void keyReleased(KeyEvent e) {
                // empty method body
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // empty method body
            }
        });

        /*
         * listeners for enabling using of rows in table with width less then
         * image width
         */
        checkedTableViewer.getTable().addListener(SWT.MeasureItem, new Listener() {

            @Override
            public void handleEvent(Event event) {
                event.height = SN_TABLE_ROW_OFFSET + IMAGE_SIZE;
            }
        });
        checkedTableViewer.getTable().addListener(SWT.PaintItem, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Paints the avatar in column 1 itself, filling the cell background first and
                // drawing the image at a 4 px inset. Missing or disposed images are skipped.
                if (event.index == 1) {
                    int x = event.x;
                    int y = event.y;
                    Image image = ((TableItem) event.item).getImage(1);
                    if (image != null && !image.isDisposed()) {
                        event.gc.fillRectangle(event.x, event.y, event.width, event.height);
                        event.gc.drawImage(image, x + 4, y + 4);
                    }
                }
            }
        });

        addTableButtonsArea(parent, false);

        // set input
        checkedTableViewer.setInput(new Object());
    }

    /**
     * Replaces the list used for index lookups but does not refill a combo that is already built.
     */
    public void setSocialNetworkAdapters(List<SocialNetworkAdapter> socialNetworkAdapters) {
        this.socialNetworkAdapters = socialNetworkAdapters;
    }

    private List<SocialNetworkAdapter> getSocialNetworkAdapters() {
        return socialNetworkAdapters;
    }

    String getSnLogin() {
        return snLogin;
    }

    void setSnLogin(String snLogin) {
        this.snLogin = snLogin;
    }

    String getSnPassword() {
        return snPassword;
    }

    void setSnPassword(String snPassword) {
        this.snPassword = snPassword;
    }

    List<Image> getSnImages() {
        return snImages;
    }

    SocialNetworkAdapter getCurrentSocialNetwork() {
        return currentSocialNetwork;
    }

    void setCurrentSocialNetwork(SocialNetworkAdapter currentSocialNetwork) {
        this.currentSocialNetwork = currentSocialNetwork;
    }

    List<SocialContactAdapter> getSocialNetworkContacts() {
        return socialNetworkContacts;
    }

    void setSocialNetworkContacts(List<SocialContactAdapter> socialNetworkContacts) {
        this.socialNetworkContacts = socialNetworkContacts;
    }

    /**
     * clears social network contacts list and social network images list
     */
    private void clearSNContacts() {
		for (Image image : getSnImages()) {
			image.dispose();
		}
        getSnImages().clear();
        snImageCache.clear();
        getSocialNetworkContacts().clear();
    }

    /**
     * Does the same image cleanup as clearSNContacts but keeps the contacts. It is used before new
     * contacts are installed and when the label provider is disposed.
     */
    private void disposeSnImages() {
        for (Image image : getSnImages()) {
            image.dispose();
        }
        getSnImages().clear();
        snImageCache.clear();
    }

    /**
     * import contacts from social networks web services
     *
     * @param comboIndex
     */
    private void importSocialNetworkContacts(final int comboIndex) {
        // An index of -1 from an empty or unselected combo makes this a no-op.
        if (comboIndex > -1) {
            // open input dialog
            final Shell shell = getShellProvider().getShell();
            SocialNetworkAdapter currentSocialNetworkAdapter = getSocialNetworkAdapters().get(comboIndex);
            String snName = currentSocialNetworkAdapter.getName();

            // warn if message sending is not free in the chosen network
            if (!isFreeNetwork(currentSocialNetworkAdapter)) {
                String dialogTitlePattern = DialogPropertiesHelper.getProperty("warning.xing.title", "InviteToBelmemexDialog");
                String dialogMessagePattern = DialogPropertiesHelper.getProperty("warning.xing.message", "InviteToBelmemexDialog");
                MessageDialog.openWarning(shell, MessageFormat.format(dialogTitlePattern, snName), MessageFormat.format(dialogMessagePattern, snName));
            }

            // open login dialagen
            String descPattern = DialogPropertiesHelper.getProperty("description.pattern", "WebmailContactsImportDialog");
            String desc = MessageFormat.format(descPattern, snName);
            String[] fieldNames = new String[2];
            fieldNames[0] = DialogPropertiesHelper.getProperty("label.login", "WebmailContactsImportDialog");
            fieldNames[1] = DialogPropertiesHelper.getProperty("label.password", "WebmailContactsImportDialog");
            String title = DialogPropertiesHelper.getProperty("title", "WebmailContactsImportDialog");
            // The dialog has two fields, and index 1 is masked as a password. Results come back
            // keyed by field index: 0 for the login and 1 for the password.
            Set<Integer> passwordIndices = new HashSet<Integer>();
            passwordIndices.add(1);
            ExtendedInputDialog dialog = new ExtendedInputDialog(shell, title, desc, fieldNames, true, passwordIndices);
            // add limitation info
            if (currentSocialNetworkAdapter.hasLimitation()) {
                dialog.setWarningMessage(currentSocialNetworkAdapter.getLimitationMessage());
            }

            // open dialog and check result
            if (dialog.open() == Window.OK) {
                // get result and import contacts
                Cursor cursor = shell.getCursor();
                // The wait cursor is shown during the service call, and the saved cursor is
                // restored afterwards on both the normal and the error path.
                shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
                try {
                    Map<Integer, String> result = dialog.getResults();
                    // With fewer than two results, no state changes.
                    if (result != null && result.size() > 1) {
                        setSnLogin(result.get(0));
                        setSnPassword(result.get(1));
                        // currentSocialNetwork is set before the service call, so it stays set
                        // even if fetching then fails.
                        setCurrentSocialNetwork(getSocialNetworkAdapters().get(comboIndex));
                        List<SocialContactAdapter> contacts = CUDClientCommunicationService.getInstance().getSocialContacts(currentSocialNetworkAdapter.getId(), getSnLogin(),
                                getSnPassword());
                        // Old avatars are disposed before the list is replaced because the new
                        // contacts need new images, which the following refresh creates.
                        disposeSnImages();
                        setSocialNetworkContacts(contacts != null ? contacts : new ArrayList<SocialContactAdapter>());
                        checkedTableViewer.refresh();
                        // A non-empty import checks all rows, so every imported contact starts
                        // selected. An empty import goes to the base class handler.
                        if (getSocialNetworkContacts() != null && !getSocialNetworkContacts().isEmpty()) {
                            notifyActionAvailabilityListeners();
                            checkedTableViewer.setAllChecked(true);
                        } else {
                            handleEmptyContactsList();
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from reading results or fetching contacts ends here. The
                    // cursor is restored first so the error dialog does not appear under the wait
                    // cursor. The message is formatted with the network name.
                    shell.setCursor(cursor);
                    ex.printStackTrace();
                    String errorTitle = DialogPropertiesHelper.getProperty("error.import.title", "InviteToBelmemexDialog");
                    String errorMessagePattern = DialogPropertiesHelper.getProperty("error.import.errorPattern", "InviteToBelmemexDialog");
                    MessageDialog.openError(shell, errorTitle, MessageFormat.format(errorMessagePattern, snName));
                }
                shell.setCursor(cursor);
            }
        }
    }

    /**
     * scales image so that its longer side has the desired size
     *
     * @param img -
     *            image to scale
     * @param imageSize -
     *            desired size of image
     */
    private static Image getScaledImage(Image img, double imageSize) {
        // Scales by the longer side and keeps the aspect ratio: 70x50 with size 35 gives factor
        // 0.5 and 35x25, and 40x100 gives factor 0.35 and 14x35. Products are truncated to int.
        // The returned image is new and must be disposed by the caller, and the input is not
        // disposed here.
        int width = img.getBounds().width;
        int height = img.getBounds().height;
        double scaleFactor = 1d;
        if (width >= height) {
            scaleFactor = imageSize / width;
        } else {
            scaleFactor = imageSize / height;
        }

        // create image in proper width
        return new Image(img.getDevice(), img.getImageData().scaledTo((int) (width * scaleFactor), (int) (height * scaleFactor)));
    }

    @Override
    void removeElement(Object selectedObject) {
        // Only contact adapters are removed from the backing list; other objects are ignored.
        if (selectedObject instanceof SocialContactAdapter) {
            SocialContactAdapter contact = (SocialContactAdapter) selectedObject;
            getSocialNetworkContacts().remove(contact);
        }
    }

    @Override
    int getContactsSize() {
        // Returns 0 when the contact list is null.
        int result = 0;
        List<SocialContactAdapter> contacts = getSocialNetworkContacts();
        if (contacts != null) {
            result = contacts.size();
        }
        return result;
    }
}
