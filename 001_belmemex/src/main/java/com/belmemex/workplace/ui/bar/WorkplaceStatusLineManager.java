/*
 * Status line manager that builds a WorkplaceStatusLine control and draws contribution items into
 * it. createControl makes the control once. update disposes the controls made by earlier fills,
 * asks each visible item to fill again, and tags the new children with their item so the next
 * update can find them. Message, error and cancel calls reach the control only while it exists and
 * is not disposed, and are dropped otherwise. dispose releases the control first and then every
 * contribution item.
 */
package com.belmemex.workplace.ui.bar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IProgressMonitorWithBlocking;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IStatusLineManager.
 */
public class WorkplaceStatusLineManager extends StatusLineManager {
    /**
     * Null until createControl runs and again after dispose.
     */
    private WorkplaceStatusLine statusLine = null;

    /**
     * Constructor for StatusLineManager.
     */
    public WorkplaceStatusLineManager() {
        super();
    }

    /**
     * @see StatusLineManager#getControl
     */
    public Control getControl() {
        return statusLine;
    }

    /**
     * @see StatusLineManager#createControl
     */
    public Control createControl(Composite parent, int style) {
        // Later calls return the first control and ignore the new parent and style.
        if(statusLine == null)
            statusLine = new WorkplaceStatusLine(parent, style);
        return statusLine;
    }

    /**
     * @see IContributionManager#update
     */
    public void update(boolean force) {
        if (isDirty() || force) {
            if (statusLine != null) {
                // Drawing is off while children are rebuilt, so the line is not painted in between
                // steps.
                statusLine.setRedraw(false);
                Control[] children = statusLine.getChildren();
                for (int i = 0; i < children.length; i++) {
                    Control item = children[i];
                    // Only children tagged with a contribution item are disposed. Untagged
                    // children stay.
                    if (item.getData() instanceof IContributionItem)
                        item.dispose();
                }

                // i marks where the current item's children begin. E.g. with 2 untagged children,
                // an item that adds one label gives length 3, so index 2 is tagged with it and i
                // becomes 3.
                int i = statusLine.getChildren().length;
                IContributionItem[] items = getItems();
                for (int j = 0; j < items.length; j++) {
                    IContributionItem item2 = items[j];
                    if (item2.isVisible()) {
                        item2.fill(statusLine);
                        Control[] children2 = statusLine.getChildren();
                        for (int k = i; k < children2.length; k++)
                            children2[k].setData(item2);

                        i = children2.length;
                    }
                }

                // A later update(false) then skips the rebuild until the items change.
                setDirty(false);

                statusLine.layout();
                statusLine.setRedraw(true);
            }
        }
    }

    /**
     * Disposes the status line and all contribution items.
     */
    public void dispose() {
        if (statusLineExist())
            statusLine.dispose();
        
        // Nulled even when already disposed, so the forwarding methods stop reaching the control.
        statusLine = null;
        
        // Each item is disposed after the control, which lets items drop listeners and images.
        IContributionItem[] contributionItems = getItems();
        for (int i = 0; i < contributionItems.length; i++) {
            IContributionItem item = contributionItems[i];
            item.dispose();
        }
    }

    private boolean statusLineExist() {
        return ((statusLine != null) && !statusLine.isDisposed());
    }

    /**
     * @see IStatusLineManager#getProgressMonitor
     */
    public IProgressMonitor getProgressMonitor() {
        return new IProgressMonitorWithBlocking() {
            // The delegate is fetched once, when this wrapper is built, and all progress calls go
            // to it.
            IProgressMonitor progressDelegate = getProgressMonitorDelegate();

            public void beginTask(String name, int totalWork) {
                progressDelegate.beginTask(name, totalWork);
            }

            public void done() {
                progressDelegate.done();
            }

            public void internalWorked(double work) {
                progressDelegate.internalWorked(work);
            }

            public boolean isCanceled() {
                return progressDelegate.isCanceled();
            }

            public void setCanceled(boolean b) {
                // A cancel request is dropped once the status line is gone.
                if (!statusLineExist())return;
                progressDelegate.setCanceled(b);
            }

            public void setTaskName(String name) {
                progressDelegate.setTaskName(name);
            }

            public void subTask(String name) {
                progressDelegate.subTask(name);
            }

            public void worked(int work) {
                progressDelegate.worked(work);
            }
            
            // Blocking notices are accepted and ignored.
            public void clearBlocked() {
            }
            
            public void setBlocked(IStatus statusline) {
            }
        };
    }

    /**
     * @see IStatusLineManager#isCancelEnabled
     */
    public boolean isCancelEnabled() {
        // Reports false when no live control exists.
        if (statusLineExist())
            return statusLine.isCancelEnabled();
        return false;
    }

    /**
     * @see IStatusLineManager#setCancelEnabled
     */
    public void setCancelEnabled(boolean enabled) {
        if (statusLineExist())
            statusLine.setCancelEnabled(enabled);
    }

    /**
     * @see IStatusLineManager#setErrorMessage
     */
    public void setErrorMessage(String message) {
        if (statusLineExist())
            statusLine.setErrorMessage(message);
    }

    /**
     * @see IStatusLineManager#setErrorMessage
     */
    public void setErrorMessage(Image image, String message) {
        if (statusLineExist())
            statusLine.setErrorMessage(image, message);
    }

    /**
     * @see IStatusLineManager#setMessage
     */
    public void setMessage(String message) {
        if (statusLineExist())
            statusLine.setMessage(message);
    }

    /**
     * @see IStatusLineManager#setMessage
     */
    public void setMessage(Image image, String message) {
        if (statusLineExist())
            statusLine.setMessage(image, message);
    }
}
