package com.belmemex.workplace.ui;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.Library;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Manages the Workplace icon in the system tray and minimizing to it.
 */
public class SystemTrayManager {
	private static final Image TRAY_IMAGE16 = ImageFactory.getImage(UIPropertiesHelper.getProperty("trayitem.image.16"));
	private static final Image TRAY_IMAGE_LOADING =	ImageFactory.getImage(WorkplacePlugin.getResourceString("SystemTrayManager.loading.image"));
	
	/**
	 * Single shared instance. The first getInstance call decides whether it starts in 'loading'
	 * mode (Display) or normal mode (window).
	 */
	private static SystemTrayManager self;
	/**
	 * Static, so isMinimizedToTray works without an instance.
	 */
	private static boolean isTrayed = false; // Belmemex is in 'tray mode' or not.

	private IWorkbenchWindow window = null;
	private Display display = null;
	private TrayItem trayItem;
	private Image trayItemImage;
	private Menu trayMenu;
	private MenuItem restoreMenuItem;
	private MenuItem exitMenuItem;
	private String tooltipMessage;
	
	private SystemTrayManager(IWorkbenchWindow windowOwner) {
		window = windowOwner;
		this.display = window.getShell().getDisplay();
		tooltipMessage = UIPropertiesHelper.getProperty("trayitem.tooltip");
		trayItemImage = TRAY_IMAGE16;
	}
	
	/**
	 * Used before any workbench window exists: the loading image and tooltip are shown, and there
	 * is no window yet for the popup menu.
	 */
	private SystemTrayManager(Display display) {
		window = null;
		this.display = display;
		tooltipMessage = WorkplacePlugin.getResourceString("SystemTrayManager.loading.tooltip");
		trayItemImage = TRAY_IMAGE_LOADING;
	}
	
	public static SystemTrayManager getInstance(IWorkbenchWindow windowOwner) {
		if (self == null) {
			self = new SystemTrayManager(windowOwner);
		}
		// Attaches the window to an instance first created from a Display.
		if (self.window == null)  self.window = windowOwner;
		
		return self;
	}
	
	/**
	 * This instance should be used in sequence with getInstance(IWorkbenchWindow windowOwner).
	 * @param display - Display object
	 * @return the instance of SystemTrayManager class
	 */
	public static SystemTrayManager getInstance(Display display) {
		if (self == null) {
			self = new SystemTrayManager(display);
		}

		return self;
	}
	
	/**
	 * @return boolean. true - window minimized to tray,
	 * 					false - window 'normal'
	 */
	public static boolean isMinimizedToTray() {
		return isTrayed;
	}
	
	/**
	 * Checks if we can get 'system tray' on this computer.
	 * 
	 * @return true if system tray is available
	 */
	public boolean isSystemTrayEnabled() {
		boolean isTrayEnabled = true;
		boolean isTrayAvailable = getDisplay().getSystemTray() != null;
		
		if (!isTrayAvailable) {
			isTrayEnabled = false;
		} else if (SystemHelper.isMac()) {
			// A failed native library load surfaces as an Error, not an Exception, hence catching
			// Throwable.
			try {
				/**
				 * On Mac the tray is only used when
				 *  the Cocoa library can be loaded.
				 */
				Library.loadLibrary("swt-cocoa");
			} catch(Throwable ex){
				isTrayEnabled = false;
			}
		}
		
		return isTrayEnabled;
	}
	
	/**
	 * Creates tray item, or show tray item and hides Workplace 'main' window.
	 */
	public void minimazeToTray() {
		// Calling this again while already trayed does nothing, and the window is never hidden
		// when there is no tray to restore it from.
		if (isTrayed || !isSystemTrayEnabled()) return;
		
		// The tray icon must exist before the shell is hidden, or the user has no way back.
		displayTrayItem();

		isTrayed = true;
		getWindow().getShell().setVisible(false);
	}
	
	/**
	 *  This method creates the item in the native System Tray
	 *  	for the icon allows to restore Workplace from trayed mode.
	 *  
	 *  It s safe to call this method many times.
	 */
	public void displayTrayItem() {
		// Only creates the icon when none exists or the old one was disposed.
		if (trayItem == null || trayItem.isDisposed()) {
			initTray();
			/**
			 * Do not show tray 'context menu' while there is no window.
			 */
			if (window != null)
				hookPopupMenu();
		}
	}
	
