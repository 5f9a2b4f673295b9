/*
 * Shows a borderless popup anchored to the parent shell's bottom-right corner that lists the
 * server's notifications as clickable date and message label pairs, and flashes the system tray
 * icon when notifications arrive. The server calls processUpdate on each change, which runs
 * refresh: it rebuilds the scrolled list, packs and repositions the shell, shows it and restarts
 * the hide timer. The hide timer (CloseTaskWorker) and the tray blink loop (BlinkWorker) run on
 * the thread pool and reach widgets only through the display's asyncExec or syncExec. resetFlag is
 * shared by refresh, resetTrayItem and the blink loop: it is false while the tray icon is flagged
 * and true once the icon is restored. Moving the pointer into the top-right 18-pixel square
 * highlights a drawn close mark, and clicking there hides the shell.
 */
package com.belmemex.workplace.services.notification;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.workplace.thread.SwtAsynchronWorker;
import com.belmemex.workplace.thread.SwtAsynchronWorkerAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.SystemTrayManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

public class NotificationWindow extends Window implements IUpdateListener {
	/**
	 * Gaps in pixels between the popup and the parent shell's right and bottom edges, applied by
	 * getInitialLocation.
	 */
	private static final int RIGHT_MARGIN = 12;
	private static final int BOTTOM_MARGIN = 30;

	/**
	 * The width caps how wide a message label may grow next to its date label; the height caps the
	 * scrolled list, and taller content scrolls.
	 */
	private static final int WINDOW_WIDTH = 400;
	private static final int WINDOW_HEIGHT = 200;
	/**
	 * Fill of the close mark while the pointer is over it; drawClose builds a Color from it on
	 * each paint and disposes it right after filling.
	 */
	private static final RGB CLOSE_FILL = new RGB(252, 160, 160);

	/**
	 * The 16 and 8 images alternate while blinking, the marked image is left once the blink count
	 * passes BLINK_TIMEOUT, and resetTrayItem restores the 16 image.
	 */
	private static final Image TRAY_IMAGE16 = ImageFactory.getImage(UIPropertiesHelper
			.getProperty("trayitem.image.16"));
	private static final Image TRAY_IMAGE8 = ImageFactory.getImage(UIPropertiesHelper
			.getProperty("trayitem.image.8"));
	private static final Image TRAY_IMAGE_MARKED = ImageFactory.getImage(UIPropertiesHelper
			.getProperty("trayitem.image.marked"));
	/**
	 * Number of half-second blink steps before the icon settles on the marked image; a non-numeric
	 * property throws NumberFormatException here and fails class initialization.
	 */
	private static int BLINK_TIMEOUT = Integer.parseInt(UIPropertiesHelper
			.getProperty("trayitem.timeout"));

	/**
	 * Resource key looked up through WorkplacePlugin, not the tooltip text itself.
	 */
	private static final String TRAY_TOOLTIP = "TrayMessage";

	/**
	 * True when the tray icon is in its normal state; set false by refresh before blinking starts,
	 * and back to true by resetTrayItem, which also ends the blink loop.
	 */
	private boolean resetFlag = true;

	private Composite container;
	private ScrolledComposite labelList;

	private NotificationServer server;
	/**
	 * Guards refresh so open() is only called on its first run.
	 */
	private boolean isOpened;

	private Cursor handCursor;
	private TrayItem trayItem;

	/**
	 * Tooltip the tray item had when it was first obtained, put back by resetTrayItem.
	 */
	private String defaultTrayTooltip;
	/**
	 * Whether the pointer is inside the close square; drawClose picks the fill from it and the
	 * mouse handlers redraw only when it changes.
	 */
	private boolean isCloseImageSelected;

	/**
	 * The current hide timer; refresh and mouse exit cancel a running one before starting a
	 * replacement.
	 */
	private CloseTaskWorker closeTask = null;

	/**
	 * Kept so the next tray setup removes the previous listener before adding a new one, avoiding
	 * duplicate handlers on the shared tray item.
	 */
	private SelectionAdapter traySelectionListener;

	private static Log log = LogService.getLog(NotificationWindow.class);

