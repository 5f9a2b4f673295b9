/*
 * Supplies the workbench with a custom status line and with tab-folder presentations for view and
 * editor stacks. createStatusLineManager builds a WorkplaceStatusLineManager, and
 * createStatusLineControl casts the manager it is given back to that type to build its control, so
 * the two work as a pair. View stacks get a bordered tab folder whose system menu depends on which
 * parts the stack holds. Editor stacks get a menu of workspace actions that are pointed at the
 * toolbar's current adapter each time the menu is shown. Both presentations attach theme and
 * tab-style listeners that restyle the folder when preferences change.
 */
package com.belmemex.workplace;

import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.ui.MarkReadAction;
import com.belmemex.workplace.ui.MarkUnreadAction;
import com.belmemex.workplace.ui.OpenWorkspaceDialog;
import com.belmemex.workplace.ui.PropertiesDynamicSpaceAction;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.DeleteDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.DuplicateWorkspaceAction;
import com.belmemex.workplace.ui.actions.InviteUserAction;
import com.belmemex.workplace.ui.actions.LeaveDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.NewDynamicSpaceAction;
import com.belmemex.workplace.ui.actions.RenameDSAction;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.bar.WorkplaceStatusLineManager;
import com.belmemex.workplace.ui.members.MembersTabMenu;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.presentations.defaultpresentation.DefaultMultiTabListener;
import org.eclipse.ui.internal.presentations.defaultpresentation.DefaultSimpleTabListener;
import org.eclipse.ui.internal.presentations.defaultpresentation.DefaultTabFolder;
import org.eclipse.ui.internal.presentations.defaultpresentation.DefaultThemeListener;
import org.eclipse.ui.internal.presentations.util.ISystemMenu;
import org.eclipse.ui.internal.presentations.util.PresentablePartFolder;
import org.eclipse.ui.internal.presentations.util.TabbedStackPresentation;
import org.eclipse.ui.presentations.IPresentablePart;
import org.eclipse.ui.presentations.IStackPresentationSite;
import org.eclipse.ui.presentations.StackPresentation;
import org.eclipse.ui.presentations.WorkbenchPresentationFactory;

/**
 * Custom Eclipse WorkbenchPresentationFactory
 * 
 */
public class WorkplacePresentationFactory extends WorkbenchPresentationFactory
{

   /**
    * The "Members" tab.
    */
   private static final String MEMBERS_PARTNAME = "Members";

   /**
    * The cast assumes the manager came from createStatusLineManager below; any other
    * IStatusLineManager implementation throws ClassCastException here.
    */
   @Override
    public Control createStatusLineControl(IStatusLineManager statusLineManager, Composite parent) {
        WorkplaceStatusLineManager mgr = (WorkplaceStatusLineManager) statusLineManager;
        return mgr.createControl(parent, SWT.NONE);
    }

    @Override
    public IStatusLineManager createStatusLineManager() {
       return new WorkplaceStatusLineManager();
    }

    /**
     * @see org.eclipse.ui.presentations.AbstractPresentationFactory#createViewPresentation(org.eclipse.swt.widgets.Composite, org.eclipse.ui.presentations.IStackPresentationSite)
     */
    @Override
    public StackPresentation createViewPresentation(Composite parent,
        IStackPresentationSite site)
    {
        // Minimize and maximize controls appear only if the site supports those states.
        DefaultTabFolder folder = new DefaultTabFolder(parent, SWT.BORDER, site.supportsState(IStackPresentationSite.STATE_MINIMIZED),
            site.supportsState(IStackPresentationSite.STATE_MAXIMIZED));
        PresentablePartFolder presPartFolder = new PresentablePartFolder(folder);

        // Unselected view tabs show neither a close button nor an image; only the selected tab
        // carries them.
        folder.setUnselectedCloseVisible(false);
        folder.setUnselectedImageVisible(false);

        // The menu is chosen once, from the parts present when the stack is created.
        final ISystemMenu systemMenu = getSystemMenu(parent, site);
        TabbedStackPresentation presentation = new TabbedStackPresentation(site, presPartFolder, systemMenu);

        // Create a preference listener that will alter the appearance
        // of the tabs when the theme changes, and set in in the Theme.
        DefaultThemeListener listener = new DefaultThemeListener(folder, presentation.getTheme());
        presentation.getTheme().addListener(listener);

        // The listener object is not kept; it is created so that the folder follows the
        // traditional-tab-style preference.
        new DefaultSimpleTabListener(presentation.getApiPreferences(),
            IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, folder);

        return presentation;
    }

