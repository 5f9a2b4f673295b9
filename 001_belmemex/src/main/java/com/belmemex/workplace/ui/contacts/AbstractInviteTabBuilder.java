/*
 * Base builder for an invite tab. It provides an optional import area supplied by subclasses, a
 * checkbox table of contacts with Insert and Delete shortcuts, and check-all and uncheck-all
 * actions. The tab counts as actionable once at least one row is checked, and action-availability
 * listeners are notified on every check change. createTabControl must run before the
 * table-dependent methods, because it creates both the viewer and the actions. Helpers turn the
 * salutation and message into the form sent to the server.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.workplace.ui.dialog.InviteContactsComparator;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class AbstractInviteTabBuilder extends DefaultTabBuilder {

    /**
     * The localized first- and last-name tags in a salutation are replaced with these placeholders
     * by prepareSalutationForServer.
     */
    private static final String FIRST_NAME_TAG = "{0}";
    private static final String LAST_NAME_TAG = "{1}";
    /**
     * Preferred table height in pixels, passed as the height hint of the table's layout data.
     */
    private static final int TABLE_HEIGHT_HINT = 275;
    /**
     * The 'Check All' action.
     */
    IAction checkAllAction;
    /**
     * The 'Uncheck All' action.
     */
    IAction uncheckAllAction;
    private IShellProvider shellProvider;
    private String errorTitle;
    private String errorMessage;
    CheckboxTableViewer checkedTableViewer;
    /**
     * Applied in array order by getFilteredSelectedObjects; may be null, in which case no
     * filtering happens.
     */
    ViewerFilter[] filters;
    private ITemplateAreaBuilder templateBuilder;
    /**
     * Defaults to true, so the import area is built unless setImportAreaRequired(false) is called
     * before createTabControl.
     */
    private boolean isImportAreaRequired = true;

    public AbstractInviteTabBuilder(final String tabTitle, final Image tabImage, IShellProvider shellProvider,
            ViewerFilter[] filters) {
        super(tabTitle, tabImage);
        this.shellProvider = shellProvider;
        this.filters = filters;
        // Starts as empty strings, so the getters never return null before the setters are called.
        errorMessage = "";
        errorTitle = "";
    }

    @Override
    public boolean isActionAvailable() {
        // False until createTabControl has built the viewer; true once one or more rows are
        // checked.
        return (checkedTableViewer != null && checkedTableViewer.getCheckedElements().length >= 1);
    }

    public void setErrorTitle(final String title) {
        errorTitle = title;
    }

    public void setErrorMessage(final String message) {
        errorMessage = message;
    }

    public IShellProvider getShellProvider() {
        return shellProvider;
    }

    @Override
    Composite createTabControl(Composite container) {
        final GridLayout titleAreaLayout = new GridLayout(2, false);
        titleAreaLayout.marginWidth = 0;

        // When the import area is skipped, the checkbox table becomes the first control in the
        // container.
        if (isImportAreaRequired()) {
            final Composite titleArea = new Composite(container, SWT.NONE);
            titleArea.setLayout(titleAreaLayout);
            titleArea.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
                    .create());

            createImportArea(titleArea);
        }

        // SWT.CHECK gives each row a checkbox, and SWT.MULTI lets Delete remove several
        // highlighted rows at once.
        checkedTableViewer = CheckboxTableViewer.newCheckList(container, SWT.CHECK | SWT.MULTI | SWT.BORDER
                | SWT.FULL_SELECTION);
        checkedTableViewer.getTable().setLayoutData(
                GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, TABLE_HEIGHT_HINT).create());

        checkedTableViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Each check toggle prompts listeners to re-query isActionAvailable.
                notifyActionAvailabilityListeners();
            }
        });

        checkedTableViewer.getTable().addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent event) {
                /* add */
                if (event.keyCode == SWT.INSERT) {
                    // Insert calls addEmptyContact, which does nothing unless a subclass overrides
                    // it.
                    addEmptyContact();
                }
                /* remove */
                if (event.keyCode == SWT.DEL) {
                    // Delete acts on the highlighted selection, not on the checked rows.
                    removeSelectedContact();
                }
            }

        });

        // The button handlers in addTableButtonsArea read these action fields when clicked, so
        // they depend on this call having run.
        createCheckViewerActions(checkedTableViewer);

        return container;
    }

    public ITemplateAreaBuilder getTemplateBuilder() {
        return templateBuilder;
    }

    public void setTemplateBuilder(ITemplateAreaBuilder templateBuilder) {
        this.templateBuilder = templateBuilder;
    }

    public boolean isImportAreaRequired() {
        return isImportAreaRequired;
    }

    public void setImportAreaRequired(boolean isImportAreaRequired) {
        this.isImportAreaRequired = isImportAreaRequired;
    }

    @Override
    public String getErrorTitle() {
        return errorTitle;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the checked objects of the table
     */
    protected Object[] getSelectedObjects() {
        // Before the table exists, an empty array is returned rather than null.
        if (checkedTableViewer != null) {
            return checkedTableViewer.getCheckedElements();
        }
        return new Object[] {};
    }

    /**
     * @return the selected objects that match the filter
     */
    protected Object[] getFilteredSelectedObjects() {
        if (checkedTableViewer != null) {
            Object[] checkedObjects = checkedTableViewer.getCheckedElements();

            if (filters != null) {
                for (ViewerFilter filter : filters) {
                    // Each filter narrows the previous result. For example, with three checked
                    // rows, if the first filter drops one, the second filter sees only two.
                    checkedObjects = filter.filter(checkedTableViewer, checkedTableViewer.getControl(), checkedObjects);
                }
            }
            return checkedObjects;
        }
        return new Object[] {};
    }

    protected CheckboxTableViewer getCheckedTableViewer() {
        return checkedTableViewer;
    }

    /**
     * Adds a box with the select all and deselect all buttons and, if
     * requested, an add button.
     * 
     * @return the minimal width of the default buttons.
     */
    protected int addTableButtonsArea(final Composite parent, final boolean withAddButton) {
        final Composite twoButtonArea = new Composite(parent, SWT.NONE);
        // With the add button, the outer area has two columns: the select pair on the left and the
        // add button pushed to the right by its END alignment.
        final int buttonColumns = withAddButton ? 2 : 1;
        final GridLayout layout = new GridLayout(buttonColumns, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        twoButtonArea.setLayout(layout);
        twoButtonArea.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

        final Composite selectControlsContainer = new Composite(twoButtonArea, SWT.NONE);
        // The two select buttons sit in equal-width columns.
        final GridLayout selectButtonsLayout = new GridLayout(2, true);
        selectButtonsLayout.marginWidth = 0;
        selectControlsContainer.setLayout(selectButtonsLayout);
        selectControlsContainer.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // Each select button has its own GridData; the widthHint set at the end applies to both.
        final GridData buttonData = new GridData(GridData.FILL_HORIZONTAL);
        buttonData.horizontalAlignment = SWT.LEFT;

        final Button selectContacts = new Button(selectControlsContainer, SWT.PUSH);
        selectContacts.setText(DialogPropertiesHelper.getProperty("menu.popup.table.selectAllContacts",
                "InviteToBelmemexDialog"));
        selectContacts.setToolTipText(DialogPropertiesHelper.getProperty("menu.popup.table.selectAllContacts.tip",
                "InviteToBelmemexDialog"));
        selectContacts.setLayoutData(buttonData);
        // 61 pixels is the floor. The largest preferred button width wins: for widths 50, 80 and
        // 70, the result is 80.
        int minWidth = 61;
        selectContacts.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // The click does nothing while the action is disabled. Otherwise listeners are
                // told to re-check availability right after the action runs.
                if (checkAllAction.isEnabled()) {
                    checkAllAction.run();
                    notifyActionAvailabilityListeners();
                }
            }

        });

        final int size = selectContacts.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        if (size > minWidth) {
            minWidth = size;
        }

        Button unselectContacts = new Button(selectControlsContainer, SWT.PUSH);
        unselectContacts.setText(DialogPropertiesHelper.getProperty("menu.popup.table.deselectAllContacts",
                "InviteToBelmemexDialog"));
        unselectContacts.setToolTipText(DialogPropertiesHelper.getProperty(
                "menu.popup.table.deselectAllContacts.tip", "InviteToBelmemexDialog"));
        final GridData unselectButtonData = new GridData(GridData.FILL_HORIZONTAL);
        unselectButtonData.horizontalAlignment = SWT.LEFT;
        unselectContacts.setLayoutData(unselectButtonData);
        unselectContacts.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                if (uncheckAllAction.isEnabled()) {
                    uncheckAllAction.run();
                    notifyActionAvailabilityListeners();
                }
            }
        });

        int currentSize = unselectContacts.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        if (currentSize > minWidth) {
            minWidth = currentSize;
        }

        if (withAddButton) {
            Button addButton = new Button(twoButtonArea, SWT.PUSH);
            addButton.setText(DialogPropertiesHelper.getProperty("button.add.short", "InviteToBelmemexDialog"));
            addButton.setToolTipText(DialogPropertiesHelper.getProperty("button.add.tip", "InviteToBelmemexDialog"));
            currentSize = addButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
            if (currentSize > minWidth) {
                minWidth = currentSize;
            }

            // The add button's width hint is taken after its own width has been measured, so it
            // gets the same maximum.
            addButton.setLayoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false)
                    .hint(minWidth, SWT.DEFAULT).create());
            addButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    addEmptyContact();
                }

            });
        }
        // The hints are set only after every button has been measured, so both select buttons
        // share the final width when the layout is next computed.
        buttonData.widthHint = minWidth;
        unselectButtonData.widthHint = minWidth;

        return buttonData.widthHint;
    }

    void sortContacts(TableViewer viewer, TableColumn column) {
        final Table table = viewer.getTable();
        // Holds the table's current direction, which is SWT.NONE if no sort has been set yet.
        int orderMark = table.getSortDirection();

        // If column is already active, reverse the order.
        if (column.equals(table.getSortColumn())) {
            // Clicking the active column again toggles the order: DOWN becomes UP, while UP or
            // NONE becomes DOWN.
            if (orderMark == SWT.DOWN) {
                orderMark = SWT.UP;
                table.setSortDirection(orderMark);
            } else {
                orderMark = SWT.DOWN;
                table.setSortDirection(orderMark);
            }
        } else {
            // Else, activate the column.
            table.setSortColumn(column);
            // A newly chosen column keeps the existing direction; for example, if the previous
            // column was UP, the new one also sorts UP.
            table.setSortDirection(orderMark);
        }

        final int sortIndex = getColumnIndex(table, column);
        // A column not found in the table leaves the viewer's current comparator in place.
        if (sortIndex > -1) {
            viewer.setComparator(new InviteContactsComparator(sortIndex, orderMark));
        }
    }

    int getColumnIndex(Table table, TableColumn column) {
        int index = -1;
        final TableColumn[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].equals(column)) {
                index = i;
                break;
            }
        }

        return index;
    }

    String prepareSalutationForServer(String salutation, String language) {

        // The tags are read in the given language, so they match what the user saw and edited in
        // that language.
        final String firstNameTag = DialogPropertiesHelper.getLocalizedProperty("label.salutation.firstNameTag",
                "InviteToBelmemexDialog", language);
        final String lastNameTag = DialogPropertiesHelper.getLocalizedProperty("label.salutation.lastNameTag",
                "InviteToBelmemexDialog", language);

        // String.replace swaps every occurrence. For example, if the localized first-name tag were
        // T, "Dear T" would become "Dear {0}".
        salutation = salutation.replace(firstNameTag, FIRST_NAME_TAG);
        salutation = salutation.replace(lastNameTag, LAST_NAME_TAG);
        return salutation;
    }

    /**
     * Creates the message from the info key message, the template message and
     * the footer.
     */
    String prepareMessageForServer(final String infoKeyMessage, final String salutation, final String footer) {
        // The message is built as the info key message, one blank line, the template text, two
        // blank lines, then the footer. templateBuilder must have been set beforehand.
        final StringBuilder message = new StringBuilder(infoKeyMessage);

        message.append("\n\n").append(templateBuilder.getMessage());
        message.append("\n\n\n").append(footer);

        return message.toString();
    }

    private void createCheckViewerActions(final CheckboxTableViewer viewer) {
        // Both actions act on the same viewer; true checks every item and false unchecks every
        // item.
        checkAllAction = new ChangeAllItemsCheckStateAction(viewer, true);
        uncheckAllAction = new ChangeAllItemsCheckStateAction(viewer, false);
    }

    void handleEmptyContactsList() {

        Shell shell = shellProvider.getShell();
        // Resets the shell cursor to the default before the warning opens.
        shell.setCursor(null);
        MessageDialog.openWarning(shell,
                DialogPropertiesHelper.getProperty("warning.noContacts.title", "InviteToBelmemexDialog"),
                DialogPropertiesHelper.getProperty("warning.noContacts.message", "InviteToBelmemexDialog"));
    }

    /**
     * Removes all selected contacts from the table.
     */
    private void removeSelectedContact() {
        IStructuredSelection selection = (IStructuredSelection) checkedTableViewer.getSelection();
        if (selection != null && selection.size() > 0) {

            Object[] deletedContacts = selection.toArray();
            for (Object deleted : deletedContacts) {
                // Each subclass removes the element from its own model. The viewer is refreshed
                // once afterwards, not once per element.
                removeElement(deleted);
            }
            checkedTableViewer.refresh();
            // Grid lines are hidden once the last contact is gone.
            if (getContactsSize() < 1) {
                checkedTableViewer.getTable().setLinesVisible(false);
            }
            notifyActionAvailabilityListeners();
        }
    }

    /**
     * Overridden by subclasses that allow the adding of new contacts.
     */
    void addEmptyContact() {

    }

    /**
     * Fills the two-column title area; called only when isImportAreaRequired is true.
     */
    abstract void createImportArea(Composite parent);

    /**
     * Must remove the element from the data the viewer shows, so that the following refresh drops
     * its row.
     */
    abstract void removeElement(Object deleted);

    /**
     * Used after a removal to decide whether the table is empty.
     */
    abstract int getContactsSize();
}
