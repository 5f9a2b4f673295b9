/*
 * A modal two-list picker for choosing which members of one dynamic space receive a notification.
 * The constructor loads each online user of the space, except the local user, into membersMap
 * keyed by account id, then seeds selectedMembers with those passed-in members whose ids are
 * present in that map. The left table shows membersMap minus selectedMembers and the right table
 * shows selectedMembers. Every move button and double-click edits selectedMembers, then calls
 * updateTables to rebuild both viewer inputs and updateButtonsEnablement to refresh the arrows.
 * Because the dialog blocks on open, the caller reads getSelectedMembers once it returns.
 */
package com.belmemex.workplace.ui.notification.users;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.ui.members.MembersSorter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SelectUserDialog extends Dialog {

    /**
     * Returned by getInitialSize, so the dialog opens 480 by 320 pixels.
     */
    private static final Point INITIAL_SIZE = new Point(480, 320);
    /**
     * Shared by both tables: a non-resizable status icon column with weight 20 and a resizable
     * name column with weight 80, so TableLayout splits, for example, 400 pixels into 80 and 320
     * until the resize listeners reassign the widths.
     */
    private static final ColumnLayoutData[] DEFAULT_COLUMN_LAYOUTS = {
            new ColumnWeightData(20, false), new ColumnWeightData(80, true), };

    /**
     * {@link IDynamicSpaceAdapter} containing the local {@link User}
     */
    private IDynamicSpaceAdapter dynamicSpaceAdapter;

    // Select users to whom directly send the message. Similar to a select list
    /**
     * List of all {@link Member}s of the dynamic space
     */
    private Map membersMap = new HashMap();

    /**
     * List of {@link Member} selected to send the notification to
     */
    private Map selectedMembers = new HashMap();

    private TableViewer leftViewer;
    private TableViewer rightViewer;
    /**
     * Each table has its own provider instance, acting as both content and label provider; its
     * element map is replaced on every setInput.
     */
    private UsersContentProvider leftTableContent;
    private UsersContentProvider rightTableContent;
    private Table leftTable;
    private Table rightTable;
    private TableColumn nameColumn;
    private Composite navigationBar;
    private Button leftButton;
    private Button rightButton;
    private Button leftAllButton;
    private Button rightAllButton;

    /**
	 * Constructor
	 * 
	 * @param parentShell
	 *            parent's shell
	 * @param members
	 *            inicial selected members
	 */
    public SelectUserDialog(final Shell parentShell,
            final IDynamicSpaceAdapter dsAdapter, final Member[] members) {

        super(parentShell);

        setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.BORDER
                | SWT.APPLICATION_MODAL);

        this.dynamicSpaceAdapter = dsAdapter;

        // With blocking on, open() returns only after the dialog closes, so the caller can read
        // getSelectedMembers right after it.
        this.setBlockOnOpen(true);

        // Must precede the seeding loop, which keeps only members whose account ids are already in
        // membersMap.
        loadMembersMap();

        if (members != null) {

            for (int i = 0; i < members.length; i++) {

                // Preselected members that are offline, the local user, or not in this space are
                // dropped, which keeps every key of selectedMembers inside membersMap.
                if (membersMap.containsKey(members[i].getAccountId())) {
                    // The caller's Member object is stored, not the one built by loadMembersMap;
                    // two entries with the same account id leave only the later one.
                    selectedMembers.put(members[i].getAccountId(), members[i]);
                }
            }
        }
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea
     */
    protected Control createDialogArea(final Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);

        // Defina o layout de todo o diálogo, usando um layout de forma
        FormLayout layout = new FormLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;

        composite.setLayout(layout);

        // Makes the form-laid composite fill the whole dialog area.
        GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL
                | GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        composite.setLayoutData(data);

        applyDialogFont(composite);

        // TABELAS
        // Create viewer para tabela de esquerda
        leftTable = createTable(composite);
        leftViewer = new TableViewer(leftTable);
        leftTableContent = new UsersContentProvider();
        leftViewer.setContentProvider(leftTableContent);
        leftViewer.setLabelProvider(leftTableContent);
        // getElements returns HashMap values in no fixed order, so a sorter gives each table a
        // stable row order.
        leftViewer.setSorter(new MembersSorter());

        // Create viewer para tabela da direita
        rightTable = createTable(composite);
        rightViewer = new TableViewer(rightTable);
        rightTableContent = new UsersContentProvider();
        rightViewer.setContentProvider(rightTableContent);
        rightViewer.setLabelProvider(rightTableContent);
        rightViewer.setSorter(new MembersSorter());

        // Create the navigation control buttons
        navigationBar = createNavigationButtonBar(composite);

        // Tables and button column are pinned to the horizontal centre: the left table ends 30
        // pixels left of it, the button bar spans 30 pixels either side, and the right table
        // starts 30 pixels right of it. For a 480-pixel composite the centre is 240, so the left
        // table covers 5 to 210, the buttons 210 to 270 and the right table 270 to 475.
        final FormData leftTableData = new FormData();
        leftTableData.left = new FormAttachment(0, 5);
        leftTableData.top = new FormAttachment(0, 5);
        leftTableData.right = new FormAttachment(50, -30);
        leftTableData.bottom = new FormAttachment(100, -5);
        leftTable.setLayoutData(leftTableData);

        final FormData rightTableData = new FormData();
        rightTableData.left = new FormAttachment(50, 30);
        rightTableData.top = new FormAttachment(0, 5);
        rightTableData.right = new FormAttachment(100, -5);
        rightTableData.bottom = new FormAttachment(100, -5);
        rightTable.setLayoutData(rightTableData);

        final FormData navigationBarData = new FormData();
        navigationBarData.left = new FormAttachment(50, -30);
        navigationBarData.top = new FormAttachment(0, 5);
        navigationBarData.right = new FormAttachment(50, 30);
        navigationBarData.bottom = new FormAttachment(100, -5);
        navigationBar.setLayoutData(navigationBarData);

        this.getShell().setText(
                WorkplacePlugin.getResourceString("SelectUserDialog.window.label"));

        // Order matters: tables are filled first, listeners attached next, and enablement computed
        // last, because updateButtonsEnablement reads both viewers and all four navigation
        // buttons.
        updateTables();

        initEvents();

        updateButtonsEnablement();

        return composite;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected Control createButtonBar(final Composite parent) {

        // JFace builds the dialog area before the button bar, so the viewers and arrow buttons
        // exist when enablement is recomputed here.
        Control buttonBar = super.createButtonBar(parent);

        updateButtonsEnablement();

        return buttonBar;
    }

    /**
     * Update states of buttons to control users selection
     */
    private void updateButtonsEnablement() {

        // The single arrow on each side is enabled only when that side has a selected row; the
        // double arrow only when that side has at least one row.
        leftButton.setEnabled(!leftViewer.getSelection().isEmpty());
        leftAllButton.setEnabled(((Table) leftViewer.getControl()).getItemCount() > 0);

        rightButton.setEnabled(!rightViewer.getSelection().isEmpty());
        rightAllButton.setEnabled(((Table) rightViewer.getControl()).getItemCount() > 0);
    }

    /**
     * Buttons to control users' selection
     * 
     * @param parent
     *            Parent {@link Composite}
     * 
     * @return The new {@link Composite} containing control buttons
     */
    protected Composite createNavigationButtonBar(final Composite parent) {

        // A one-column grid stacks the four arrow buttons vertically in the centre strip.
        Composite navigationBar = new Composite(parent, SWT.NONE);
        navigationBar.setLayout(new GridLayout());

        applyDialogFont(navigationBar);

        //Altura dos Botões
        int buttonHeight = 21;
        // Buttons are 21 pixels high by default and 31 on Linux or Mac.
        if(SystemHelper.isLinux() || SystemHelper.isMac()){
        	buttonHeight = 31;
        }
        
        // Button names refer to the table they take from: leftButton, labelled >, moves the left
        // table's selection to the right.
        leftButton = new Button(navigationBar, SWT.NONE);

        final GridData buttonData1 = new GridData(
                GridData.HORIZONTAL_ALIGN_CENTER);
        buttonData1.widthHint = 50;
        buttonData1.heightHint = buttonHeight;
        leftButton.setLayoutData(buttonData1);
        leftButton.setText(">");

        leftAllButton = new Button(navigationBar, SWT.NONE);

        final GridData buttonData2 = new GridData(
                GridData.HORIZONTAL_ALIGN_CENTER);
        buttonData2.widthHint = 50;
        buttonData2.heightHint = buttonHeight;
        leftAllButton.setLayoutData(buttonData2);
        leftAllButton.setText(">>");

        // rightAllButton, labelled <<, empties the right table; buttons stack in the order >, >>,
        // <<, <.
        rightAllButton = new Button(navigationBar, SWT.NONE);

        final GridData buttonData3 = new GridData(
                GridData.HORIZONTAL_ALIGN_CENTER);
        buttonData3.widthHint = 50;
        buttonData3.heightHint = buttonHeight;
        rightAllButton.setLayoutData(buttonData3);
        rightAllButton.setText("<<");

        rightButton = new Button(navigationBar, SWT.NONE);

        final GridData buttonData4 = new GridData(
                GridData.HORIZONTAL_ALIGN_CENTER);
        buttonData4.widthHint = 50;
        buttonData4.heightHint = buttonHeight;
        rightButton.setLayoutData(buttonData4);
        rightButton.setText("<");

        return navigationBar;
    }

    /**
     * Table containing the users
     * 
     * @param parent
     *            parent {@link Composite}
     * 
     * @return New {@link Table}
     */
    private Table createTable(final Composite parent) {

        // MULTI allows several rows to be selected, and the move methods process the whole
        // selection at once.
        Table table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.BORDER | SWT.FULL_SELECTION);
        table.setLinesVisible(false);
        table.setFont(parent.getFont());

        table.setHeaderVisible(false);

        // Both tables get the same static ColumnLayoutData instances.
        ColumnLayoutData[] layoutDatas = DEFAULT_COLUMN_LAYOUTS;

        TableLayout tableLayout = new TableLayout();

        tableLayout.addColumnData(layoutDatas[0]);
        tableLayout.addColumnData(layoutDatas[1]);

        table.setLayout(tableLayout);

        // Column 0 has no title and shows only the status image from getColumnImage; headers are
        // hidden anyway.
        TableColumn column1 = new TableColumn(table, SWT.NULL, 0);

        column1.setResizable(false);

        nameColumn = new TableColumn(table, SWT.NONE, 1);
        nameColumn.setText(WorkplacePlugin.getResourceString("MembersView.MembersPage.member.name"));
        nameColumn.setResizable(true);

        return table;
    }

    /**
     * init events
     */
    private void initEvents() {

        leftTable.addControlListener(new ControlListener() {

            public void controlMoved(ControlEvent e) {
            }

            // After each resize the name column takes the table width minus the icon column, for
            // example 300 - 20 = 280.
            public void controlResized(ControlEvent e) {

                SelectUserDialog.this.leftTable.getColumn(1).setWidth(
                        SelectUserDialog.this.leftTable.getSize().x
                                - SelectUserDialog.this.leftTable.getColumn(0)
                                        .getWidth());

                SelectUserDialog.this.nameColumn.setWidth(SelectUserDialog.this.leftTable
                        .getSize().x - 20);

                // Both scroll bars are hidden and their range and position forced to 0 after each
                // resize; getVerticalBar and getHorizontalBar are non-null because the table was
                // created with V_SCROLL and H_SCROLL.
                SelectUserDialog.this.leftTable.getVerticalBar()
                        .setVisible(false);
                SelectUserDialog.this.leftTable.getHorizontalBar().setVisible(
                        false);

                SelectUserDialog.this.leftTable.getHorizontalBar().setMinimum(0);
                SelectUserDialog.this.leftTable.getHorizontalBar().setMaximum(0);
                SelectUserDialog.this.leftTable.getHorizontalBar()
                        .setSelection(0);

                SelectUserDialog.this.leftTable.getVerticalBar().setMinimum(0);
                SelectUserDialog.this.leftTable.getVerticalBar().setMaximum(0);
                SelectUserDialog.this.leftTable.getVerticalBar().setSelection(0);

                SelectUserDialog.this.leftTable.redraw();
            }

        });

        rightTable.addControlListener(new ControlListener() {

            public void controlMoved(ControlEvent e) {
            }

            // Same width rule and scroll bar reset as the left table, applied to the right table.
            public void controlResized(ControlEvent e) {

                SelectUserDialog.this.rightTable.getColumn(1).setWidth(
                        SelectUserDialog.this.rightTable.getSize().x
                                - SelectUserDialog.this.rightTable.getColumn(0)
                                        .getWidth());

                SelectUserDialog.this.rightTable.getVerticalBar().setVisible(
                        false);
                SelectUserDialog.this.rightTable.getHorizontalBar()
                        .setVisible(false);

                SelectUserDialog.this.rightTable.getHorizontalBar().setMinimum(
                        0);
                SelectUserDialog.this.rightTable.getHorizontalBar().setMaximum(
                        0);
                SelectUserDialog.this.rightTable.getHorizontalBar().setSelection(
                        0);

                SelectUserDialog.this.rightTable.getVerticalBar().setMinimum(0);
                SelectUserDialog.this.rightTable.getVerticalBar().setMaximum(0);
                SelectUserDialog.this.rightTable.getVerticalBar().setSelection(
                        0);

                SelectUserDialog.this.rightTable.redraw();
            }

        });

        leftViewer
                .addSelectionChangedListener(new ISelectionChangedListener() {

                    // Keeps the single arrow buttons in step with the current selection of either
                    // table.
                    public void selectionChanged(SelectionChangedEvent event) {

                        updateButtonsEnablement();
                    }
                });

        rightViewer
                .addSelectionChangedListener(new ISelectionChangedListener() {

                    public void selectionChanged(SelectionChangedEvent event) {

                        updateButtonsEnablement();
                    }
                });

        // Each button only delegates to its move method, which updates both tables and the button
        // states itself.
        leftButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                moveLeft();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }

        });

        rightButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                moveRight();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        leftAllButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                moveLeftAll();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        rightAllButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                moveRightAll();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // Double-clicking a row moves it like the single arrows: a left row goes right, a right
        // row goes left.
        leftViewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {

                moveLeft();
            }
        });

        rightViewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {

                moveRight();
            }
        });
    }

    /**
     * Move selected users from left to right table
     */
    private void moveLeft() {

        // Nothing happens without a structured, non-empty selection; otherwise each selected
        // Member is added and the tables are rebuilt, so the moved rows disappear from the left.
        if ((!leftViewer.getSelection().isEmpty())
                && (leftViewer.getSelection() instanceof IStructuredSelection)) {

            Object[] obj = ((IStructuredSelection) leftViewer.getSelection())
                    .toArray();

            for (int i = 0; i < obj.length; i++) {

                if ((obj[i] instanceof Member)) {

                    // Keyed by account id, so adding an id that is already selected just
                    // overwrites the entry; left rows come from membersMap, so the key stays
                    // within it.
                    selectedMembers.put(((Member) obj[i]).getAccountId(), obj[i]);
                }
            }

            updateTables();
            updateButtonsEnablement();
        }
    }

    /**
     * Move selected members from right to left table
     */
    private void moveRight() {

        // Rows are removed from selectedMembers, and the rebuilt left input shows them again,
        // since their ids are still in membersMap.
        if ((!rightViewer.getSelection().isEmpty())
                && (rightViewer.getSelection() instanceof IStructuredSelection)) {

            Object[] obj = ((IStructuredSelection) rightViewer.getSelection())
                    .toArray();

            for (int i = 0; i < obj.length; i++) {

                if ((obj[i] instanceof Member)
                        && selectedMembers.containsKey(((Member) obj[i])
                        		.getAccountId())) {

                    selectedMembers.remove(((Member) obj[i]).getAccountId());
                }
            }

            updateTables();
            updateButtonsEnablement();
        }
    }

    /**
     * Move all members from left to right table
     */
    private void moveLeftAll() {

        // Only members not already selected are added, so an existing entry keeps its object, such
        // as a Member passed into the constructor.
        if (membersMap.size() > 0) {

            Object[] obj = membersMap.values().toArray();

            for (int i = 0; i < obj.length; i++) {

                if ((obj[i] instanceof Member)
                        && !selectedMembers.containsKey(((Member) obj[i])
                        		.getAccountId())) {

                    selectedMembers.put(((Member) obj[i]).getAccountId(), obj[i]);
                }
            }

            updateTables();
            updateButtonsEnablement();
        }
    }

    /**
     * Move all selected members from right to left's table
     */
    private void moveRightAll() {

        // Removal loops over a toArray snapshot, not the live values view, so removing entries
        // during the loop does not disturb the iteration; at the end selectedMembers is empty.
        if (selectedMembers.size() > 0) {

            Object[] obj = selectedMembers.values().toArray();

            for (int i = 0; i < obj.length; i++) {

                if ((obj[i] instanceof Member)
                        && selectedMembers.containsKey(((Member) obj[i])
                        		.getAccountId())) {

                    selectedMembers.remove(((Member) obj[i]).getAccountId());
                }
            }

            updateTables();
            updateButtonsEnablement();
        }
    }

    /**
     * Load all members from the dynamic space users
     */
    private void loadMembersMap() {

        // Starts from an empty map, so the result reflects only this query and the current
        // presence state.
        membersMap.clear();

        // Fetches all User objects of the space through its connection with null query arguments;
        // each one is then checked with the presence service.
        Iterator iterator = dynamicSpaceAdapter.getConnection()
                .getIteratorByOql(User.class, null, null);

        while (iterator.hasNext()) {

            User user = (User) iterator.next();

            String accountId = user.getAccountId();

            AccountStatus account = PresenceService.getInstance().getAccountStatus(
                    accountId);

            // skip offline accounts and the local user
            if (account.getStatus() != AccountStatus.STATUS_OFFLINE
                    && !dynamicSpaceAdapter.getConnection().getUser()
                            .getAccountId().equals(accountId)) {

                // The Member is tied to this space's id and gets the presence fields, which the
                // label provider's status image relies on.
                Member member = new Member(dynamicSpaceAdapter
                        .getDynamicSpace().getId(), user);

                member.setAccountStatus(account.getStatus());
                member.setPeerId(account.getPeerId());
                member.setDomains(account.getDomains());
                member.setStatusMessage(account.getStatusMessage());

                // Keyed by account id, so a second User with the same account id replaces the
                // first.
                membersMap.put(accountId, member);
            }
        }
    }

    /**
     * Update the tables based on the movement of the buttons
     */
    private void updateTables() {

        // A fresh map each time holds membersMap minus the selected ids: with members a, b, c and
        // b selected, the left table gets a and c and the right gets b.
        Map map = new HashMap();

        Object[] obj = membersMap.values().toArray();

        for (int i = 0; i < obj.length; i++) {

            if ((obj[i] instanceof Member)
                    && !selectedMembers.containsKey(((Member) obj[i])
                    		.getAccountId())) {

                map.put(((Member) obj[i]).getAccountId(), obj[i]);
            }
        }

        // setInput calls the provider's inputChanged and refreshes, so the new map becomes that
        // table's rows.
        leftViewer.setInput(map);
        // The right viewer gets the selectedMembers map itself, so its provider holds the live map
        // that the move methods edit before the next setInput.
        rightViewer.setInput(selectedMembers);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#getInitialSize
     */
    protected Point getInitialSize() {
        return INITIAL_SIZE;
    }

    /**
     * @return Array of {@link Member} selected in the dialog
     */
    public Member[] getSelectedMembers() {

        // The array is sized to the map, and its order follows HashMap iteration, not the sorted
        // table order.
        Member[] members = new Member[selectedMembers.size()];

        System.arraycopy(selectedMembers.values().toArray(), 0, members, 0,
                selectedMembers.size());

        return members;
    }

    /**
     * <p>
     * Provides the content and labels for both tables.
     * </p>
     */
    private class UsersContentProvider extends LabelProvider implements
            IStructuredContentProvider, ITableLabelProvider {

        /**
         * Empty until the viewer first calls inputChanged.
         */
        Map elements = new HashMap();

        /**
         * Return the user map objects containing the displayed members
         */
        public Object[] getElements(Object inputElement) {

            return elements.values().toArray();
        }

        /**
         * Handles the changes in the viewers
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            // Any input that is not a Map, including null, resets the rows to an empty map.
            if (newInput instanceof Map) {
                elements = (Map) newInput;
            } else {
                elements = new HashMap();
            }
        }

        /**
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage
         */
        public Image getColumnImage(Object element, int columnIndex) {

            // Only column 0 has an image: the icon of the member's status.
            if (columnIndex != 0) {
                return null;
            }

            return ((Member) element).getStatus().getImage();
        }

        /**
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText
         */
        public String getColumnText(Object element, int columnIndex) {

            Member member = (Member) element;

            String text = "";

            // Name column: the first name, then a space and the last name when either is
            // non-blank; if the result is blank, the full name. For example Ana and Souza give Ana
            // Souza, blank and Souza give " Souza", and two blanks fall back to the full name.
            if (columnIndex == 1) {

                String nameS = "";

                if (member.getFirstName() != null
                        && member.getFirstName().trim().length() > 0) {
                    nameS = member.getFirstName();
                }

                if (member.getLastName() != null
                        && member.getLastName().trim().length() > 0) {
                    nameS = nameS + " " + member.getLastName();
                }

                // Any other column index gets an empty string.
                if (nameS.trim().length() == 0) {
                    nameS = member.getFullName();
                }

                text = nameS;
            } else if (columnIndex == 2) {
                text = member.getToolTip();
            }

            return text;
        }
    };
}
