/*
 * Wizard page where the user builds the list of folders for a new workspace; the folders appear as
 * children of a root item labelled with the workspace name. A map from tree items to names is the
 * page's model: adding, inline renaming and removing items keep it in step, and getFolderNames
 * exposes its values to the wizard. One shared folder-name validator is refilled with the current
 * names before each check. It serves both the text field used to add folders and inline renames
 * started by default selection on a tree item. createControl must run before setVisible or
 * dispose, because both use the widgets and images it creates.
 */
package com.belmemex.workplace.init;

import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.FolderNameValidator;
import com.belmemex.workplace.ui.FolderNameValidatorFactory;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.RenameInlineAction;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;
import com.belmemex.workplace.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

@SuppressWarnings("unchecked")
public class AddFoldersWizardPage extends WizardPage {

    /**
     * Page name passed to WizardPage, taken from the class's canonical name.
     */
    private static String ID = AddFoldersWizardPage.class.getCanonicalName();

    /**
     * Width passed to TextUtils.compact when the tip text is laid out.
     */
    private static final int PAGE_WIDTH = 650;

    private NewWorkspaceWizard wizard;

    /**
     * Page model: each folder tree item mapped to its folder name. The root item is never added,
     * so the workspace name is not counted among the folders.
     */
    private Map<TreeItem, String> folderNames;

    private Button addButton;
    private Button delButton;
    private Tree foldersTree;
    private RenameInlineAction renameInlineAction ;
    /**
     * Shared by the add field and inline rename; its folder set and current name are overwritten
     * before each use.
     */
    private FolderNameValidator<String> validator;

    private TreeItem rootItem;
    private Image rootImage;

    private Image folderImage;

    private Text folderName;

    private Label tipLabel;

    private Composite area;

    private Image pageImage;

    private String pageTitle;

    private String pageDescr;

    public AddFoldersWizardPage(NewWorkspaceWizard wizard) {
        // The title passed here is replaced by the later setTitle call with the title read from
        // the properties.
        super(ID, WorkplacePlugin.getResourceString("NewDyanmicSpaceWizard.pageTitle"), null);
        // Properties must be read before the title, image descriptor and description below use
        // them.
        readInitProperties();

        setTitle(pageTitle);
        setDescription(NewWorkspaceWizardPropertiesHelper.getProperty("description", "AddFolder"));

        this.wizard = wizard;
        folderNames = new HashMap<TreeItem, String>();

        // The page image is drawn over the standard title banner image; without a configured image
        // the page sets no image descriptor.
        if (pageImage != null) {
            Image imagePrototype = JFaceResources.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER);
            setImageDescriptor(new OverlayImageDescriptor(imagePrototype, pageImage));
        }

