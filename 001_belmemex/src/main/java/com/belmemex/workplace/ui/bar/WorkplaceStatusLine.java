package com.belmemex.workplace.ui.bar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The status line control of {@link WorkplaceStatusLineManager}. From left to right it shows the
 * message (or error message), the progress bar and cancel button of a running task, and then
 * the controls of the contribution items, each at its preferred width. The message takes the
 * width the others leave. It is also the progress monitor of the manager: the progress bar and
 * the cancel button are shown between beginTask and done.
 */
public class WorkplaceStatusLine extends Composite implements IProgressMonitor {

    /** Gap between the parts of the status line, in pixels. */
    private static final int GAP = 3;

    /** Width of the progress bar, in pixels. */
    private static final int PROGRESS_WIDTH = 120;

    private CLabel messageLabel;
    private ProgressIndicator progressBar;
    private ToolBar cancelBar;
    private ToolItem cancelButton;

    private String message;
    private Image messageImage;
    private String errorMessage;
    private Image errorImage;
    private String taskName;

    private volatile boolean progressVisible = false;
    private volatile boolean canceled = false;
    private volatile boolean cancelEnabled = false;

    public WorkplaceStatusLine(Composite parent, int style) {
        super(parent, style);
        setLayout(new StatusLineLayout());

        messageLabel = new CLabel(this, SWT.SHADOW_NONE);
        progressBar = new ProgressIndicator(this, SWT.HORIZONTAL);
        cancelBar = new ToolBar(this, SWT.FLAT);
        cancelButton = new ToolItem(cancelBar, SWT.PUSH);
        if (PlatformUI.isWorkbenchRunning()) {
            ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
            cancelButton.setImage(images.getImage(ISharedImages.IMG_ELCL_STOP));
            cancelButton.setDisabledImage(images.getImage(ISharedImages.IMG_ELCL_STOP_DISABLED));
        } else {
            cancelButton.setText("X");
        }
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setCanceled(true);
            }
        });
        cancelButton.setEnabled(false);
        progressBar.setVisible(false);
        cancelBar.setVisible(false);
    }

    /**
     * @return the number of controls the status line creates itself; the controls of
     *         contribution items follow them
     */
    private int getOwnControlCount() {
        return 3;
    }

    // ------------------------------------------------------------------ messages

    public void setMessage(String message) {
        setMessage(null, message);
    }

    public void setMessage(Image image, String message) {
        this.message = message;
        this.messageImage = image;
        updateMessageLabel();
    }

    public void setErrorMessage(String message) {
        setErrorMessage(null, message);
    }

    /**
     * An error message is shown instead of the message until it is cleared with null.
     */
    public void setErrorMessage(Image image, String message) {
        this.errorMessage = message;
        this.errorImage = image;
        updateMessageLabel();
    }

    private void updateMessageLabel() {
        runInUI(new Runnable() {
            public void run() {
                if (messageLabel.isDisposed())
                    return;
                if (errorMessage != null) {
                    messageLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
                    messageLabel.setText(errorMessage);
                    messageLabel.setImage(errorImage);
                } else {
                    messageLabel.setForeground(getForeground());
                    String text = message;
                    // While a task runs without a message, the task name is shown.
                    if (text == null && progressVisible)
                        text = taskName;
                    messageLabel.setText(text == null ? "" : text);
                    messageLabel.setImage(messageImage);
                }
            }
        });
    }

    // ------------------------------------------------------------------ cancel

    public boolean isCancelEnabled() {
        return cancelEnabled;
    }

    public void setCancelEnabled(boolean enabled) {
        cancelEnabled = enabled;
        runInUI(new Runnable() {
            public void run() {
                if (!cancelButton.isDisposed())
                    cancelButton.setEnabled(cancelEnabled);
            }
        });
    }

    // ------------------------------------------------------------------ progress monitor

    public void beginTask(String name, final int totalWork) {
        canceled = false;
        taskName = name;
        progressVisible = true;
        runInUI(new Runnable() {
            public void run() {
                if (progressBar.isDisposed())
                    return;
                if (totalWork == UNKNOWN || totalWork <= 0)
                    progressBar.beginAnimatedTask();
                else
                    progressBar.beginTask(totalWork);
                progressBar.setVisible(true);
                cancelBar.setVisible(true);
                layout();
            }
        });
        updateMessageLabel();
    }

    public void done() {
        progressVisible = false;
        taskName = null;
        runInUI(new Runnable() {
            public void run() {
                if (progressBar.isDisposed())
                    return;
                progressBar.sendRemainingWork();
                progressBar.done();
                progressBar.setVisible(false);
                cancelBar.setVisible(false);
                layout();
            }
        });
        updateMessageLabel();
    }

    public void internalWorked(final double work) {
        runInUI(new Runnable() {
            public void run() {
                if (!progressBar.isDisposed())
                    progressBar.worked(work);
            }
        });
    }

    public void worked(int work) {
        internalWorked(work);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean value) {
        canceled = value;
    }

    public void setTaskName(String name) {
        taskName = name;
        updateMessageLabel();
    }

    public void subTask(String name) {
        // A sub task is shown as the task name when no message is set.
        setTaskName(name);
    }

    /**
     * Progress may be reported from any thread; the widgets are changed on the UI thread.
     */
    private void runInUI(Runnable runnable) {
        if (isDisposed())
            return;
        Display display = getDisplay();
        if (Display.getCurrent() == display)
            runnable.run();
        else
            display.asyncExec(runnable);
    }

    /**
     * Lays the parts out in one row: the message takes the free width on the left, the progress
     * part (while visible) and the contributed controls keep their preferred widths on the right.
     */
    private class StatusLineLayout extends Layout {

        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            int width = 0;
            int height = 0;
            Control[] children = composite.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (!isShown(i, children[i]))
                    continue;
                Point size = getPreferredSize(i, children[i], flushCache);
                width += size.x + GAP;
                height = Math.max(height, size.y);
            }
            if (wHint != SWT.DEFAULT)
                width = wHint;
            if (hHint != SWT.DEFAULT)
                height = hHint;
            return new Point(width, height);
        }

        protected void layout(Composite composite, boolean flushCache) {
            Rectangle area = composite.getClientArea();
            Control[] children = composite.getChildren();
            int right = area.x + area.width;
            // From the right end to the left, all but the message label.
            for (int i = children.length - 1; i > 0; i--) {
                if (!isShown(i, children[i]))
                    continue;
                Point size = getPreferredSize(i, children[i], flushCache);
                int y = area.y + Math.max(0, (area.height - size.y) / 2);
                right -= size.x;
                children[i].setBounds(right, y, size.x, Math.min(size.y, area.height));
                right -= GAP;
            }
            if (children.length > 0)
                children[0].setBounds(area.x, area.y, Math.max(0, right - area.x), area.height);
        }

        private boolean isShown(int index, Control child) {
            // The progress bar and cancel button only while a task runs.
            if (index == 1 || index == 2)
                return progressVisible;
            return index < getOwnControlCount() || child.getVisible();
        }

        private Point getPreferredSize(int index, Control child, boolean flushCache) {
            Point size = child.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
            if (index == 1)
                size.x = PROGRESS_WIDTH;
            return size;
        }
    }
}
