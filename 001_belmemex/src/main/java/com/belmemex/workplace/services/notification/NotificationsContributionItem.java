package com.belmemex.workplace.services.notification;

import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Status bar label that shows the notification count and opens or holds the notification window
 * while hovered.
 */
public class NotificationsContributionItem extends ContributionItem implements
		IUpdateListener {

	private static final String ID = "NotificationsItem"; //$NON-NLS-1$
	/**
	 * Created once at class load on the default display and shared by all instances.
	 */
	private static final Color BACKGROUND_COLOR = new Color(null, 255, 135, 25);

	private NotificationServer server;
	private CLabel label;
	private Font boldFont;
	private ExtendedNotificationWindow notificationWindow;

	private static NotificationsContributionItem instance = null;

	public NotificationsContributionItem(final NotificationServer server) {
		super(ID);
		this.server = server;
		this.server.addUpdateListener(this);

		// getInstance returns the most recently constructed item.
		instance = this;
	}

	public void setNotificationWindow(
			final ExtendedNotificationWindow notificationWindow) {
		this.notificationWindow = notificationWindow;
	}

	@Override
	public void fill(final Composite parent) {
		this.label = new CLabel(parent, SWT.SHADOW_IN);
		final StatusLineLayoutData labelGridData = new StatusLineLayoutData();

		labelGridData.heightHint = 24;
		this.label.setLayoutData(labelGridData);
		this.updateStatus(this.server.getNotifications().size());

		this.label.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(final MouseEvent e) {
				// Mouse events arrive on the UI thread, where syncExec runs the runnable
				// immediately.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (NotificationsContributionItem.this.notificationWindow != null) {
							NotificationsContributionItem.this.notificationWindow
									.setShouldClose(false);

							// Open only when something is pending and no shell exists yet.
							if (!NotificationsContributionItem.this.server
									.getNotifications().isEmpty()
									&& NotificationsContributionItem.this.notificationWindow
											.getShell() == null) {
								// Show the notification window if not opened
								// already
								NotificationsContributionItem.this.notificationWindow
										.open();
								NotificationsContributionItem.this.notificationWindow
										.bringToFront();
							}
						}
					}
				});

			}

			@Override
			public void mouseExit(final MouseEvent e) {
				// mouseEnter clears the close flag, so leaving the label normally starts the
				// window's close task.
				if (NotificationsContributionItem.this.notificationWindow != null
						&& !NotificationsContributionItem.this.notificationWindow
								.getShouldClose()) {
					NotificationsContributionItem.this.notificationWindow
							.startCloseTask();
				}
			}
		});
	}

	/**
	 * Adapts the look of the label with the notifications depending on the
	 * count of notifications
	 *
	 * @param count
	 *            number of notifications
	 */
	public void updateStatus(final int count) {
		// Display the count of notifications next to the icon
		this.label.setText(WorkplacePlugin
				.getResourceString("NotificationsContributionItem.label") //$NON-NLS-1$
				+ ": " + count); //$NON-NLS-1$

		// A non-zero count is highlighted orange, bold and enabled; zero falls back to the default
		// look.
		if (count != 0) {
			this.label.setBackground(BACKGROUND_COLOR);
			this.label.setEnabled(true);

			// set font to bold
			this.label.setFont(this.getBoldFont());

		} else {
			final Color bg = Display.getDefault().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND);
			this.label.setBackground(bg);
			this.label.setEnabled(false);

			// set font to the default one
			this.label.setFont(this.label.getParent().getFont());
		}
		// Pack to fit the new text width, then relayout the parent so neighbours shift.
		this.label.pack(); // reset the width of the control
		this.label.layout();
		this.label.getParent().layout();
	}

	/**
	 * Generates a bold font based on the default font.
	 *
	 * @return the generated font
	 */
	private Font getBoldFont() {
		// Copies the first font's data with the bold style added. The Font is created once and
		// disposed with the label; if there is no font data, the parent font is returned unchanged.
		if (this.boldFont != null && !this.boldFont.isDisposed()) {
			return this.boldFont;
		}
		final Font normalFont = this.label.getParent().getFont();
		final FontData[] fontDataArray = normalFont.getFontData();
		final FontData normalFontData = new FontData();
		Font fBold;

		if (fontDataArray.length > 0) {
			normalFontData.setHeight(fontDataArray[0].getHeight());
			normalFontData.setLocale(fontDataArray[0].getLocale());
			normalFontData.setName(fontDataArray[0].getName());
			normalFontData.setStyle(fontDataArray[0].getStyle() | SWT.BOLD);
			final Font font = new Font(this.label.getDisplay(), normalFontData);
			this.label.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(final DisposeEvent e) {
					font.dispose();
				}
			});
			fBold = this.boldFont = font;
		} else {
			fBold = normalFont;
		}

		return fBold;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void processUpdate(final UpdateEvent updateEvent) {
		this.updateStatus(updateEvent.getNotifications().length);
	}

	public static NotificationsContributionItem getInstance() {
		return instance;
	}
}