        // The description set last takes effect; it comes from the same property read in
        // readInitProperties.
        setDescription(pageDescr);
    }

    private void readInitProperties() {
        pageTitle = NewWorkspaceWizardPropertiesHelper.getProperty("pageTitle", "AddFolder");
        pageImage = ImageFactory.getImage(NewWorkspaceWizardPropertiesHelper.getProperty("image", "AddFolder"));
        pageDescr = NewWorkspaceWizardPropertiesHelper.getProperty("description", "AddFolder");
    }



    @Override
    public void createControl(Composite parent) {
        // The images must exist before the tree items that use them are created below.
        init();
        area = new Composite(parent, SWT.NONE);
        // Four equal-width columns: labels take the first column, and the tree and the text field
        // span the other three.
        GridLayout sub1Layout = new GridLayout(4, true);
        sub1Layout.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
        sub1Layout.horizontalSpacing = 10;
        sub1Layout.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT.getValue();
        area.setLayout(sub1Layout);

        Label folderNameLabel = new Label(area, SWT.NONE);
        GridData l2D = new GridData(SWT.FILL);
        l2D.horizontalAlignment = SWT.LEFT;
        l2D.verticalAlignment = SWT.TOP;
        folderNameLabel.setLayoutData(l2D);

        folderNameLabel.setText(NewWorkspaceWizardPropertiesHelper.getProperty("folderLabel", "AddFolder"));

        foldersTree = new Tree(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData treeD = new GridData(GridData.FILL_HORIZONTAL);
        treeD.horizontalSpan = 3;
        treeD.heightHint = 150;
        foldersTree.setLayoutData(treeD);
        validator = FolderNameValidatorFactory.create(null);
        renameInlineAction = new RenameInlineAction(foldersTree, validator);
        foldersTree.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                TreeItem item = (TreeItem) e.item;
                // The root item stands for the workspace itself and cannot be renamed.
                if (item != rootItem) {
                    // Entries equal to the item's current name are left out, so keeping the name
                    // unchanged is not reported as a duplicate.
                    Collection<String> names = getFolderNames(true, item);
                    validator.setFolders(names);
                    validator.setFolder(item.getText());
                    renameInlineAction.setSeletectedItem(item);
                    renameInlineAction.run();
                }
            }

        });
        // Inline rename reports either the renamed item or a validation message
        foldersTree.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event event) {
                // A TreeItem in the event data means the rename was accepted, and the map takes
                // the item's new text. A String is a validation message and is shown as an error;
                // any other data clears the message.
                if (event.data instanceof TreeItem) {
                    TreeItem treeItem = (TreeItem) event.data;
                    folderNames.put(treeItem, treeItem.getText());
                    return;
                }
                if (event.data instanceof String) {
                    String message = (String) event.data;
                    showError(true, message);
                } else {
                    showError(false, null);
                }
            }
        });
        // Leaving or entering the tree clears any leftover rename error.
        foldersTree.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event event) {
                showError(false, null);
            }
        });
        foldersTree.addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event event) {
                showError(false, null);
            }
        });

        // The initial tree is the root plus one default subfolder. The subfolder is registered in
        // the map, so it is validated against and returned like any added folder.
        rootItem = new TreeItem(foldersTree, SWT.NONE);
        rootItem.setText(NewWorkspaceWizardPropertiesHelper.getProperty("rootFolder", "AddFolder"));
        rootItem.setImage(rootImage);
        TreeItem  subFolder = new TreeItem(rootItem, SWT.NONE);
        subFolder.setText(NewWorkspaceWizardPropertiesHelper.getProperty("newFolder", "AddFolder"));
        subFolder.setImage(folderImage);
        folderNames.put(subFolder, NewWorkspaceWizardPropertiesHelper.getProperty("newFolder", "AddFolder"));
        rootItem.setExpanded(true);
        Label folderMenuLabel = new Label(area, SWT.NONE);
        GridData l4D = new GridData(SWT.FILL);
        l4D.horizontalAlignment = SWT.LEFT;
        folderMenuLabel.setLayoutData(l4D);
        folderMenuLabel.setText(NewWorkspaceWizardPropertiesHelper.getProperty("newFolderName", "AddFolder"));

        folderName = new Text(area, SWT.BORDER);
        GridData l5D = new GridData(GridData.FILL_HORIZONTAL);
        l5D.horizontalSpan = 3;
        folderName.setLayoutData(l5D);
        // Folder names typed here are capped at 255 characters.
        folderName.setTextLimit(255);
        folderName.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // While the user types, validate(false) only clears the message, so errors appear
                // only when Add is pressed. Making Add the default button lets Enter add the
                // folder.
                validate(false);
                getShell().setDefaultButton(addButton);
            }

        });

        Label labelI = new Label(area, SWT.NONE);
        GridData labelIdata = new GridData(SWT.FILL);
        labelI.setLayoutData(labelIdata);

        addButton = createPushButton(area, NewWorkspaceWizardPropertiesHelper.getProperty("addButton", "AddFolder"));
        GridData b1 = new GridData(SWT.FILL);
        b1.horizontalAlignment = GridData.END;
        b1.widthHint = 100;
        addButton.setLayoutData(b1);
        addButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Validation runs on the trimmed text, which is also the name stored and shown.
                validate(true);
                // validate(true) has already displayed any error, and validateName is run again to
                // decide whether to add. For example, typing '  Docs ' adds an item 'Docs' and
                // clears the field; a second 'Docs' is then checked against map values that
                // already contain it.
                if (validateName() == null) {
                   String fold = folderName.getText().trim();
                    TreeItem childItem = new TreeItem(rootItem, SWT.NONE);
                    childItem.setText(fold);
                    childItem.setImage(folderImage);
                    folderNames.put(childItem, fold);
                    folderName.setText("");
                }

                folderName.setFocus();
                rootItem.setExpanded(true);
            }

        });

        delButton = createPushButton(area, NewWorkspaceWizardPropertiesHelper.getProperty("removeButton", "AddFolder"));
        GridData b2 = new GridData(SWT.FILL);
        b2.horizontalAlignment = GridData.END;
        b2.widthHint = 100;
        delButton.setLayoutData(b2);
        delButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selected items with no parent item are the root; they are skipped, so only
                // folders are removed, each from both the map and the tree.
                TreeItem[] items = foldersTree.getSelection();
                if (items.length > 0) {
                    for (int i = 0; i < items.length; ++i) {
                        if (items[i].getParentItem() != null) {
                            folderNames.remove(items[i]);
                            items[i].dispose();
                        }
                    }
                }
                folderName.setFocus();
            }

        });

        Label labelT = new Label(area, SWT.NONE);
        labelT.setLayoutData(new GridData(SWT.FILL));
        tipLabel = new Label(area, SWT.SHADOW_IN);
        GridData l9D = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_END);
        l9D.horizontalSpan = 4;
        l9D.verticalIndent = 20;
        tipLabel.setLayoutData(l9D);
        String tip = NewWorkspaceWizardPropertiesHelper.getProperty("tip", "AddFolder");
        // The tip is compacted to fit within the page width.
        tipLabel.setText(TextUtils.compact(tip, PAGE_WIDTH));
        // Registers the composite with the wizard as this page's control.
        setControl(area);
    }

    private Button createPushButton(Composite parent, String key) {
        Button button = new Button(parent, SWT.PUSH);
        // Applies the dialog's standard button layout data; callers then replace it with their own
        // GridData.
        setButtonLayoutData(button);
        button.setText(key);
        return button;
    }

    @Override
    public void dispose() {
        // The images created in init belong to this page and are disposed here together with the
        // widgets, before the superclass cleanup.
        addButton.dispose();
        delButton.dispose();
        rootItem.dispose();
        foldersTree.dispose();
        folderName.dispose();
        rootImage.dispose();
        folderImage.dispose();
        area.dispose();
        super.dispose();
    }

    private void init() {
        // Both images are built from fresh image data with a null device, so this page owns them.
        // The two lookups differ only in the section, rootFolder versus subFolder.
        ImageDescriptor id = ImageFactory.getImageDescriptor(NewWorkspaceWizardPropertiesHelper.getProperty("image", "rootFolder"));
        ImageData imageData = id.getImageData();
        rootImage = new Image(null, imageData);

        id = ImageFactory.getImageDescriptor(NewWorkspaceWizardPropertiesHelper.getProperty("image", "subFolder"));
        imageData = id.getImageData();
        folderImage = new Image(null, imageData);
    }

    private void validate(boolean isComplete) {
        String message = null;
        // validate name
        if (message == null) {
            message = validateName();
        }
        // isComplete decides whether the message is shown as an error or the message area is
        // simply cleared.
        showError(isComplete, message);
    }

    private void showError(boolean isComplete, String message) {
        // An error is set again only when it differs from the current message, and clearing first
        // replaces any earlier message. A null message with isComplete true sets a null error,
        // which clears the message area.
        if (isComplete) {
            String currentMsg = getMessage();
            if (currentMsg == null || (currentMsg != null && !currentMsg.equals(message))) {
                setMessage(null);
                setMessage(message, IMessageProvider.ERROR);
            }
        } else {
            // Clears the message and refreshes the container's title area.
            setMessage(null);
            getContainer().updateTitleBar();
        }
    }

    private String validateName() {
        // Each check loads the validator with the trimmed text and all current folder names before
        // calling isValid. The add handler treats a null result as an acceptable name.
        validator.setFolder(folderName.getText().trim());
        validator.setFolders(folderNames.values());
        return validator.isValid(folderName.getText().trim());
    }

    private Collection<String> getFolderNames(boolean excludeItem, TreeItem currItem) {
        Collection<String> valuesNames = folderNames.values();
        String selfName = folderNames.get(currItem);
        Collection<String> names = new ArrayList<String>();
        for(String folderName : valuesNames){
            // selfName is looked up in the map, so currItem must be a mapped item when excludeItem
            // is true.
            if(excludeItem && selfName.equals(folderName)){
                continue;
            }
            names.add(folderName);
        }
        return names;
    }

    /**
     * Returns the map's live values view, so it reflects later edits made on the page.
     */
    public Collection<String> getFolderNames() {
        return folderNames.values();
    }

    @Override
    public void setVisible(boolean visible) {
        // Each time the page is shown or hidden, the root is relabelled with the name the wizard
        // currently holds, so a name changed elsewhere in the wizard is picked up.
        String dsName = wizard.getDSName();
        rootItem.setText(dsName);
        super.setVisible(visible);
        if(visible){
           // Focus moves to the name field so a folder name can be typed straight away.
           folderName.setFocus();
        }
    }

}
