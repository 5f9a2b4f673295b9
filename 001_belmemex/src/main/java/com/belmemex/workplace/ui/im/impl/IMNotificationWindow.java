package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.notification.INotification;
import com.belmemex.workplace.services.notification.IUpdateListener;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.UpdateEvent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Small popup that lists unread chat messages and pending server notifications as clickable
 * labels. It registers itself with the NotificationServer, so server updates can reopen it.
 */
public class IMNotificationWindow extends ApplicationWindow implements
		IUpdateListener {

	/**
	 * Delay in milliseconds (7.5 s) before a scheduled CloseWindowTask closes the shell.
	 */
	private static final int CLOSE_SHELL_DELAY = 7500;
	public static final int SHELL_WIDTH = 380;
	public static final int SHELL_HEIGHT = 150;

	IUIController guiController = null;

	NotificationServer server = null;

	int notificationCount = 0;
	

	boolean shouldClose = false;



	Color blueColor = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);

	Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

	MouseListener imLinkListener = new MouseListener() {

		@Override
		public void mouseDoubleClick(MouseEvent e) {

		}

		@Override
		public void mouseDown(MouseEvent e) {

			// A label's data is either an Integer chat id or an INotification, as set in
			// refreshMessages.
			Object data = ((Control) e.getSource()).getData();
			if (data instanceof Integer) {
				Integer chatId = (Integer) data;
				IMGUIController.getInstance().openExistingChatById(chatId);
				removeMessage(chatId);

			} else if (data instanceof INotification) {
				INotification nt = (INotification) data;
				server.processNotification(nt);
				notificationCount--;
				refreshMessages();

			}

			// The popup closes only after the last chat entry and the last notification have been
			// consumed.
			if (chatMessages.size() < 1 && notificationCount < 1) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if (getInstance() != null) {
							Shell shell = getShell();
							if (shell != null) {
								shell.close();
							}
						}
					}
				});
			}

		}

		@Override
		public void mouseUp(MouseEvent e) {

		}
	};

	Composite container;
	ScrolledComposite linkScrollComposite = null;
	Link messageLink;
	String message = "";
	Map<Integer, List<MessageVO>> chatMessages = Collections
			.synchronizedMap(new HashMap<Integer, List<MessageVO>>());
	
	
	public IMNotificationWindow(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Registers this window as a server update listener, so processUpdate can reopen it later.
	 */
	public IMNotificationWindow(IUIController aguiController, Shell parentShell) {
		super(parentShell);
		message = "";
		this.guiController = aguiController;
		server = NotificationServer.getInstance();
		server.addUpdateListener(this);
		this.setShellStyle(SWT.DIALOG_TRIM);

	}

	private IMNotificationWindow getInstance() {
		return IMNotificationWindow.this;
	}

	@Override
	protected void configureShell(Shell shell) {
		shell.setText("Belmemex Notifications");
		shell.setSize(SHELL_WIDTH, SHELL_HEIGHT);
		super.configureShell(shell);
		// Anchors the popup in the bottom-right corner of the display bounds. For example, on
		// 1920x1080 it goes to (1540, 930).
		Rectangle rect = Display.getDefault().getBounds();
		int x = rect.width - SHELL_WIDTH;
		int y = rect.height - SHELL_HEIGHT;
		shell.setLocation(x, y);
	}

	protected Control createContents(Composite parent) {
		container = new Composite(parent, SWT.NONE);

		FillLayout fl = new FillLayout(SWT.VERTICAL);
		fl.marginHeight = 0;
		fl.marginWidth = 0;
		container.setLayout(fl);
		return parent;
	}

	/**
	 * JFace has no shell before open() and clears it after close(), so both states count as
	 * closed.
	 */
	public boolean isClosed() {
		return getShell() == null;
	}

	/**
	 * Rebuilds every label from scratch and must run on the SWT UI thread. Each chat list is
	 * expected to be non-empty, and each chat is expected to have at least one user, because index
	 * 0 and the last element are read unconditionally.
	 */
	public void refreshMessages() {
		if (linkScrollComposite != null) {
			linkScrollComposite.dispose();
		}
		linkScrollComposite = new ScrolledComposite(container, SWT.BORDER
				| SWT.V_SCROLL);

		Composite linkComposite = new Composite(linkScrollComposite, SWT.NONE);

		FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		fillLayout.spacing = 3;

		linkComposite.setLayout(fillLayout);

		linkScrollComposite.setContent(linkComposite);

		GridData linkGD = new GridData();
		linkGD.widthHint = 360;
		Set<Integer> keys = chatMessages.keySet();
		for (Integer key : keys) {

			Label chatLabel = new Label(linkComposite, SWT.WRAP);
			chatLabel.setData(key);
			IUIController controller = IMGUIController.getInstance();
			List<MessageVO> chatList = chatMessages.get(key);
			MessageVO lastVO = chatList.get(chatList.size() - 1);
			List<UserVO> users = controller.getUserVOByChat(lastVO.getChat());
			String userName = users.get(0).getFullName();

			if (userName == null)
				userName = "";
			Date date = lastVO.getCreatedTime();
			String dateString = "";
			if (date != null) {
				dateString = DateFormat.getDateTimeInstance().format(date);
			}

			chatLabel.setText(dateString + " " + userName + " has "
					+ chatMessages.get(key).size() + " new messages.");
			chatLabel.setForeground(blueColor);
			chatLabel.setCursor(handCursor);
			chatLabel.addMouseListener(imLinkListener);

		}

		// The count is rebuilt from the server's current notifications, so the decrement in
		// mouseDown is only provisional until this loop runs.
		notificationCount = 0;
		for (INotification nt : server.getNotifications()) {
			Label ntLabel = new Label(linkComposite, SWT.WRAP);
			ntLabel.setData(nt);
			String dateString = DateFormat.getDateTimeInstance().format(
					nt.getDeliveryTime());
			ntLabel.setText(dateString + " " + nt.getMessage());
			ntLabel.setForeground(blueColor);
			ntLabel.setCursor(handCursor);
			ntLabel.addMouseListener(imLinkListener);
			notificationCount++;
		}

		Point size = linkComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		linkComposite.setSize(size);
		linkScrollComposite.setSize(size);

		container.layout();
		if (!shouldClose)
			shouldClose = true;
		// Each refresh starts a new timer. Its task closes the shell CLOSE_SHELL_DELAY ms later if
		// shouldClose is still set.
		Timer t = new Timer();
		t.schedule(new CloseWindowTask(), CLOSE_SHELL_DELAY);
	}

	public void bringToFront() {
		// Requires an open window, because the display is taken from the shell.
		final Shell shell = getShell();
		shell.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				if (shell.getMinimized()) {
					shell.setMinimized(false);
				}
				shell.forceActive();

			}
		});
	}

	/**
	 * Appends to the chat's existing list or starts a new one, then redraws. Call this on the UI
	 * thread.
	 */
	public void addMessage(ChatVO chatVO, MessageVO messageVO) {
		Integer chatId = chatVO.getId();
		List<MessageVO> list = new ArrayList<MessageVO>();
		if (chatMessages.containsKey(chatId)) {
			list = chatMessages.get(chatId);
		}
		list.add(messageVO);
		chatMessages.put(chatId, list);
		refreshMessages();
	}

	public void removeMessage(Integer chatId) {
		chatMessages.remove(chatId);
		refreshMessages();
	}

	/**
	 * Does not redraw. Labels for the cleared chats stay visible until the next refresh.
	 */
	public void clearData() {
		chatMessages.clear();
	}

	public void processUpdate(UpdateEvent updEvent) {
		// Updates with no notifications are ignored. Otherwise the window is opened if needed and
		// redrawn on the UI thread.
		if (updEvent.getNotifications().length > 0) {
			Display display = Display.getDefault();
			final Shell shell = getShell();

			display.syncExec(new Runnable() {
				public void run() {
					if (shell == null) {
						open();
					}
					refreshMessages();
				}
			});
		}
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		IMNotificationWindow nw = new IMNotificationWindow(
				IMGUIController.getInstance(), null);
		nw.setBlockOnOpen(true);
		nw.open();
	}

	/**
	 * Runs on the timer's own thread, so the shell is closed through syncExec on the display
	 * thread. shouldClose is reset only if a shell was actually closed.
	 */
	class CloseWindowTask extends TimerTask {

		@Override
		public void run() {

			if (shouldClose) {
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						if (getInstance() != null) {
							Shell shell = getShell();
							if (shell != null) {
								shell.close();
								shouldClose = false;
							}
						}
					}
				});
			}
		}
	}
}