	public NotificationWindow(final Shell parentShell,
			final NotificationServer server) {
		super(parentShell);
		this.server = server;

		// SWT.NONE gives the shell no title bar or border.
		this.setShellStyle(SWT.NONE);

		this.server.addUpdateListener(this);
	}

	/**
	 * Builds the container with its title, hand cursor, parent-tracking and mouse listeners, and
	 * the paint listener for the close mark, then fills the list through refresh.
	 */
	@Override
	protected Control createContents(final Composite parent) {
		// Create the main container
		this.container = new Composite(parent, SWT.NONE);

		// Set layout on the container to arrange the children vertically
		final GridLayout containerLayout = new GridLayout();
		containerLayout.numColumns = 1;
		this.container.setLayout(containerLayout);
		this.container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create the title for the notification
		final CLabel label = new CLabel(this.container, SWT.LEFT);
		label.setText(WorkplacePlugin
				.getResourceString("Notification.window.title"));

		// Initialize the hand cursor and set it to be disposed
		this.handCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		// A Cursor holds an operating system resource, so it is released together with the shell.
		this.getShell().addDisposeListener(new DisposeListener() {

			public void widgetDisposed(final DisposeEvent e) {
				if (NotificationWindow.this.handCursor != null) {
					NotificationWindow.this.handCursor.dispose();
				}
			}
		});

		// Add the listener over the parent shell to reposition this window when
		// the parent changes
		final Composite parentShell = this.getShell().getParent();
		// Keeps the popup pinned to the parent's bottom-right corner whenever the parent moves or
		// resizes.
		final ControlListener parentListener = new ControlListener() {
			@Override
			public void controlMoved(final ControlEvent e) {
				NotificationWindow.this.reposition();
			}

			@Override
			public void controlResized(final ControlEvent e) {
				NotificationWindow.this.reposition();
			}

		};
		parentShell.addControlListener(parentListener);
		// Unhooks the parent listener on dispose so the parent no longer calls reposition on a
		// disposed window.
		this.getShell().addDisposeListener(new DisposeListener() {

			public void widgetDisposed(final DisposeEvent e) {
				if (!parentShell.isDisposed()) {
					parentShell.removeControlListener(parentListener);
				}
			}
		});

		this.container.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(final MouseEvent event) {
			}

			@Override
			public void mouseExit(final MouseEvent event) {
				// Leaving the container restarts the hide timer, so the popup stays up for the
				// full timeout after the pointer goes away.
				if (!NotificationWindow.this.container.getBounds().contains(
						event.x, event.y)) {
					if (NotificationWindow.this.closeTask != null
							&& NotificationWindow.this.closeTask.isRunning()) {
						NotificationWindow.this.closeTask.setCanceled(true);
					}
					NotificationWindow.this.closeTask = new CloseTaskWorker(
							getShell(), false);
					try {
						ThreadPool
								.getInstance()
								.performWork(
										NotificationWindow.this.closeTask,
										SwtAsynchronWorkerAdapter.class);
					} catch (final Exception e1) {
						log.error("mouseExit()", e1); //$NON-NLS-1$
					}
					// Clears the close highlight and repaints only the 18 by 18 square.
					if (NotificationWindow.this.isCloseImageSelected) {
						NotificationWindow.this.isCloseImageSelected = false;
						final Rectangle boundsClose = NotificationWindow.this.container
								.getBounds();
						boundsClose.x = boundsClose.x + boundsClose.width - 18;
						boundsClose.width = 18;
						boundsClose.height = 18;
						NotificationWindow.this.container.redraw(
								boundsClose.x, boundsClose.y, boundsClose.width,
								boundsClose.height, false);
					}
				}
			}
		});

		this.container.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(final MouseEvent e) {

				final Rectangle boundsClose = NotificationWindow.this.container
						.getBounds();
				// Close square at the container's right edge: with bounds x 5 and width 300 it
				// spans x 287 to 304 and 18 pixels down from bounds.y.
				boundsClose.x = boundsClose.x + boundsClose.width - 18;
				boundsClose.width = 18;
				boundsClose.height = 18;

				final boolean isInside = boundsClose.contains(e.x, e.y);
				// Redraws only when the pointer crosses the square's edge, not on every move.
				if (isInside != NotificationWindow.this.isCloseImageSelected) {
					NotificationWindow.this.isCloseImageSelected = isInside;
					NotificationWindow.this.container.redraw(boundsClose.x,
							boundsClose.y, boundsClose.width,
							boundsClose.height, false);
				}
			}
		});

		this.container.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent event) {

				final Rectangle boundsClose = NotificationWindow.this.container
						.getBounds();
				boundsClose.x = boundsClose.x + boundsClose.width - 18;
				boundsClose.width = 18;
				boundsClose.height = 18;

				// A click hides the shell rather than closing it, so the window stays registered
				// and the next refresh shows it again.
				if (boundsClose.contains(event.x, event.y)) {
					NotificationWindow.this.isCloseImageSelected = false;
					NotificationWindow.this.getShell().setVisible(false);
				}
			}
		});

		this.container.addPaintListener(new PaintListener() {

			public void paintControl(final PaintEvent pe) {
				final GC gc = pe.gc;
				NotificationWindow.this.drawClose(gc);
			}
		});

		// Populate the notification list
		this.refresh();

		return this.container;
	}

	/**
	 * Adds two grid cells per notification: a date label and a wrapping message label. Error types
	 * are red and all others, including a null type, blue. Both labels carry the notification as
	 * data and share openMouseAdapter and the hand cursor.
	 */
	private void fillNotifications(final Composite parent) {
		final List notifications = this.server.getNotifications();
		for (int i = 0; i < notifications.size(); i++) {
			final INotification notification = (INotification) notifications
					.get(i);

			int color = SWT.COLOR_BLUE;
			final NotificationType type = notification.getType();
			if ((type != null) && type.equals(NotificationType.ERROR)) {
				color = SWT.COLOR_RED;
			}

			// Create the label with the time and date
			final Label time = new Label(parent, SWT.LEFT);
			// DateFormat.getInstance uses the default locale's short date and time style.
			final String dateText = DateFormat.getInstance().format(
					notification.getDeliveryTime());
			time.setText(dateText);
			time.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
			time.setForeground(Display.getDefault().getSystemColor(color));
			time.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			time.setData(notification);
			time.addMouseListener(this.openMouseAdapter);
			time.setCursor(this.handCursor);

			// Width left for the message: with a 120-pixel date label, wMax is 280, so a 350-pixel
			// message gets widthHint 280 and wraps.
			final int wMax = WINDOW_WIDTH - time.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
			final Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
			label.setForeground(Display.getDefault().getSystemColor(color));
			label.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
			label.setText(notification.getMessage());

			final Point pSize = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (pSize.x > wMax) {
				pSize.x = wMax;
			}

			final GridData labelGridData = new GridData(GridData.FILL_HORIZONTAL);
			labelGridData.widthHint = pSize.x;
			label.setLayoutData(labelGridData);

			label.setData(notification);
			label.addMouseListener(this.openMouseAdapter);
			label.setCursor(this.handCursor);
			label.pack();
		}
	}

	/**
	 * Uses the shell's current size, so after pack the popup grows up and left from its fixed
	 * corner.
	 */
	private void reposition() {
		final Point shellSize = this.getShell().getSize();
		this.getShell().setLocation(this.getInitialLocation(shellSize));
	}

	/**
	 * Rebuilds the popup from the server's current list; an empty list hides it instead and
	 * restores the tray icon if it was flagged.
	 */
	public void refresh() {
		if (!this.isOpened) {
			this.getShell().setSize(0, 0);
			this.open();
			this.isOpened = true;
		}

		if (this.server.getNotifications().isEmpty()) {
			// On a Mac the tray is never touched; elsewhere a false resetFlag means the icon is
			// still flagged and must be restored.
			if (!SystemHelper.isMac() && !this.resetFlag) {
				this.resetTrayItem();
			}
			this.setVisibility(false);
			return;
		}

		// Tray setup runs on the first notification or after a reset; while the icon is still
		// flagged, later updates only rebuild the list and start no second blink worker.
		if (!SystemHelper.isMac()
				&& ((this.trayItem == null) || this.resetFlag)) {
			try {
				PlatformUI.getWorkbench().getDisplay();
				// Takes the tray item again if it was disposed, and records its tooltip at that
				// moment.
				if ((this.trayItem == null) || this.trayItem.isDisposed()) {
					final SystemTrayManager systemTrayManager = SystemTrayManager
							.getInstance(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow());
					this.trayItem = systemTrayManager.getTrayItem();
					this.defaultTrayTooltip = this.trayItem.getToolTipText();
				}

				// tooltip
				this.trayItem.setToolTipText(WorkplacePlugin.getResourceString(TRAY_TOOLTIP));
				// Cleared before the worker starts, since the worker returns at once while
				// resetFlag is true.
				this.resetFlag = false;

				final BlinkWorker blinkWork = new BlinkWorker(TRAY_IMAGE8, TRAY_IMAGE_MARKED, TRAY_IMAGE16);
				// start the blinking
				try {
					ThreadPool.getInstance().performWork(blinkWork, SwtAsynchronWorkerAdapter.class);
				} catch (final Exception e) {
					log.error("run()", e);
				}

				if (this.traySelectionListener != null) {
					this.trayItem.removeSelectionListener(this.traySelectionListener);
				}
				// A tray click restores the workbench window if it is minimized to the tray, and
				// restores the icon when no notifications remain.
				this.traySelectionListener = new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						if (SystemTrayManager.isMinimizedToTray()) {
							final SystemTrayManager systemTrayManager = SystemTrayManager
									.getInstance(activeWorkbenchWindow);
							systemTrayManager.restoreWindow();
						}
						if (NotificationWindow.this.server
								.getNotifications().isEmpty()) {
							NotificationWindow.this.resetTrayItem();
						}
					}
				};
				this.trayItem.addSelectionListener(this.traySelectionListener);
			} catch (final Exception e) {
			}
		}

		// Check if the labelList has already been populated and dispose it if
		// so
		if ((this.labelList != null) && !this.labelList.isDisposed()) {
			this.labelList.dispose();
		}

		this.labelList = new ScrolledComposite(this.container, SWT.V_SCROLL);
		this.labelList.setExpandVertical(true);
		final GridLayout labelListLayout = new GridLayout();
		labelListLayout.marginHeight = 0;
		labelListLayout.marginWidth = 0;
		labelListLayout.numColumns = 1;
		this.labelList.setLayout(labelListLayout);

		// Fill the notifications and create the labels in which will be put
		// notifications
		final Composite labelHolder = new Composite(this.labelList, SWT.NONE);
		final GridLayout labelHolderLayout = new GridLayout();
		labelHolderLayout.numColumns = 2;
		labelHolderLayout.horizontalSpacing = 4;
		labelHolderLayout.verticalSpacing = 4;
		labelHolder.setLayout(labelHolderLayout);
		this.fillNotifications(labelHolder);

		this.labelList.setContent(labelHolder);

		// Compute the size of the content of the label list
		final Point labelHolderSize = labelHolder.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		labelHolder.setSize(labelHolderSize);
		this.labelList.setMinSize(labelHolderSize);
		// List height follows the content up to WINDOW_HEIGHT: content 350 high gives a 200-high
		// scrolling list, content 120 high a 120-high list.
		int compositeHeight = labelHolderSize.y;
		if (compositeHeight > WINDOW_HEIGHT) {
			compositeHeight = WINDOW_HEIGHT;
		}

		final GridData scrollGridData = new GridData();
		scrollGridData.widthHint = labelHolderSize.x;
		scrollGridData.heightHint = compositeHeight;
		this.labelList.setLayoutData(scrollGridData);

		// Scroll to the bottom of the list
		this.labelList.getVerticalBar().setSelection(
				this.labelList.getVerticalBar().getMaximum());

		// Layout and pack shrink the shell to the new content; repositioning must follow pack
		// because the location depends on the size.
		this.container.layout();
		this.getShell().pack();
		this.reposition();

		this.setVisibility(true);

		// Each refresh replaces the hide timer, giving the popup a fresh full timeout.
		if (this.closeTask != null && this.closeTask.isRunning()) {
			this.closeTask.setCanceled(true);
		}

		this.closeTask = new CloseTaskWorker(getShell(), false);
		try {
			ThreadPool.getInstance().performWork(this.closeTask, SwtAsynchronWorkerAdapter.class);
		} catch (final Exception e1) {
			log.error("mouseExit()", e1); //$NON-NLS-1$
		}
	}

	/**
	 * Setting resetFlag ends the blink loop at its next check; the image and tooltip go back to
	 * their defaults.
	 */
	private void resetTrayItem() {
		this.resetFlag = true;
		this.trayItem.setImage(TRAY_IMAGE16);
		this.trayItem.setToolTipText(this.defaultTrayTooltip);
	}

	/**
	 * Queued with asyncExec so the change runs on the UI thread after the current event; the null
	 * check skips a window whose shell is gone.
	 */
	private void setVisibility(final boolean visibility) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (NotificationWindow.this.getShell() != null) {
					NotificationWindow.this.getShell().setVisible(visibility);
				}
			}
		});
	}

	/**
	 * Returns the initial location in which the window should be placed
	 */
	@Override
	protected Point getInitialLocation(final Point initialSize) {

		// With parent bounds (100, 50, 800, 600) and size 400 by 250, the popup lands at x 100 +
		// 800 - 400 - 12 = 488 and y 50 + 600 - 250 - 30 = 370.
		final Rectangle parentBounds = this.getShell().getParent().getBounds();
		return new Point(parentBounds.x + parentBounds.width - initialSize.x
				- RIGHT_MARGIN, parentBounds.y + parentBounds.height
				- initialSize.y - BOTTOM_MARGIN);
	}

	/**
	 * Draws a 20-vertex cross inside a 9 by 9 box offset by (3, 4) in the close square, filled
	 * pink while selected and white otherwise, outlined in the container's foreground color.
	 */
	void drawClose(final GC gc) {

		final Display display = this.container.getDisplay();

		final Rectangle boundsClose = this.container.getBounds();
		boundsClose.x = boundsClose.x + boundsClose.width - 18;
		boundsClose.width = 18;

		final int xBase = boundsClose.x + 3;
		final int yBase = boundsClose.y + 4;

		final Color borderColor = this.container.getForeground();
		if (this.isCloseImageSelected) {
			final int[] pointArray = { xBase, yBase, xBase + 2, yBase,
					xBase + 4, yBase + 2, xBase + 5, yBase + 2, xBase + 7,
					yBase, xBase + 9, yBase, xBase + 9, yBase + 2, xBase + 7,
					yBase + 4, xBase + 7, yBase + 5, xBase + 9, yBase + 7,
					xBase + 9, yBase + 9, xBase + 7, yBase + 9, xBase + 5,
					yBase + 7, xBase + 4, yBase + 7, xBase + 2, yBase + 9,
					xBase, yBase + 9, xBase, yBase + 7, xBase + 2, yBase + 5,
					xBase + 2, yBase + 4, xBase, yBase + 2 };
			final Color bgColor = new Color(display, CLOSE_FILL);
			gc.setBackground(bgColor);
			gc.fillPolygon(pointArray);
			bgColor.dispose();

			gc.setForeground(borderColor);
			gc.drawPolygon(pointArray);
		} else {
			final int[] pointArray = { xBase, yBase, xBase + 2, yBase,
					xBase + 4, yBase + 2, xBase + 5, yBase + 2, xBase + 7,
					yBase, xBase + 9, yBase, xBase + 9, yBase + 2, xBase + 7,
					yBase + 4, xBase + 7, yBase + 5, xBase + 9, yBase + 7,
					xBase + 9, yBase + 9, xBase + 7, yBase + 9, xBase + 5,
					yBase + 7, xBase + 4, yBase + 7, xBase + 2, yBase + 9,
					xBase, yBase + 9, xBase, yBase + 7, xBase + 2, yBase + 5,
					xBase + 2, yBase + 4, xBase, yBase + 2 };

			gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			gc.fillPolygon(pointArray);
			gc.setForeground(borderColor);
			gc.drawPolygon(pointArray);
		}
	}

	/**
	 * The event's contents are not used; refresh reads the list from the server again.
	 */
	@Override
	public void processUpdate(final UpdateEvent updateEvent) {
		this.refresh();
	}

	private class LabelMouseTrackListener implements MouseTrackListener {
		private Control time;
		private Control label;

		public LabelMouseTrackListener(final Control time, final Control label) {
			this.label = label;
			this.time = time;
		}

		@Override
		public void mouseEnter(final MouseEvent e) {
			this.label.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
			this.time.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
		}

		@Override
		public void mouseExit(final MouseEvent e) {
			this.label.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
			this.time.setBackground(Display.getDefault().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
		}

		@Override
		public void mouseHover(final MouseEvent e) {
		}
	}

	/**
	 * Shared by every label; it reads the notification stored in the clicked widget's data and
	 * passes it to the server singleton for processing.
	 */
	private MouseAdapter openMouseAdapter = new MouseAdapter() {
		@Override
		public void mouseDown(final MouseEvent event) {
			final INotification notification = (INotification) ((Control) event
					.getSource()).getData();

			NotificationServer.getInstance().processNotification(notification);
		}
	};

	/**
	 * Unregisters first so updates stop calling refresh on a closing shell.
	 */
	@Override
	public boolean close() {
		this.server.removeUpdateListener(this);
		return super.close();
	}

	/**
	 * Sleeps HIDE_TIMEOUT milliseconds (300000, five minutes), then hides the shell unless
	 * canceled. Canceling only sets a flag: the thread still sleeps the full time and then returns
	 * without hiding.
	 */
	private final class CloseTaskWorker extends SwtAsynchronWorker {
		private static final int HIDE_TIMEOUT = 300000;
		private boolean canceled = false;
		private Shell shell = null;

		public CloseTaskWorker() {
		}

		public CloseTaskWorker(final Shell shell, final boolean async) {
			super(async);
			this.shell = shell;
		}

		@Override
		public Object doAsynchron() {

			try {
				Thread.sleep(HIDE_TIMEOUT);
				Thread.yield();
			} catch (final Exception e) {
				log.debug("CloseTask.doAsynchron()", e); //$NON-NLS-1$
			}

			if (this.isCanceled()) {
				return null;
			}

			// The worker runs on a pool thread, so hiding the shell is queued on the UI thread.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						CloseTaskWorker.this.shell.setVisible(false);
					} catch (final Exception e) {
					}
				}
			});

			return null;
		}

		public boolean isCanceled() {
			return this.canceled;
		}

		public void setCanceled(final boolean canceled) {
			this.canceled = canceled;
		}
	}

	/**
	 * Alternates the tray icon between the 8 and 16 images every 500 ms until resetFlag turns
	 * true. With BLINK_TIMEOUT 6, steps 1 to 6 alternate and step 7 sets the marked image and
	 * returns, about three seconds in all.
	 */
	private final class BlinkWorker extends SwtAsynchronWorker {
		private final Image tray_image8;
		private final Image tray_image_marked;
		private final Image tray_image16;

		private BlinkWorker(final Image tray_image8,
				final Image tray_image_marked, final Image tray_image16) {
			super(false);
			this.tray_image8 = tray_image8;
			this.tray_image_marked = tray_image_marked;
			this.tray_image16 = tray_image16;
		}

		@Override
		public Object doAsynchron() {
			// A reset made before the worker starts leaves the icon untouched.
			if (this.isResetFlag()) {
				return null;
			}

			final Display display = PlatformUI.getWorkbench().getDisplay();

			for (int i = 1; !this.isResetFlag(); i++) {
				if (i > BLINK_TIMEOUT) {
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							NotificationWindow.this.trayItem.setImage(TRAY_IMAGE_MARKED);
						}
					};
					// syncExec waits until the marked image is set before the worker ends.
					display.syncExec(runnable);
					return null;
				} else if (((i % 2) == 0)
						&& (NotificationWindow.this.trayItem != null)) {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							NotificationWindow.this.trayItem.setImage(TRAY_IMAGE16);
						}
					});
				} else {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							NotificationWindow.this.trayItem.setImage(TRAY_IMAGE8);
						}
					});
				}
				try {
					Thread.sleep(500);
					Thread.yield();
				} catch (final InterruptedException e) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Read fresh on each loop pass so a reset from the UI thread stops the blinking.
		 */
		private boolean isResetFlag() {
			return NotificationWindow.this.resetFlag;
		}
	}
}
