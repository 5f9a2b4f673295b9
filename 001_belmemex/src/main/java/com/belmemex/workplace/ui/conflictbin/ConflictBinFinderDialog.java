/*
 * Dialog that moves an object out of a conflict bin into a folder the user picks, under a name the
 * user may edit. The constructor loads the title texts. JFace then calls createDialogArea, which
 * builds the name field, the folder path, the up and new-folder buttons and a table fed by a
 * FinderContentProvider. After that it calls createButtonsForButtonBar, which adds Save and Cancel
 * and attaches the listeners. The content provider holds the current folder and the folders
 * created here; double-click, Up, Save, Cancel and close all work through it. On Save, restore()
 * renames the object, copies it into the current folder, stores the copy and deletes the original.
 */
package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.ui.ImageFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for the restore functionality for objects in the conflict bin.
 * 
 */
public class ConflictBinFinderDialog extends TitleAreaDialog {
    // the log
    private static final Log log = LogService.getLog(ConflictBinFinderDialog.class);
    
    private static final int BUTTON_SIZE = SystemHelper.isMac() ? 50 : 28;
    // the title image
    private ImageDescriptor titleImage;
    /**
     * Title and message are loaded in initResources from the constructor, so they are set before
     * createDialogArea reads them.
     */
    private String title;
    private String message;
    
    private Composite composite;
    private Label emptyLabel;
    private Label saveAsLabel;
    private Text saveAsText;
    private Button addFolderButton;
    private Button upButton;
    
    /** <code>Button</code>: cancel button */
    private Button cancelButton;
    
    /** <code>Button</code>: save button */
    private Button saveButton;

    private Composite buttonBar;

    private TableViewer locationViewer;
    private Text saveInText;
    private Label saveInLabel;
    /**
     * The object being restored; restore() renames it, clears its conflict ids, copies it and then
     * deletes it.
     */
    private BObject bobject;
    /**
     * Shared by the table and every listener: it supplies rows and labels, tracks the current
     * folder and keeps the list of folders added through the new-folder button.
     */
    private FinderContentProvider content;

    /**
     * Constructs a new <code>ConflictBinFinderDialog</code>.
     * 
     * @param parentShell <code>Shell</code>: the parent shell
     * @param bobject <code>BObject</code>: the object to restore
     */
    public ConflictBinFinderDialog(final Shell parentShell, BObject bobject) {
        super(parentShell);
        
        // Runs in the constructor so that titleImage is non-null by the time createDialogArea
        // builds the banner from it.
        this.initResources();
        this.bobject = bobject;
    }
    
    // inherit doc
    @Override
    protected Point
    getInitialSize() {
        // The width is fixed at 500 pixels, while the height stays what the superclass computes
        // from the content.
        return new Point(500, super.getInitialSize().y);
    }
    
