/*
 * Opens the Update Manager installer on a workbench window's shell under a busy cursor, and works
 * either as a plain JFace action or as a window action delegate.
 */
package com.belmemex.workplace.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.update.ui.UpdateManagerUI;

public class InstallWizardAction extends Action implements IWorkbenchWindowActionDelegate {
    private IWorkbenchWindow window;

    public InstallWizardAction() {
    }

    /**
     * As a plain action, init may never have run, so this looks up the active workbench window on
     * each call.
     */
    public void run() {
        openInstaller(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    }

    /**
     * The delegate path uses the window stored by init, so init must run before this.
     */
    public void run(IAction action) {
        openInstaller(window);
    }

    /**
     * The final parameter shadows the field so that the anonymous Runnable can capture it.
     */
    private void openInstaller(final IWorkbenchWindow window) {
        // use a busy cursor while opening the installer.
        BusyIndicator.showWhile(window.getShell().getDisplay(),
                new Runnable() {
            public void run() {
                UpdateManagerUI.openInstaller(
                        window.getShell());
            }
        });
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }
}