	public TrayItem getTrayItem() {
		return trayItem;
	}
	
	/**
	 * Init Tray item (icon in the system tray), set icon and tooltip.
	 */
	private void initTray() {
		trayItem = new TrayItem(getDisplay().getSystemTray(), SWT.NONE);
		trayItem.setImage(trayItemImage);
		trayItem.setVisible(true);
		
		trayItem.setToolTipText(tooltipMessage);
	}
		
	/**
	 * Add tray menu listener to tray Item
	 */
	private void hookPopupMenu() {
		createPopupMenu();

		/*
		 * Add listener to tray icon
		 * that show context menu when icon got mouse click
		 */
		trayItem.addListener (SWT.MenuDetect, new Listener () {
			// A menu disposed elsewhere is rebuilt on the next right-click before it is shown.
			public void handleEvent (Event e) {
				/*
				 * Recreate the menu if it was disposed.
				 */
				if (trayMenu == null || trayMenu.isDisposed()) {
					createPopupMenu();
				}
				trayMenu.setVisible(true);
			}
		});
		
		/*
		 * Add listener to tray icon
		 * that change window state when icon got double click
		 */
		trayItem.addListener (SWT.DefaultSelection, new Listener () {
			public void handleEvent (Event e) {
				restoreWindow();
			}
		});
	}

	/**
	 * Create tray "context" menu
	 */
	private void  createPopupMenu(){
		String restoreStr = UIPropertiesHelper.getProperty("trayitem.restore");
		String exitStr 	= UIPropertiesHelper.getProperty("trayitem.exit");
		
		Shell shell = getWindow().getShell();
		
		trayMenu = new Menu(shell, SWT.POP_UP);
		
		restoreMenuItem = new MenuItem(trayMenu, SWT.PUSH);
		restoreMenuItem.setText(restoreStr);
		restoreMenuItem.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				restoreWindow();
			}
		});
		
		exitMenuItem = new MenuItem(trayMenu, SWT.PUSH);
		exitMenuItem.setText (exitStr);
		exitMenuItem.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				// Quits only after ApplicationExit confirms.
				if(new ApplicationExit(getWindow()).exit()) {
					if (SystemHelper.isLinux()) {
						getWindow().close();
					} else {
						// On non-Linux systems the shell is made visible again before the quit
						// action runs.
						restoreWindow();
						ActionFactory.QUIT.create(getWindow()).run();
					}
				}
			}
		});

		trayMenu.setDefaultItem(restoreMenuItem);
	}

	/**
	 * Restore window and show it in active state (Put it on top/focus to it).
	 */
	public void restoreWindow() {
		// Cleared first so isMinimizedToTray reports the correct state while the shell is shown.
		isTrayed = false;
		
		Shell shell = getWindow().getShell();
		
		shell.setVisible(true);
		shell.setActive();
		shell.setFocus();
			
		// Un-minimizing comes after visibility and focus so the window returns at its normal size
		// and on top.
		shell.setMinimized(false);
	}
	
	/**
	 * Returns the workbench window, the active one if none is set
	 * @return window - workbench window
	 */
	private IWorkbenchWindow getWindow() {
		if (window == null) {
			// Falls back to the active workbench window when the instance was created from a
			// Display only.
			window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			
		}
		return window;
	}
	
	/**
	 * Returns SWT display object of the window
	 * @return display - SWT Display object
	 */
	private Display getDisplay() {
		// The display is fetched again from the window if the stored one is missing or disposed.
		if (display == null || display.isDisposed()) {
			display = getWindow().getShell().getDisplay();
		}
		
		return display;
	}
	
	/**
	 * Update tray item string names.
	 */
	public void updateTrayItem() {
		tooltipMessage = UIPropertiesHelper.getProperty("trayitem.tooltip");
		trayItem.setToolTipText(tooltipMessage);
		
		// Replace the "loading window image" with the normal one...
		trayItemImage = TRAY_IMAGE16;
		trayItem.setImage(trayItemImage);
		
		/**
		 * Recreate 'tray menu' with the current texts.
		 */
		if (trayMenu != null) {
			if (!trayMenu.isDisposed()) trayMenu.dispose();
			createPopupMenu();
		} else {
			hookPopupMenu();
		}
	}
}