    // inherit doc
    @Override
    protected Control 
    createDialogArea(
            final Composite parent) {
        
        final Image titleForegroundImg = JFaceResources.getImage(DLG_IMG_TITLE_BANNER);
        // Draws the conflict bin image over the standard banner; this needs titleImage from
        // initResources.
        setTitleImage(new OverlayImageDescriptor(titleForegroundImg, this.titleImage.createImage()).createImage());
        setTitle(this.title);
        setMessage(this.message);
        getShell().setText(Messages.getString("ConflictBinFinderDialog.shell.title")); //$NON-NLS-1$
        
        this.composite = new Composite(parent, SWT.NONE);
        
        FormLayout layout = new FormLayout();
        layout.marginHeight = 30;
        layout.marginWidth = 30;
        layout.spacing = 15;
        composite.setLayout(layout);
        
        saveAsLabel = new Label(composite, SWT.NONE);
        FormData data = new FormData();
        // The same 56-pixel width is given to saveInLabel, so both text fields start at the same x
        // position.
        data.width = 56;
        data.left = new FormAttachment(0, 0);
        // Anchored to the bottom edge, so the name row sits under the table, which is attached to
        // saveAsText.
        data.bottom = new FormAttachment(100, 0);
        saveAsLabel.setLayoutData(data);
        saveAsLabel.setText(Messages.getString("ConflictBinFinderDialog.label.saveAs")); //$NON-NLS-1$
        
        saveAsText = new Text(composite, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(saveAsLabel, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        saveAsText.setLayoutData(data);
        // Only Task objects get the part from the last "[" onward, if any, removed from the proposed
        // name.
        if (!bobject.getClassDescriptor().getName().equals("Task")) {                                                                                                                     //$NON-NLS-1$
            saveAsText.setText(bobject.toString());
        }
        else {
            // tasks may show a bracketed suffix in their string form; strip it
            String bobjectName = bobject.toString();
            // lastIndexOf returns -1 when there is no "[", and the name is then kept whole. For
            // example, "Plan [a] [b]" becomes "Plan [a] " with its trailing space kept.
            if (bobjectName.lastIndexOf("[") >= 0) {
                bobjectName = bobjectName.substring(0, bobjectName.lastIndexOf("["));
            }
            saveAsText.setText(bobjectName);
        }
        
        saveInLabel = new Label(composite, SWT.NONE);
        data = new FormData();
        data.width = 56;
        data.left = new FormAttachment(0, 0);
        data.top = new FormAttachment(0, 0);
        saveInLabel.setLayoutData(data);
        saveInLabel.setText(Messages.getString("ConflictBinFinderDialog.label.saveIn")); //$NON-NLS-1$
        
        // Read-only; its text changes only through updateSaveInText.
        saveInText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
        data = new FormData();
        data.width = 191;
        data.left = new FormAttachment(saveInLabel, 0);
        data.top = new FormAttachment(0, 0);
        saveInText.setLayoutData(data);
        
        upButton = new Button(composite, SWT.PUSH | SWT.CENTER);
        data = new FormData();
        data.left = new FormAttachment(saveInText, 0);
        data.top = new FormAttachment(0, 0);
        upButton.setLayoutData(data);
        upButton.setImage(ImageFactory.getImageDescriptor(
                Messages.getString("ConflictBinFinderDialog.button.up.image")).createImage()); //$NON-NLS-1$
        upButton.setToolTipText(Messages.getString("ConflictBinFinderDialog.button.up.tooltip")); //$NON-NLS-1$
        
        addFolderButton = new Button(composite, SWT.PUSH | SWT.CENTER);
        data = new FormData();
        data.left = new FormAttachment(upButton, 0);
        data.top = new FormAttachment(0, 0);
        addFolderButton.setLayoutData(data);
        addFolderButton.setImage(ImageFactory.getImageDescriptor(
                Messages.getString("ConflictBinFinderDialog.button.add.image")).createImage()); //$NON-NLS-1$
        addFolderButton.setToolTipText(Messages.getString("ConflictBinFinderDialog.button.add.tooltip")); //$NON-NLS-1$
        
        // createTable attaches the table to saveAsLabel, upButton and saveAsText, so it must run
        // after all three exist; the table then fills the space between the top row and the name
        // row.
        locationViewer = new TableViewer(createTable(composite));
        content = new FinderContentProvider();
        locationViewer.setContentProvider(content);
        locationViewer.setLabelProvider(content);
        // The object is the viewer input; the content provider works out from it which rows to
        // show.
        locationViewer.setInput(bobject);
        
        locationViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection selection = (IStructuredSelection) locationViewer.getSelection();

                // Only a folder row reacts. With several rows selected, only the first counts.
                if ((selection != null) && (selection.size() > 0) && (selection.getFirstElement() instanceof Folder)) {
                    Folder selectedFolder = (Folder) selection.getFirstElement();
                    content.setCurrentFolder(selectedFolder);
                    // Turns Save back on and clears the error message that restore() shows when no
                    // folder was chosen.
                    enableSave();
                    // Refreshes after the current folder changes, so the table lists the newly
                    // entered folder.
                    locationViewer.refresh();
                    updateSaveInText();
                }
            }
        });
        
        // Shows the provider's starting folder, or an empty text if it has none yet.
        updateSaveInText();
        saveAsText.setFocus();