    /**
     * Picks the system menu for the stack: the members menu when the stack holds only the
     * "Members" part, otherwise an empty default menu.
     */
    private ISystemMenu getSystemMenu(Composite parent, IStackPresentationSite site)
    {
       ISystemMenu systemMenu = null;
       String partId = null;
       // A null part list, or a stack with zero or several parts, leaves partId null and so
       // selects the default menu. For example, a stack holding only a part named Members gets
       // MembersTabMenu, but Members next to another view does not.
       if ((site.getPartList() != null) && (site.getPartList().length == 1))
         partId = site.getPartList()[0].getName();
       // Calling equals on the constant keeps a null partId from throwing; the comparison just
       // returns false.
       if (MEMBERS_PARTNAME.equals(partId))
         systemMenu = new MembersTabMenu();
       if (systemMenu == null)
         systemMenu = new DefaultSystemMenu();
       return systemMenu;
    }

    /**
     * @see org.eclipse.ui.presentations.AbstractPresentationFactory#createEditorPresentation(org.eclipse.swt.widgets.Composite, org.eclipse.ui.presentations.IStackPresentationSite)
     */
    @Override
    public StackPresentation createEditorPresentation(Composite parent,
        IStackPresentationSite site)
    {
        DefaultTabFolder folder = new DefaultTabFolder(parent, SWT.BORDER, site.supportsState(IStackPresentationSite.STATE_MINIMIZED),
            site.supportsState(IStackPresentationSite.STATE_MAXIMIZED));
        IPreferenceStore preferenceStore = PlatformUI.getPreferenceStore();
        // The minimum tab width is applied only when the preference is explicitly stored and
        // non-negative; otherwise the folder keeps its own default.
        if (preferenceStore.contains(IWorkbenchPreferenceConstants.EDITOR_MINIMUM_CHARACTERS))
        {
            int minChars = preferenceStore.getInt(IWorkbenchPreferenceConstants.EDITOR_MINIMUM_CHARACTERS);
            if (minChars >= 0)
            {
                folder.setMinimumCharacters(minChars);
            }
        }
        PresentablePartFolder presPartFolder = new PresentablePartFolder(folder);
        // Unlike view stacks, every editor stack gets the workspace actions menu, whatever parts
        // it holds.
        TabbedStackPresentation presentation = new TabbedStackPresentation(site, presPartFolder, new EditorTabMenu(site));

        // Create a preference listeners that will alter the
        // appearance of the tabs based on the current theme.
        DefaultThemeListener listener = new DefaultThemeListener(folder, presentation.getTheme());
        presentation.getTheme().addListener(listener);

        // Create a preference listener that will alter the number
        // of rows in the tab folder based the presentation's preferences.
        new DefaultMultiTabListener(presentation.getApiPreferences(),
                IWorkbenchPreferenceConstants.SHOW_MULTIPLE_EDITOR_TABS, folder);

        // As in createViewPresentation, this listener makes the folder follow the traditional-tab
        // preference.
        new DefaultSimpleTabListener(presentation.getApiPreferences(),
            IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, folder);

        return presentation;
    }

    /**
     * Menu that shows nothing, used for every view stack other than a lone Members part.
     */
    private class DefaultSystemMenu implements ISystemMenu {

        DefaultSystemMenu() {
        }

        public void show(Control parent, Point displayCoordinates, IPresentablePart currentSelection) {
        }

        public void dispose() {
        }
    }

    /**
     * Context menu for editor tabs. The constructor adds the fixed entries: duplicate, new space,
     * a separator and open workspace. The per-space actions are appended on the first show and
     * only retargeted afterwards, so each is added once and the menu order stays fixed.
     */
    private class EditorTabMenu implements ISystemMenu {
        private MenuManager menuMgr;
      private DuplicateWorkspaceAction duplicateAction;
      private NewDynamicSpaceAction newDSAction;
      private LeaveDynamicSpaceAction leaveDSAction;
      private InviteUserAction inviteAction;
      private RenameDSAction renameDSAction;
      private DeleteDynamicSpaceAction deleteDSAction;
      private MarkReadAction markReadAction;
      private MarkUnreadAction markUnreadAction;
      private PropertiesDynamicSpaceAction propertiesDSAction;
      /**
       * Adapter for the space that is current in the toolbar; it is refreshed in updateActions
       * before each show.
       */
      private DSAdapter dsAdapter;

