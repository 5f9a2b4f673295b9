/*
 * Keeps an invite action's enabled state in step with the active perspective and editor, and when
 * run, opens the user search for the current dynamic space. init(IAction) must run first: it
 * stores the action and adds perspective and part listeners. Each listener calls
 * updateActionEnablement, which also caches the adapter that run later passes to InviteUserAction.
 * dispose removes those listeners. If no adapter is known at run time, a warning dialog with texts
 * from UIPropertiesHelper is shown instead.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class InviteUserActionDelegate implements IWorkbenchWindowActionDelegate, IActionDelegate2, IViewActionDelegate {

    /**
     * The proxy action whose enabled state updateActionEnablement sets; it is null until
     * init(IAction) runs.
     */
    private IAction mAction;
    /**
     * Adapter found by the latest updateActionEnablement call; it is null when none could be
     * resolved.
     */
    private IDynamicSpaceAdapter mDynamicSpaceAdapter;
    /**
     * Window and page the listeners were added to, kept so dispose can remove them from the same
     * objects.
     */
    private IWorkbenchWindow mWindow;
    private IPerspectiveListener mPerspectiveListener;
    private IWorkbenchPage mPage;
    private IPartListener mPartListener;

    public InviteUserActionDelegate() {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#dispose()
     */
    public void dispose() {
        // The fields are cleared after removal, so a second dispose does nothing. mPage stays null
        // if no page was active during init, and then no part listener is removed.
        if (mWindow != null) {
            mWindow.removePerspectiveListener(mPerspectiveListener);
            mWindow = null;
        }
        if (mPage != null) {
            mPage.removePartListener(mPartListener);
            mPage = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // Refreshes the adapter first, because the perspective or editor may have changed since
        // the last listener event.
        updateActionEnablement();
        // The MySpaces branch enables the action even when no space is selected, so the adapter
        // can still be null here.
        if (mDynamicSpaceAdapter == null) {
            String errorTitle = UIPropertiesHelper.getProperty("inviteuser.action.error.title");
            String errorMsg = UIPropertiesHelper.getProperty("inviteuser.action.error.message");

            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                 errorTitle,
                                                 errorMsg);
        } else {
            InviteUserAction iua = new InviteUserAction(mDynamicSpaceAdapter);
            iua.run();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate2#init(org.eclipse.jface.action.IAction)
     */
    public void init(IAction action) {
        mAction = action;
        mWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Each perspective activation or change re-evaluates enablement, since the active
        // perspective decides which branch applies.
        mWindow.addPerspectiveListener(mPerspectiveListener = new IPerspectiveListener() {

            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                updateActionEnablement();

            }

            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
                    String changeId) {
                updateActionEnablement();

            }
        });

        // The part listener is added only when a page is active at this moment; otherwise only
        // perspective events update the action.
        if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() != null) {
            mPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            mPage.addPartListener(mPartListener = new IPartListener() {

                public void partActivated(IWorkbenchPart part) {
                    updateActionEnablement();
                }

                public void partBroughtToTop(IWorkbenchPart part) {
                    updateActionEnablement();
                }

                public void partClosed(IWorkbenchPart part) {
                    updateActionEnablement();
                }

                public void partDeactivated(IWorkbenchPart part) {
                    updateActionEnablement();
                }

                public void partOpened(IWorkbenchPart part) {
                    updateActionEnablement();
                }
            });
        }
        // Sets the initial state without waiting for the first event.
        updateActionEnablement();
    }


    /**
     * Update the enablement of our actions.
     */
    private void updateActionEnablement() {
        // Stays empty when the lookup below fails, which leads to the disabled branch.
        String id = "";

        try {
            // A null anywhere in this chain (no active window, page or perspective) throws
            // NullPointerException, which is caught below.
            id = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
        } catch (NullPointerException e) {
            // if a nullpointer is thrown than the page isn't set (e.g if the perspective isn't activated until now).
        }
        if (id.equals(WorkplacePerspectiveFactory.ID)) {
            // Cleared first, so a failed editor lookup leaves null instead of the previous
            // editor's adapter.
            mDynamicSpaceAdapter = null;
            try {
                // If there is no active editor, a NullPointerException is thrown; getAdapter may
                // also return null. Either way the action ends disabled.
                mDynamicSpaceAdapter =PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getAdapter(IDynamicSpaceAdapter.class);
            }catch (NullPointerException e) {
            }

            mAction.setEnabled(mDynamicSpaceAdapter != null);
        } else if (id.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
            // Uses the space selected in the toolbar. The action is enabled without condition, and
            // run handles a null space.
            mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
            mAction.setEnabled(true);
        } else {
            mAction.setEnabled(false);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate2#runWithEvent(org.eclipse.jface.action.IAction, org.eclipse.swt.widgets.Event)
     */
    public void runWithEvent(IAction action, Event event) {
        // The SWT event is ignored, so this behaves exactly like run.
        run(action);

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
     */
    public void init(IViewPart view) {
    }

}
