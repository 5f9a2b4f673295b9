/*
 * Shows an always-on-top popup that lists the notifications held by a NotificationServer, makes
 * the system tray icon blink while unread notifications exist, and closes itself ten seconds after
 * losing focus. The constructor registers the window as an update listener, and processUpdate
 * marshals each server update onto the UI thread, where it either opens the window or calls
 * refresh. refresh rebuilds the whole list of timestamp and message labels, and on first use or
 * after a reset it takes over the tray item and starts a BlinkWorker. The volatile resetFlag is
 * shared between the UI thread and the blink worker thread and ends the blinking once it is set.
 * shouldClose and closeTask tie focus changes to a single pending CloseWindowTask.
 */
package com.belmemex.workplace.services.notification;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.database.Personal;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.services.scheduler.Scheduler;
import com.belmemex.workplace.thread.SwtAsynchronWorker;
import com.belmemex.workplace.thread.SwtAsynchronWorkerAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.SystemTrayManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ExtendedNotificationWindow extends Window implements IUpdateListener {
	/**
	 * Passed to the scheduler as milliseconds in startCloseTask, so 10 * 1000 means ten seconds.
	 */
	private final static int CLOSE_SHELL_DELAY = 10 * 1000; // 10 secs

	/**
	 * Caps the message column: each message label may use only what is left of this width after
	 * its timestamp label.
	 */
	private static final int WINDOW_WIDTH = 400;

	/**
	 * Caps the height of the scrolled list; taller content scrolls, so a 350 pixel list is shown
	 * 200 pixels high with a scrollbar.
	 */
	private static final int WINDOW_HEIGHT = 200;

	/**
	 * Fill colour of the close cross while the mouse hovers over it; a Color is built from it and
	 * disposed on every paint.
	 */
	private static final RGB CLOSE_FILL = new RGB(252, 160, 160);

	private static final Image TRAY_IMAGE16 = ImageFactory.getImage(UIPropertiesHelper.getProperty("trayitem.image.16"));

	private static final Image TRAY_IMAGE8 = ImageFactory.getImage(UIPropertiesHelper.getProperty("trayitem.image.8"));

	private static final Image TRAY_IMAGE_MARKED = ImageFactory
			.getImage(UIPropertiesHelper.getProperty("trayitem.image.marked"));

	/**
	 * Number of 500 ms blink steps before BlinkWorker stops, so a value of 20 blinks for about ten
	 * seconds; a non-numeric property makes class initialisation fail.
	 */
	private static int BLINK_TIMEOUT = Integer.parseInt(UIPropertiesHelper.getProperty("trayitem.timeout"));

	private static final String TRAY_TOOLTIP = "TrayMessage";

	/**
	 * Holds the reference to swt container
	 */
	private Composite container;

	/**
	 * Replaced on every refresh, after the previous instance is disposed.
	 */
	private ScrolledComposite labelList;

	/**
	 * Reference to the server with notifications list
	 */
	private NotificationServer server;

	/**
	 * Created in createContents and disposed by the shell's dispose listener.
	 */
	private Cursor handCursor;

	/**
	 * Fetched lazily from SystemTrayManager in refresh and re-fetched once disposed; it stays null
	 * while the tray is disabled.
	 */
	private TrayItem trayItem;

	/**
	 * Tooltip captured before refresh overwrites it, so that resetTrayItem can put it back.
	 */
	private String defaultTrayTooltip;

	/**
	 * Flag of reset state, if true - reset has happened
	 */
	private volatile boolean resetFlag = true;

	/**
	 * Kept so refresh can remove it before adding a new one; otherwise listeners would pile up on
	 * the shared tray item with each reset.
	 */
	private SelectionAdapter trayListener;

	/**
	 * Hover state of the 18 by 18 close hotspot; the mouse listeners write it and drawClose reads
	 * it.
	 */
	private boolean isCloseImageSelected;

	/**
	 * True while a close is pending; shell activation clears it and cancels the scheduled task.
	 */
	private boolean shouldClose = false;

	private static Log log = LogService.getLog(ExtendedNotificationWindow.class);

	/**
	 * Title label
	 */
	private CLabel titleLabel;

	/**
	 * Future for task to close window
	 */
	private ScheduledFuture<?> closeTask;

	/**
	 * One adapter shared by every label; fillNotifications stores each label's INotification as
	 * its data, and a click hands that object to the server.
	 */
	private MouseAdapter openMouseAdapter = new MouseAdapter() {
		public void mouseDown(MouseEvent e) {
			// get the Notification from the label
			Control source = (Control) e.getSource();
			INotification md = (INotification) source.getData();
			server.processNotification(md);
		}
	};

	/**
	 * The constructor.
	 * 
	 * @param parentShell
	 *            parent shell
	 */
	public ExtendedNotificationWindow(Shell parentShell, NotificationServer server) {
		super(parentShell);
		this.server = server;
		// Tool-style window that stays above other windows.
		setShellStyle(SWT.ON_TOP | SWT.TOOL);
		// 'this' registers with server as listener
		server.addUpdateListener(this);
	}

	/**
	 * Overridden method to create window's contents
	 * 
	 * @param parent
	 *            parent composite
	 */
	protected Control createContents(Composite parent) {
		// Grey foreground for timestamp labels; close() disposes it.
		grayColor = new Color(getShell().getDisplay(), new RGB(128, 128, 128));
		// Activation cancels any pending close, and deactivation schedules one unless a close is
		// already pending.
		getShell().addShellListener(new ShellAdapter() {
			public void shellActivated(ShellEvent e) {
				setShouldClose(false);
			}

			public void shellDeactivated(ShellEvent e) {
				if (!getShouldClose()) {
					startCloseTask();
				}
			}
		});

		// Create the container to hold the widgets
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Add title label
		titleLabel = new CLabel(container, SWT.LEFT);
		String strTitle = "" + WorkplacePlugin.getResourceString("Notification.window.title");
		// The account's full name is appended after a space only when it is present.
		String strFullName = Personal.getAccount().getFullName();
		if (strFullName != null) {
			strTitle += " " + strFullName;
		}
		titleLabel.setText(strTitle);

		handCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (handCursor != null) {
					handCursor.dispose();
				}
			}
		});
		// The hotspot is the right-most 18 pixels of the container's bounds, 18 pixels high; a 420
		// wide container at x 0 gives x 402 to 419.
		container.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				Rectangle rect = container.getBounds();
				rect.x = rect.x + rect.width - 18;
				rect.width = 18;
				rect.height = 18;
				boolean newSelection = rect.contains(e.x, e.y);
				// Redraws only when the hover state flips, rather than on every mouse move.
				if (newSelection != isCloseImageSelected) {
					isCloseImageSelected = newSelection;
					container.redraw(rect.x, rect.y, rect.width, rect.height, false);
				}
			}
		});
		container.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				Rectangle rect = container.getBounds();
				rect.x = rect.x + rect.width - 18;
				rect.width = 18;
				rect.height = 18;
				// A click inside the same hotspot clears the hover state and closes the shell.
				if (rect.contains(e.x, e.y)) {
					isCloseImageSelected = false;
					getShell().close();
				}
			}
		});
		// The cross is repainted on every paint of the container.
		container.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				ExtendedNotificationWindow.this.drawClose(gc);
			}
		});
		// Fill with messages
		if (!server.getNotifications().isEmpty()){
			refresh();
		}
		return container;
	}

	/**
	 * Sets whether the window is pending to be closed
	 */
	public void setShouldClose(boolean shouldClose) {
		// Clearing the flag also cancels a scheduled close; setting it leaves scheduling to
		// startCloseTask.
		if (!shouldClose && closeTask != null) {
			closeTask.cancel(true);
		}
		this.shouldClose = shouldClose;
	}

	/**
	 * Returns whether the window is pending to be closed
	 */
	public boolean getShouldClose() {
		return this.shouldClose;
	}

	private Color grayColor;

	/**
	 * Method to fill the data into window from messages array
	 * 
	 * @param composite
	 *            window layout to be filled in
	 * @param notifications
	 *            notification messages array
	 */
	private void fillNotifications(Composite composite, List<INotification> notifications) {
		// Add the notifications from last to first
		INotification[] sortedNotifications = notifications.toArray(new INotification[notifications.size()]);
		// Walks from the last element to the first so the list's last notification is shown at the
		// top; each one adds a timestamp label and a message label, which fill one row of the
		// two-column grid.
		for (int i = sortedNotifications.length - 1; i >= 0; i--) {
			INotification notif = sortedNotifications[i];

			// first add the label with the time stamp.
			String temp = notif.getMessage();
			// A null message is shown as an empty label.
			if (temp == null) {
				temp = "";
			}
			int colorCode = SWT.COLOR_BLUE;

			NotificationType type = notif.getType();

			// Messages are blue unless the type is ERROR; a null type also stays blue.
			if (type != null && type.equals(NotificationType.ERROR)) {
				colorCode = SWT.COLOR_RED;
			}
			Label label = new Label(composite, SWT.LEFT);
			label.setText(BelmemexDateFormatter.getFormattedDate(notif.getDeliveryTime()));
			label.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			label.setForeground(grayColor);
			GridData normalRead = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			label.setLayoutData(normalRead);
			label.setData(notif);
			label.addMouseListener(openMouseAdapter);
			label.setCursor(handCursor);

			// Width left for the message: if the timestamp is 120 pixels wide, the message gets
			// 280.
			int messageWidthHint = WINDOW_WIDTH - label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;

			// second add the label with the notification.
			label = new Label(composite, SWT.WRAP | SWT.LEFT);
			label.setForeground(Display.getDefault().getSystemColor(colorCode));
			label.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			label.setText(temp);
			normalRead = new GridData(GridData.FILL_HORIZONTAL);
			Point lPoint = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// Wider text is clamped to that hint and, being an SWT.WRAP label, wraps onto more
			// lines.
			if (lPoint.x > messageWidthHint) {
				lPoint.x = messageWidthHint;
			}
			normalRead.widthHint = lPoint.x;
			label.setLayoutData(normalRead);
			label.setData(notif);
			label.addMouseListener(openMouseAdapter);
			label.setCursor(handCursor);
			label.pack();
		}
	}

	/**
	 * Moves the shell to the bottom-right corner using its current size, so it must run after the
	 * size is final.
	 */
	private void reposition() {
		Point currentSize = getShell().getSize();
		Point point = getInitialLocation(currentSize);
		getShell().setLocation(point);
	}

	public void refresh() {
		List notifications = server.getNotifications();
		// On an empty list the tray is restored only if blinking was started, the shell is closed
		// if it exists, and nothing is rebuilt.
		if (notifications.isEmpty()) {
			if (!resetFlag) {
				resetTrayItem();
			}
			Shell shell = getShell();
			if (shell != null) {
				shell.close();
			}
			return; // nothing to do
		}
		// Tray setup runs only the first time or after a reset; later calls just rebuild the list.
		if (trayItem == null || resetFlag) {
			try {
				if (SystemTrayManager.getInstance(PlatformUI.getWorkbench().getActiveWorkbenchWindow())
						.isSystemTrayEnabled()) {
					if (trayItem == null || trayItem.isDisposed()) {
						trayItem = SystemTrayManager.getInstance(PlatformUI.getWorkbench().getActiveWorkbenchWindow())
								.getTrayItem();
						defaultTrayTooltip = trayItem.getToolTipText();
					}
					trayItem.setToolTipText(WorkplacePlugin.getResourceString(TRAY_TOOLTIP));
					// Cleared before the worker starts, because doAsynchron returns at once while
					// resetFlag is true.
					resetFlag = false;
					BlinkWorker work = new BlinkWorker(TRAY_IMAGE8, TRAY_IMAGE_MARKED, TRAY_IMAGE16);

					try {
						// A failure to start blinking is logged, and the window is still filled.
						ThreadPool.getInstance().performWork(work, SwtAsynchronWorkerAdapter.class);
					} catch (Exception e) {
						log.error("run()", e);
					}
					if (trayListener != null) {
						trayItem.removeSelectionListener(trayListener);
					}
					trayListener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							if (SystemTrayManager.isMinimizedToTray()) {
								SystemTrayManager.getInstance(window).restoreWindow();
							}
							// Clicking the tray after every notification is gone restores the
							// default icon and tooltip.
							if (server.getNotifications().isEmpty()) {
								resetTrayItem();
							}
						}
					};
					trayItem.addSelectionListener(trayListener);
				}
			} catch (Exception e2) {
				log.error("refresh()", e2);
			}
		}

		String strTitle = "" + WorkplacePlugin.getResourceString("Notification.window.title");
		String strFullName = Personal.getAccount().getFullName();
		if (strFullName != null) {
			strTitle += " " + strFullName;
		}
		titleLabel.setText(strTitle);

		// Disposing the old list keeps the container holding only one scrolled area.
		if (labelList != null && !labelList.isDisposed()) {
			labelList.dispose();
		}
		labelList = new ScrolledComposite(container, SWT.V_SCROLL);
		labelList.setExpandVertical(true);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.numColumns = 1;
		labelList.setLayout(gl);

		Composite composite = new Composite(labelList, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 15;
		layout.verticalSpacing = 4;
		composite.setLayout(layout);
		fillNotifications(composite, notifications);
		labelList.setContent(composite);

		Point pt;
		pt = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		composite.setSize(pt);
		labelList.setMinSize(pt);
		// Height is min(content, WINDOW_HEIGHT); width follows the content's preferred width.
		int maxHeight = pt.y > WINDOW_HEIGHT ? WINDOW_HEIGHT : pt.y;
		GridData normalRead = new GridData();
		normalRead.widthHint = pt.x;
		normalRead.heightHint = maxHeight;

		labelList.setLayoutData(normalRead);
		// Scrolls back to the top so the first row is visible after each rebuild.
		labelList.getVerticalBar().setSelection(labelList.getVerticalBar().getMinimum());
		container.layout();

		// pack must come before reposition, since the corner position depends on the packed size.
		getShell().pack();

		reposition();
		setVisibility(true);
	}

	/**
	 * Setting resetFlag makes BlinkWorker leave its loop at its next check; the icon and tooltip
	 * are restored only while the tray is enabled.
	 */
	private void resetTrayItem() {
		resetFlag = true;
		if (SystemTrayManager.getInstance(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).isSystemTrayEnabled()) {
			trayItem.setImage(TRAY_IMAGE16);
			trayItem.setToolTipText(defaultTrayTooltip);
		}
	}

	/**
	 * Sets window's visibility flag
	 * 
	 * @param visibility
	 *            Visibility flag
	 */
	private void setVisibility(final boolean visibility) {
		// Posted to the UI thread; the shell is checked inside the runnable because it may be
		// closed before the runnable runs.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (getShell() != null) {
					getShell().setVisible(visibility);
				}
			}
		});
	}

	/**
	 * Overridden method to set initial location
	 * 
	 * @param initialSize
	 *            window initial size
	 */
	protected Point getInitialLocation(Point initialSize) {
		// Place the window in the bottom-right corner of the display's client area
		int x = Display.getDefault().getClientArea().width;
		int y = Display.getDefault().getClientArea().height;
		// For a 1920 by 1040 client area and a 400 by 250 window, the window is placed at (1520,
		// 790).
		return new Point(x - initialSize.x, y - initialSize.y);
	}

	/**
	 * Overridden method to set window's style parameters
	 * 
	 * @param newShell
	 *            new shell window
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	}

	/**
	 * Draws a ten by ten cross outline as 20 x,y pairs, offset 3 and 4 pixels into the right-most
	 * 18 pixel strip. It is filled with CLOSE_FILL when hovered and white otherwise, and outlined
	 * in the container foreground in both cases.
	 */
	void drawClose(GC gc) {
		final Display display = container.getDisplay();
		Rectangle r = container.getBounds();
		r.x = r.x + r.width - 18;
		r.width = 18;
		int x = r.x + 3;
		int y = r.y + 4;
		Color fg = container.getForeground();
		if (isCloseImageSelected) {
			// draw the highlighted cross
			int[] polygon = new int[40];
			int i = 0;
			polygon[i++] = x;
			polygon[i++] = y;
			polygon[i++] = x + 2;
			polygon[i++] = y;
			polygon[i++] = x + 4;
			polygon[i++] = y + 2;
			polygon[i++] = x + 5;
			polygon[i++] = y + 2;
			polygon[i++] = x + 7;
			polygon[i++] = y;
			polygon[i++] = x + 9;
			polygon[i++] = y;
			polygon[i++] = x + 9;
			polygon[i++] = y + 2;
			polygon[i++] = x + 7;
			polygon[i++] = y + 4;
			polygon[i++] = x + 7;
			polygon[i++] = y + 5;
			polygon[i++] = x + 9;
			polygon[i++] = y + 7;
			polygon[i++] = x + 9;
			polygon[i++] = y + 9;
			polygon[i++] = x + 7;
			polygon[i++] = y + 9;
			polygon[i++] = x + 5;
			polygon[i++] = y + 7;
			polygon[i++] = x + 4;
			polygon[i++] = y + 7;
			polygon[i++] = x + 2;
			polygon[i++] = y + 9;
			polygon[i++] = x;
			polygon[i++] = y + 9;
			polygon[i++] = x;
			polygon[i++] = y + 7;
			polygon[i++] = x + 2;
			polygon[i++] = y + 5;
			polygon[i++] = x + 2;
			polygon[i++] = y + 4;
			polygon[i++] = x;
			polygon[i++] = y + 2;
			// Allocated per paint and disposed right after filling, so no colour outlives the
			// paint.
			Color fill = new Color(display, CLOSE_FILL);
			gc.setBackground(fill);
			gc.fillPolygon(polygon);
			fill.dispose();
			gc.setForeground(fg);
			gc.drawPolygon(polygon);
		} else {
			// draw the normal cross
			int[] polygon = new int[40];
			int i = 0;
			polygon[i++] = x;
			polygon[i++] = y;
			polygon[i++] = x + 2;
			polygon[i++] = y;
			polygon[i++] = x + 4;
			polygon[i++] = y + 2;
			polygon[i++] = x + 5;
			polygon[i++] = y + 2;
			polygon[i++] = x + 7;
			polygon[i++] = y;
			polygon[i++] = x + 9;
			polygon[i++] = y;
			polygon[i++] = x + 9;
			polygon[i++] = y + 2;
			polygon[i++] = x + 7;
			polygon[i++] = y + 4;
			polygon[i++] = x + 7;
			polygon[i++] = y + 5;
			polygon[i++] = x + 9;
			polygon[i++] = y + 7;
			polygon[i++] = x + 9;
			polygon[i++] = y + 9;
			polygon[i++] = x + 7;
			polygon[i++] = y + 9;
			polygon[i++] = x + 5;
			polygon[i++] = y + 7;
			polygon[i++] = x + 4;
			polygon[i++] = y + 7;
			polygon[i++] = x + 2;
			polygon[i++] = y + 9;
			polygon[i++] = x;
			polygon[i++] = y + 9;
			polygon[i++] = x;
			polygon[i++] = y + 7;
			polygon[i++] = x + 2;
			polygon[i++] = y + 5;
			polygon[i++] = x + 2;
			polygon[i++] = y + 4;
			polygon[i++] = x;
			polygon[i++] = y + 2;
			gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			gc.fillPolygon(polygon);
			gc.setForeground(fg);
			gc.drawPolygon(polygon);
		}
	}

	/**
	 * Overridden method to process updates on listed notification objects
	 */
	@Override
	public void processUpdate(UpdateEvent event) {
		// May be called off the UI thread; syncExec blocks the caller until the window has been
		// opened or refreshed.
		final Display display = Display.getDefault();
		final boolean isNotEmpty = event.getNotifications().length > 0;
		display.syncExec(new Runnable() {
			public void run() {
				// Any pending close is cancelled first, so a close from an earlier focus loss
				// cannot hide the new content.
				setShouldClose(false);
				// With no shell and a non-empty event, open builds the window through
				// createContents. Otherwise the list is refreshed and the ten-second countdown is
				// restarted.
				if (getShell() == null && isNotEmpty) {
					open();
					getShell().forceActive();
				} else {
					refresh();
					startCloseTask();
				}
			}
		});
	}

	public void bringToFront() {
		final Shell shell = getShell();
		// Needs an open shell; the window is un-minimised and made visible before it is activated.
		shell.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (shell.getMinimized()) {
					shell.setMinimized(false);
				}
				if (!shell.getVisible()) {
					setVisibility(true);
				}
				shell.forceActive();
			}
		});
	}

	public boolean isClosed() {
		// Window clears its shell reference when it closes, so this turns true after a close.
		return getShell() == null;
	}

	/**
	 * Method to start window close task
	 */
	public void startCloseTask() {
		// Each call restarts the countdown: the previous task is cancelled before a new one is
		// scheduled. If the scheduler is terminated, only the flag is set.
		this.setShouldClose(true);

		ScheduledExecutorService scheduler = Scheduler.getInstance();
		if (!scheduler.isTerminated()) {
			if (closeTask != null && !closeTask.isCancelled()) {
				closeTask.cancel(true);
			}
			closeTask = scheduler.schedule(new CloseWindowTask(this), CLOSE_SHELL_DELAY, TimeUnit.MILLISECONDS);
		}
	}

	public void stopListening() {
		// Detaches from the server it was registered with in the constructor.
		server.removeUpdateListener(this);
	}

	/**
	 * Overridden method to dispose allocated resources
	 */
	@Override
	public boolean close() {
		// The grey colour is disposed before the shell goes away, and only if it is not already
		// disposed.
		if (this.grayColor != null && !this.grayColor.isDisposed()) {
			this.grayColor.dispose();
		}
		return super.close();
	}

	/**
	 * Task, that is rescheduled each time when new notification has arrived.
	 */
	class CloseWindowTask extends TimerTask {
		private ExtendedNotificationWindow window;

		/**
		 * Constructor
		 * 
		 * @param window
		 */
		private CloseWindowTask(ExtendedNotificationWindow window) {
			this.window = window;
		}

		/**
		 * Run method
		 */
		public void run() {
			// Runs on the scheduler thread and rechecks the flag, since activation may have
			// cleared it after scheduling. The close itself is posted to the UI thread, and the
			// flag is reset afterwards.
			if (getShouldClose()) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (window != null) {
							Shell shell = getShell();
							if (shell != null) {
								shell.close();
								ExtendedNotificationWindow.this.setShouldClose(false);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Swaps the tray image every 500 ms on a pool thread until resetFlag is set or BLINK_TIMEOUT
	 * steps have passed, then leaves the marked image in place.
	 */
	private final class BlinkWorker extends SwtAsynchronWorker {
		private final Image tray_image8;
		private final Image tray_image_marked;
		private final Image tray_image16;

		private BlinkWorker(Image tray_image8, Image tray_image_marked, Image tray_image16) {
			super(false);
			this.tray_image8 = tray_image8;
			this.tray_image_marked = tray_image_marked;
			this.tray_image16 = tray_image16;
		}

		@Override
		public Object doAsynchron() {
			// Nothing to do if a reset happened before the worker started.
			if (resetFlag) {
				return null;
			}
			Display display = PlatformUI.getWorkbench().getDisplay();
			int i = 1;
			while (!resetFlag) {
				// With BLINK_TIMEOUT 4, steps 1 to 4 alternate between the small and the normal
				// image, and step 5 sets the marked image and returns.
				if (i > BLINK_TIMEOUT) {
					display.syncExec(new Runnable() {
						public void run() {
							trayItem.setImage(tray_image_marked);
						}
					});
					return null;
				}
				// Odd steps show the 8 pixel image and even steps the 16 pixel image; image
				// updates go through the display because the tray item belongs to the UI thread.
				if (i % 2 == 0 && trayItem != null) {
					display.asyncExec(new Runnable() {
						public void run() {
							trayItem.setImage(tray_image16);
						}
					});
				} else {
					display.asyncExec(new Runnable() {
						public void run() {
							trayItem.setImage(tray_image8);
						}
					});
				}
				i++;
				try {
					// An interrupt ends the blinking and leaves whichever image was set last.
					Thread.sleep(500);
					Thread.yield();
				} catch (InterruptedException e) {
					return null;
				}
			}
			return null;
		}
	}
}