        EditorTabMenu(final IStackPresentationSite site) {
          newDSAction = new NewDynamicSpaceAction(true);
          // dsAdapter still holds its initial null here; updateActions passes the current adapter
          // to this action before the menu is first displayed.
          duplicateAction = new DuplicateWorkspaceAction(dsAdapter, null);
            menuMgr = new MenuManager();
            menuMgr.add(duplicateAction);
            menuMgr.add(newDSAction);
            menuMgr.add(new Separator());
          // The dialog is parented on whichever window is active when the action runs, not when
          // the menu is built.
          Action openAction = new Action(
                UIPropertiesHelper.getProperty("openworkspace.dialog.title")) {
              @Override
              public void run() {
                OpenWorkspaceDialog dialog = new OpenWorkspaceDialog(PlatformUI
                    .getWorkbench().getActiveWorkbenchWindow().getShell());
                dialog.open();
              }
            };
            menuMgr.add(openAction);
        }

      private void updateActions() {
        // Takes the adapter currently selected in the toolbar, so every action targets the space
        // that is current when the menu opens.
        dsAdapter = (DSAdapter) ToolBarActionSet.getCurrentDSAdapter();
        if (duplicateAction != null) {
          duplicateAction.setDsAdapter(dsAdapter);
        }

        dsAdapter = (DSAdapter) ToolBarActionSet.getCurrentDSAdapter();
        // On the first call each action is created and appended; on later calls the existing
        // action is only pointed at the new adapter. Creation order fixes menu order: invite,
        // leave, rename, delete, separator, mark read, mark unread, separator, properties.
        if (inviteAction == null) {
          inviteAction = new InviteUserAction(dsAdapter);
          menuMgr.add(inviteAction);
        } else {
          inviteAction.setDSAdapter(dsAdapter);
        }
        if (leaveDSAction == null) {          
          leaveDSAction = new LeaveDynamicSpaceAction(dsAdapter);
          menuMgr.add(leaveDSAction);
        } else {
          leaveDSAction.setDSAdapter(dsAdapter);
        }
        if (renameDSAction == null) {
          renameDSAction = new RenameDSAction(dsAdapter);
          menuMgr.add(renameDSAction);
        } else {
          renameDSAction.setDSAdapter(dsAdapter);
        }
        if (deleteDSAction == null) {
          deleteDSAction = new DeleteDynamicSpaceAction(dsAdapter);
          menuMgr.add(deleteDSAction);
          menuMgr.add(new Separator());
        } else {
          deleteDSAction.setDSAdapter(dsAdapter);
        }
        if (markReadAction == null) {
          // The mark read and mark unread actions take a selection rather than the adapter, so
          // each show wraps the adapter's space in a new StructuredSelection. This dereferences
          // dsAdapter, so the toolbar must have a current adapter when the menu opens.
          markReadAction = new MarkReadAction(new StructuredSelection(dsAdapter.getDynamicSpace()));
          menuMgr.add(markReadAction);
        } else {
          markReadAction.setSelection(new StructuredSelection(dsAdapter.getDynamicSpace()));
        }
        if (markUnreadAction == null) {
          markUnreadAction = new MarkUnreadAction(new StructuredSelection(dsAdapter.getDynamicSpace()));          
          menuMgr.add(markUnreadAction);
          menuMgr.add(new Separator());
        } else {
          markUnreadAction.setSelection(new StructuredSelection(dsAdapter.getDynamicSpace()));
        }
        if (propertiesDSAction == null) {
          propertiesDSAction =
            new PropertiesDynamicSpaceAction(dsAdapter, WorkplacePlugin.getResourceString("PropertiesDynamicSpaceAction.name"));
          menuMgr.add(propertiesDSAction);
        } else {
          propertiesDSAction.setDSAdapter(dsAdapter);
        }
      }

        public void show(Control parent, Point displayCoordinates, IPresentablePart currentSelection) {
          // Actions are refreshed before the SWT menu is built, so the menu reflects the current
          // space.
          updateActions();
            Menu aMenu = menuMgr.createContextMenu(parent);
            // Forces the manager to rebuild its items, including those appended by updateActions
            // since the last show.
            menuMgr.update(true);
            // Places the popup at the display point passed in by the presentation.
            aMenu.setLocation(displayCoordinates.x, displayCoordinates.y);
            aMenu.setVisible(true);
        }

        public void dispose() {
            // Disposing the manager also releases the context menu it created in show.
            menuMgr.dispose();
        }
    }
}
