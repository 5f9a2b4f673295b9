/*
 * Provides the members-view toolbar action that opens an invite dialog for a dynamic space, or
 * warns when the user may not invite there. isEnabled or setDynamicSpaceAdapter supplies the
 * adapter that run later reads from the shared field. isEnabled also picks that adapter from the
 * active perspective and updates the button state. openInviteDialog assembles the dialog from
 * three tab builders (search, contact list and web mail invitation), wraps them in tab-folder
 * decorators and opens it modally.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.core.util.ClassProperties;
import com.belmemex.database.Personal;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.contacts.AbstractInviteTabBuilder;
import com.belmemex.workplace.ui.contacts.AddContactTabFolderDecorator;
import com.belmemex.workplace.ui.contacts.CUDSearchTabBuilder;
import com.belmemex.workplace.ui.contacts.ContactListDynamicSpaceMemberFilter;
import com.belmemex.workplace.ui.contacts.ContactListTabBuilder;
import com.belmemex.workplace.ui.contacts.CudSearchDynamicSpaceMemberFilter;
import com.belmemex.workplace.ui.contacts.CustomInviteContactDialog;
import com.belmemex.workplace.ui.contacts.DefaultMessageTemplateProvider;
import com.belmemex.workplace.ui.contacts.DefaultTabFolderDecorator;
import com.belmemex.workplace.ui.contacts.DefaultTemplateAreaBuilder;
import com.belmemex.workplace.ui.contacts.WebMailTabBuilder;
import com.belmemex.workplace.ui.contacts.WorkspaceMailInviteAction;
import com.belmemex.workplace.ui.members.InviteAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SearchAction extends Action {

    private IDynamicSpaceAdapter dynamicSpaceAdapter;

    /**
     * Text, tooltip and icon come from the plugin's resource strings and image registry; the id is
     * whatever the caller passes.
     */
    public SearchAction(String id) {
        super();
        setId(id);
        setText(WorkplacePlugin.getResourceString("MembersView.SearchAction.text"));
        setToolTipText(WorkplacePlugin.getResourceString("MembersView.SearchAction.tooltip"));
        setImageDescriptor(WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("user_add_16.png"));
    }

    /**
     * Calls invite dialog for current space.
     */
    public void run() {
        // Reads the shared field once so the permission check and the dialog use the same adapter.
        // With no adapter, the action does nothing.
        IDynamicSpaceAdapter adapter = dynamicSpaceAdapter;
        if (adapter != null) {
            // Inviting needs the "InviteUser" permission on "DynamicSpace" from the adapter's
            // connection; without it, a warning naming the space is shown instead.
            if (adapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "InviteUser")) {
                openInviteDialog(adapter);
            } else {
                String format = WorkplacePlugin.getResourceString("SearchAction.message.unavailable");
                // The space name is the first argument to the message pattern.
                String msg = MessageFormat.format(format, adapter.getName());
                String title = WorkplacePlugin.getResourceString("SearchAction.message.title");
                MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, msg);
            }
        }
    }

    /**
     * The decorator and builder lists are raw, hence the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    private void openInviteDialog(IDynamicSpaceAdapter adapter) {
        String dialogTitle = WorkplacePlugin.getResourceString("SearchUsersDialog.title");
        String title = WorkplacePlugin.getResourceString("SearchUsersDialog.searchData.title");
        String message = WorkplacePlugin.getResourceString("SearchUsersDialog.searchData.message");

        // The banner icon path is the "dialogicon" property looked up for SearchUsersDialog. The
        // JFace title banner image is passed to getBannerImage as well.
        ClassProperties props = ClassProperties.getClassProperties(SearchUsersDialog.class, "search", true);
        String iconPath = props.getProperty("dialogicon");
        Image titleImage = ImageFactory.getBannerImage(iconPath,
                JFaceResources.getImage("dialog_title_banner_image"));

        // The dialog is parented to the active workbench window's shell.
        Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        CustomInviteContactDialog invDialog = new CustomInviteContactDialog(parentShell, dialogTitle, message, title,
                titleImage);

        List folderDecorators = new ArrayList();
        List tabBuilders = new ArrayList();
        IBundlePropertiesGetter propertiesGetter = new DefaultBundlePropertiesGetter(
                "com.belmemex.workplace.ui.contacts.AddContactAction");


        // build belmemex tab
        String tabName = propertiesGetter.getBundleProperty("dialog.addContact.tab.cud.label");
        // Each tab's filter is built from the adapter's dynamic space.
        ViewerFilter[] filters = new ViewerFilter[]{new CudSearchDynamicSpaceMemberFilter(adapter.getDynamicSpace())};
        // Invites from the search tab go through an InviteAction bound to this adapter and dialog.
        // It uses the same invite label as the outer folder decorator.
        CUDSearchTabBuilder tabBuilder = new CUDSearchTabBuilder(tabName, null,
                invDialog, filters, new InviteAction(null, adapter,
                WorkplacePlugin.getResourceString("SearchUsersDialog.invite.label"),
                invDialog, true));


        // build list tab
        ViewerFilter[] cListFilters = new ViewerFilter[]{new ContactListDynamicSpaceMemberFilter(
                adapter.getDynamicSpace())};
        ContactListTabBuilder cListTabBuilder = new ContactListTabBuilder(propertiesGetter
                .getBundleProperty("dialog.addContact.tab.contactList.label"), null, invDialog, cListFilters,
                adapter);

        // build template tab
        tabName = propertiesGetter.getBundleProperty("dialog.addContact.tab.webMail.label");
        DefaultMessageTemplateProvider templateProvider = new DefaultMessageTemplateProvider(
                "workspace.template.root");
        // The template replacements are, in this order, the signed-in account's full name and the
        // space name.
        String user_name = Personal.getAccount().getFullName();
        String space_name = adapter.getName();
        String[] template_replacement = new String[]{user_name, space_name};
        templateProvider.setReplacement(template_replacement);
        DefaultTemplateAreaBuilder templateAreaBuilder = new DefaultTemplateAreaBuilder(templateProvider, 0);

        AbstractInviteTabBuilder tabBuilder1 = new WebMailTabBuilder(tabName,
                null, invDialog, null,
                templateAreaBuilder,
                new WorkspaceMailInviteAction(adapter));

        // The web mail tab is built without the import area.
        tabBuilder1.setImportAreaRequired(false);

        // Tabs reach the folder decorator in this order: search, contact list, web mail.
        tabBuilders.add(tabBuilder);
        tabBuilders.add(cListTabBuilder);
        tabBuilders.add(tabBuilder1);
        DefaultTabFolderDecorator folderDecorator = new DefaultTabFolderDecorator(tabBuilders);


        // The default decorator is wrapped, not replaced; the dialog receives only this outer
        // decorator.
        AddContactTabFolderDecorator folderDecoratorAddContact = new AddContactTabFolderDecorator(folderDecorator,
                WorkplacePlugin.getResourceString("SearchUsersDialog.invite.label"));
        folderDecorators.add(folderDecoratorAddContact);

        invDialog.setDecorators(folderDecorators);
        // With blocking on, open() returns only after the dialog closes.
        invDialog.setBlockOnOpen(true);
        // call the dialog
        invDialog.open();
    }


    public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
        return dynamicSpaceAdapter;
    }

    public void setDynamicSpaceAdapter(IDynamicSpaceAdapter dynamicSpaceAdapter) {
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }

    public boolean isEnabled() {
        /* in case no spaces and members view is empty, the default space may be null.
        therefore, using perspective ID */
        boolean enabled = ToolBarActionSet.canActivate(WorkplacePerspectiveFactory.ID) |
                ToolBarActionSet.canActivate("com.belmemex.workplace.ui.MySpacesPerspectiveFactory");
        try {
            // Starts empty, so when no window, page or perspective is active the id matches
            // neither branch below.
            String perspectiveId = "";
            try {
                // A null anywhere in this chain throws NullPointerException, which is caught just
                // below.
                perspectiveId = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage().getPerspective().getId();
            } catch (NullPointerException e) {
                // do nothing
            }

            // The workplace perspective takes the current space adapter and My Spaces takes the
            // selected space. Under any other perspective the stored adapter keeps its old value
            // and can still enable the button.
            if (perspectiveId.equals(WorkplacePerspectiveFactory.ID)) {
                dynamicSpaceAdapter = ToolBarActionSet.getCurrentDSAdapter();
            } else if (perspectiveId.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
                dynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
            }
            if (dynamicSpaceAdapter != null) {
                enabled = true;
            }
        } catch (Exception e) {
        }
        // Updates the Action's own enabled state so the toolbar button follows the result, besides
        // returning it.
        setEnabled(enabled);//toolbar button
        return enabled;
    }
}