        return parent;
    }
    
    private void initResources() {
        this.titleImage = ImageFactory.getImageDescriptor(
                Messages.getString("ConflictBinDialog.title.image")); //$NON-NLS-1$
        this.title = Messages.getString("ConflictBinFinderDialog.dialog.title"); //$NON-NLS-1$
        this.message = Messages.getString("ConflictBinFinderDialog.dialog.description"); //$NON-NLS-1$
    }
    
    // inherit doc
    @Override
    protected Control 
    createButtonBar(
            final Composite parent) {
        // Wraps the standard button bar in a two-column grid that fills the width;
        // super.createButtonBar builds its own composite inside this one and calls
        // createButtonsForButtonBar.
        Composite buttonBar = new Composite(parent, SWT.NONE);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        buttonBar.setLayout(layout);
        
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        buttonBar.setLayoutData(data);
        
        return super.createButtonBar(buttonBar);
    }
    
    // inherit doc
    @Override
    protected void 
    createButtonsForButtonBar(
            final Composite parent) {
        // create save and cancel buttons
        this.saveButton = createButton(parent, 1025,
                Messages.getString("ConflictBinFinderDialog.button.save.text"), false); //$NON-NLS-1$
        // Cancel uses CANCEL_ID, so Dialog.buttonPressed routes it to the overridden
        // cancelPressed. Save uses another id, which the default handler leaves alone, so its work
        // runs only through the listener added in initActions.
        this.cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
                Messages.getString("ConflictBinFinderDialog.button.cancel.text"), false); //$NON-NLS-1$
        
        // upButton and addFolderButton come from createDialogArea; JFace builds the dialog area
        // before the button bar, so both exist when the listeners are attached.
        initActions();
    }
    
    private Table createTable(Composite parent) {
        // MULTI allows several rows to be selected, but the double-click handler reads only the
        // first one.
        Table table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        
        FormData data = new FormData();
        data.height = 200;
        data.left = new FormAttachment(saveAsLabel, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(upButton, 0);
        data.bottom = new FormAttachment(saveAsText, 0);
        
        table.setLayoutData(data);
        table.setLinesVisible(false);
        table.setHeaderVisible(false);
        
        TableLayout layout = new TableLayout();
        // The weights split the width 3:45, so the first column gets 3/48 of it and the second the
        // rest.
        layout.addColumnData(new ColumnWeightData(3));
        layout.addColumnData(new ColumnWeightData(45));
        table.setLayout(layout);
        
        // Both columns are inserted at index 0 and carry no header text, since headers are hidden.
        new TableColumn(table, SWT.NONE, 0);
        new TableColumn(table, SWT.NONE, 0);
        
        return table;
    }
    
    private void refreshViewer() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        Display display = workbench.getDisplay();
        // Posts the refresh to the UI thread's queue, so the method may be called from any thread;
        // any exception from the refresh is dropped.
        display.asyncExec(new Runnable() {
            public void run() {
                try {
                    locationViewer.refresh();
                }
                catch (Exception e) {
                    // nothing
                }
            }
        });
    }
    
    // attach the actions
    private void initActions() {
        this.upButton.addSelectionListener(new SelectionAdapter() {

            // inherit doc
            @Override
            public void 
            widgetSelected(
                    final SelectionEvent event) {
                Folder selectedFolder = content.getCurrentFolder();
                // With no current folder, Up does nothing.
                if (selectedFolder != null) {
                    // Moves to the parent folder. Unlike a double-click, it does not re-enable
                    // Save.
                    content.setCurrentFolder(selectedFolder.getParent());
                    updateSaveInText();
                    locationViewer.refresh();
                }
            }
        });
        
        this.addFolderButton.addSelectionListener(new SelectionAdapter() {

            // inherit doc
            @Override
            public void 
            widgetSelected(
                    final SelectionEvent event) {
                // The content provider tracks folders created here. Cancel, Escape and window
                // close delete them, and restore() stores them.
                content.addNewFolder();
                // Refreshes so that the folder the provider just created appears in the table.
                locationViewer.refresh();
            }
        });

        this.saveButton.addSelectionListener(new SelectionAdapter() {

            // inherit doc
            @Override
            public void 
            widgetSelected(
                    final SelectionEvent event) {
                restore();
            }
            
        });
    }

    private void updateSaveInText() {
        // A null current folder is shown as an empty path; restore() treats the same state as "no
        // target".
        if (content.getCurrentFolder() == null) {
            saveInText.setText(""); //$NON-NLS-1$
        }
        else {
            saveInText.setText(content.getCurrentFolder().getName());
        }
    }
    
    /**
     * Overridden to enhance cancel handling
     */
    @Override
    protected void
    cancelPressed() {
        // Deletes the folders created in this dialog before super closes it with the cancel return
        // code.
        content.deleteNewFolders();
        super.cancelPressed();
    }
    
    /**
     * Escape and the window close button end the dialog as Cancel does, so the new folders
     * are discarded there too
     */
    @Override
    protected void
    handleShellCloseEvent() {
        content.deleteNewFolders();
        super.handleShellCloseEvent();
    }
    
    // sets the name property that matches the object's class
    private void setBObjectName(String name) {
        // The class descriptor's name picks the property to set. Discussion, Note and the class
        // named by the message resource get "subject", and Document and Link get "name". Any other
        // class keeps its name unchanged. The names are compared exactly with equals.
        if (bobject.getClassDescriptor().getName().equals("Discussion"))
            bobject.setProperty("subject", name); //$NON-NLS-1$
        else if (bobject.getClassDescriptor().getName().equals("Document")) //$NON-NLS-1$
            bobject.setProperty("name", name); //$NON-NLS-1$
        else if (bobject.getClassDescriptor().getName().equals(Messages.getString("ConflictBinFinderDialog.6"))) //$NON-NLS-1$
            bobject.setProperty("subject", name); //$NON-NLS-1$
        else if (bobject.getClassDescriptor().getName().equals("Note")) //$NON-NLS-1$
            bobject.setProperty("subject", name); //$NON-NLS-1$
        else if (bobject.getClassDescriptor().getName().equals("Link")) //$NON-NLS-1$
            bobject.setProperty("name", name); //$NON-NLS-1$
    }
    
    private void restore() {
        log.debug(bobject.toString() + ":restore - 1 start");       //$NON-NLS-1$
        
        String name = saveAsText.getText();
        // An empty name shows a warning and returns; nothing is changed and the dialog stays open.
        // A name of only spaces passes this check.
        if (name == null || name.length() == 0) {
            MessageDialog.openWarning(getShell(), 
                    Messages.getString("ConflictBinFinderDialog.error.noname.title"), //$NON-NLS-1$
                    Messages.getString("ConflictBinFinderDialog.error.noname.message")); //$NON-NLS-1$
            return;
        }
        // The name is set on the original before copying, so the copy carries it.
        setBObjectName(name);
        log.debug(bobject.toString() + ":restore - 2 name set");       //$NON-NLS-1$
        
        // At this point user can be sure that the new folders will be restored.
        // So we inform content that it can store the new folders.
        content.storeNewFolders();

        Folder selectedFolder = content.getCurrentFolder();
        // Without a target folder, Save is disabled and an error is shown in the title area. The
        // name and the new folders have already been committed by then. Save stays off until a
        // double-click on a folder calls enableSave.
        if (selectedFolder == null) {
            this.saveButton.setEnabled(false);
            setMessage(Messages.getString("ConflictBinFinderDialog.select.folder"), IMessageProvider.ERROR); //$NON-NLS-1$
        }
        else {
            this.saveButton.setEnabled(true);
            
            ConflictBinManipulator manipulator = ConflictBinManipulator.getInstance();
            // Removed from the bin first, then the conflict ids are cleared, the copy is made,
            // filed and stored, and finally the original is deleted.
            manipulator.deleteFromConflictBin(bobject);

            // Cleared first, so the copy made from the object is stored without a conflict creator
            // id, and without the conflict object id that makes dump and synchronisation leave
            // conflict copies out.
            bobject.setConflictCreatorId(null);
            bobject.setConflictObjectId(null);
            // The bin's object was stored locally only, so the other members never had it: in the
            // same workspace as in another one it is copied through the destination connection
            // and goes out as a new object.
            BObject copyBObject = bobject.copy(selectedFolder.getConnection());
            // The copy is filed in the chosen folder before store(), so it is stored already
            // inside that folder.
            selectedFolder.addObject(copyBObject);
            copyBObject.store();
            log.debug(bobject.toString() + ":restore - 4.2 copied into the workspace"); //$NON-NLS-1$
            // The original is deleted through its own connection only after the copy is stored. If
            // store() throws, this delete and close() are skipped.
            bobject.getConnection().delete(bobject);
            // close() does not run cancelPressed or handleShellCloseEvent, so the folders stored
            // above are kept.
            close();
        }
    }
    
    private void enableSave() {
        this.saveButton.setEnabled(true);
        // Restores the description that createDialogArea showed at first, replacing the "select
        // folder" error.
        setMessage(Messages.getString("ConflictBinFinderDialog.dialog.description"), IMessageProvider.NONE); //$NON-NLS-1$
    }
}
