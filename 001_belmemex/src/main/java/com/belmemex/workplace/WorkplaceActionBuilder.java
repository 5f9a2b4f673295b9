package com.belmemex.workplace;

import com.belmemex.workplace.ui.bar.ToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;

/**
 * Builds the menu bar and the cool bar of a workbench window and holds the actions they use.
 * <p>
 * The menu bar has the File, Edit, Window and Help menus, with an additions group between Edit
 * and Window for the menus of action sets. The Edit menu holds the global actions cut, copy,
 * paste, delete, select all and properties, which act through the handlers the active part
 * registers (the spaces view, the object navigator); the object navigator puts its "add" actions
 * into the Edit menu's "add.ext" group. The cool bar holds the workplace tool bar.
 */
public class WorkplaceActionBuilder {

    /** Group of the Edit menu that takes the object navigator's "add" actions. */
    private static final String GROUP_ADD = "add.ext"; //$NON-NLS-1$

    /** Ids of the menus this builder makes. */
    private static final Set<String> CONTAINER_MENUS = new HashSet<String>(Arrays.asList(new String[] {
            IWorkbenchActionConstants.M_FILE, IWorkbenchActionConstants.M_EDIT,
            IWorkbenchActionConstants.M_WINDOW, IWorkbenchActionConstants.M_HELP }));

    private final IWorkbenchWindow window;

    private IWorkbenchAction quitAction;
    private IWorkbenchAction deleteAction;
    private IWorkbenchAction copyAction;
    private IWorkbenchAction cutAction;
    private IWorkbenchAction pasteAction;
    private IWorkbenchAction selectAllAction;
    private IWorkbenchAction propertiesAction;
    private IWorkbenchAction resetPerspectiveAction;
    private IWorkbenchAction preferencesAction;
    private IWorkbenchAction aboutAction;

    /** All actions made here, disposed with the builder. */
    private List<IWorkbenchAction> actions = new ArrayList<IWorkbenchAction>();

    public WorkplaceActionBuilder(IWorkbenchWindow window) {
        this.window = window;
    }

    /**
     * Makes the actions of the window and fills its menu bar and cool bar.
     */
    public void makeAndPopulateActions(IWorkbenchConfigurer workbenchConfigurer, IActionBarConfigurer actionBarConfigurer) {
        makeActions(actionBarConfigurer);
        populateMenuBar(actionBarConfigurer);
        populateCoolBar(actionBarConfigurer);
    }

    /**
     * Makes the actions and registers them with the window, so their key bindings work.
     */
    private void makeActions(IActionBarConfigurer actionBarConfigurer) {
        quitAction = make(ActionFactory.QUIT, actionBarConfigurer);
        deleteAction = make(ActionFactory.DELETE, actionBarConfigurer);
        copyAction = make(ActionFactory.COPY, actionBarConfigurer);
        cutAction = make(ActionFactory.CUT, actionBarConfigurer);
        pasteAction = make(ActionFactory.PASTE, actionBarConfigurer);
        selectAllAction = make(ActionFactory.SELECT_ALL, actionBarConfigurer);
        propertiesAction = make(ActionFactory.PROPERTIES, actionBarConfigurer);
        resetPerspectiveAction = make(ActionFactory.RESET_PERSPECTIVE, actionBarConfigurer);
        preferencesAction = make(ActionFactory.PREFERENCES, actionBarConfigurer);
        aboutAction = make(ActionFactory.ABOUT, actionBarConfigurer);
    }

    private IWorkbenchAction make(ActionFactory factory, IActionBarConfigurer actionBarConfigurer) {
        IWorkbenchAction action = factory.create(window);
        actionBarConfigurer.registerGlobalAction(action);
        actions.add(action);
        return action;
    }

    /**
     * Fills the menu bar. The actions must have been made by
     * {@link #makeAndPopulateActions(IWorkbenchConfigurer, IActionBarConfigurer)} on this or
     * another builder of the window; menus are left without the missing actions otherwise.
     */
    public void populateMenuBar(IActionBarConfigurer actionBarConfigurer) {
        IMenuManager menuBar = actionBarConfigurer.getMenuManager();
        menuBar.add(createFileMenu());
        menuBar.add(createEditMenu());
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(createWindowMenu());
        menuBar.add(createHelpMenu());
    }

    /**
     * Fills the cool bar with the workplace tool bar.
     */
    public void populateCoolBar(IActionBarConfigurer actionBarConfigurer) {
        ToolBar.createToolbar(actionBarConfigurer.getCoolBarManager(), actionBarConfigurer);
    }

    private MenuManager createFileMenu() {
        MenuManager menu = new MenuManager(WorkplaceMessages.getString("Workbench.file", "&File"), //$NON-NLS-1$ //$NON-NLS-2$
                IWorkbenchActionConstants.M_FILE);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
        menu.add(new GroupMarker(IWorkbenchActionConstants.NEW_EXT));
        menu.add(new Separator());
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new Separator());
        addIfMade(menu, quitAction);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
        return menu;
    }

    private MenuManager createEditMenu() {
        MenuManager menu = new MenuManager(WorkplaceMessages.getString("Workbench.edit", "&Edit"), //$NON-NLS-1$ //$NON-NLS-2$
                IWorkbenchActionConstants.M_EDIT);
        menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_START));
        addIfMade(menu, cutAction);
        addIfMade(menu, copyAction);
        addIfMade(menu, pasteAction);
        menu.add(new Separator());
        addIfMade(menu, deleteAction);
        addIfMade(menu, selectAllAction);
        menu.add(new Separator(GROUP_ADD));
        menu.add(new Separator());
        addIfMade(menu, propertiesAction);
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_END));
        return menu;
    }

    private MenuManager createWindowMenu() {
        MenuManager menu = new MenuManager(WorkplaceMessages.getString("Workbench.window", "&Window"), //$NON-NLS-1$ //$NON-NLS-2$
                IWorkbenchActionConstants.M_WINDOW);
        MenuManager perspectiveMenu = new MenuManager(
                WorkplaceMessages.getString("Workbench.openPerspective", "&Open Perspective"), "openPerspective"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        perspectiveMenu.add(ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window));
        menu.add(perspectiveMenu);
        MenuManager viewMenu = new MenuManager(
                WorkplaceMessages.getString("Workbench.showView", "Show &View"), "showView"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
        menu.add(viewMenu);
        menu.add(new Separator());
        addIfMade(menu, resetPerspectiveAction);
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new Separator());
        addIfMade(menu, preferencesAction);
        return menu;
    }

    private MenuManager createHelpMenu() {
        MenuManager menu = new MenuManager(WorkplaceMessages.getString("Workbench.help", "&Help"), //$NON-NLS-1$ //$NON-NLS-2$
                IWorkbenchActionConstants.M_HELP);
        menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_START));
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));
        menu.add(new Separator());
        addIfMade(menu, aboutAction);
        return menu;
    }

    private void addIfMade(IMenuManager menu, IWorkbenchAction action) {
        if (action != null) {
            menu.add(action);
        }
    }

    /**
     * @return true for the ids of the menus this builder makes
     */
    public boolean isContainerMenu(String menuId) {
        return CONTAINER_MENUS.contains(menuId);
    }

    /**
     * Disposes the actions made by this builder.
     */
    public void dispose() {
        for (IWorkbenchAction action : actions) {
            action.dispose();
        }
        actions.clear();
    }
}
