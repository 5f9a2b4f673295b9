package com.belmemex.workplace.services;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.platforms.win32.FlashWindow;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.notification.INotification;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.OpenObjectAction;
import com.belmemex.workplace.ui.preferences.IPreferenceConstants;
import com.belmemex.workplace.util.SoundAlertHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Implements INotificationService interface. Performs alerts and operations
 * with sounds and window flashing.
 * 
 * @see INotification
 */
public class AlertHelperService implements INotificationService {
  /** Singleton instance. */
  private static AlertHelperService singleton;

  /** Preference store with propeties. */
  private static final IPreferenceStore preferenceStore = WorkplacePlugin
      .getDefault().getPreferenceStore();

  /** Flag indicates that this OC on Windows. */
  private static boolean isWin = false;

  /** The last notification time. */
  private static long lastNotificationTime = Long.MIN_VALUE;

  /** Service's id. */
  static final String SERVICE_ID = "INotificationService<AlertHelperService>"; //$NON-NLS-1$

  static {
    if (SystemHelper.isWin()) {
      isWin = true;
    }
  }
  
  /** Gets single instance */
  public synchronized static AlertHelperService getInstance() {
    // Synchronized so that exactly one instance is created. It is registered with the notification
    // server once, on first creation.
    if (singleton == null) {
      singleton = new AlertHelperService();
      NotificationServer.getInstance().registerNotificationService(singleton);
    }
    return singleton;
  }

  /**
   * Fires workplace alert.
   * 
   * @param adapter
   *            the dynamic space adapter
   * @param event
   *            the object change event
   */
  public void fireWorkplaceAlert(IDynamicSpaceAdapter adapter,
      ObjectAfterChangeEvent event) {
    // Level 0 alerts on every change, and level 1 only while the dynamic space is open. Any other
    // level is silent. Case 1 falls through into default, which only breaks.
    if (adapter != null && !isDisabled()) {
      switch (getAlertLevel()) {
      case IPreferenceConstants.ALERT_LEVEL_FULL:
        performAlert(adapter, event);
        break;
      case IPreferenceConstants.ALERT_LEVEL_ACTIVE:
        if (adapter.isDynamicSpaceOpen()) {
          performAlert(adapter, event);
        }
      default:
        break;
      }
    }
  }

  /**
   * Performs an alert.
   * 
   * @param adapter
   *            the DS adapter
   * @param event
   *            the object change event
   */
  private void performAlert(final IDynamicSpaceAdapter adapter,
      final ObjectAfterChangeEvent event) {
    // Sound and content alerts are independent. The sound plays whenever it is enabled, even when
    // the interval check suppresses the notification.
    if (!isSoundAlertDisabled()) {
      SoundAlertHelper.playSoundForObject(UIPropertiesHelper.getProperty(
          "alert.sound.new.content"), event.getObject());
    }
    // isIntervalPassed runs only when content alerts are on, so the last-notification time does
    // not advance while they are disabled.
    if (!isContentAlertDisabled() && isIntervalPassed()) {
      performNotification(adapter, event);
    }
  }

  /**
   * Performs a notification.
   * 
   * @param adapter
   *            the DS adapter
   * @param event
   *            the object change event
   */
  private void performNotification(final IDynamicSpaceAdapter adapter,
      final ObjectAfterChangeEvent event) {
    Shell shellToFlash = null;
    // Gets a shell for performing notification
    final IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
        .getWorkbenchWindows();
    // Takes the first workbench window that has a shell. It stays null when there is none, and
    // then flashWindow returns false.
    for (IWorkbenchWindow window : windows) {
      shellToFlash = window.getShell();
      if (shellToFlash != null) {
        break;
      }
    }
    final Shell currentShell = shellToFlash;
    final Display defaultDisplay = Display.getDefault();
    // Deferred to the UI thread because getActiveShell and the notification have to run there.
    defaultDisplay.asyncExec(new Runnable() {

      // Nothing happens while the application has an active shell. When the window can be flashed,
      // flashing replaces the popup notification.
      @Override
      public void run() {
        // Only when the application has no active shell
        if (defaultDisplay.getActiveShell() == null) {
          // Performs window flasshing/blinking
          if (!flashWindow(currentShell)) {
            // A notification is registered only when the object's connection belongs to a dynamic
            // space.
            IObject object = event.getObject();
            final DynamicSpace dynamicSpace = object.getConnection()
                .getDynamicSpace();
            if (dynamicSpace != null) {
              int operation = event.getAction();
              // Default message for an updated object
              String message = WorkplacePlugin
                  .getResourceString("Notification.content.message.update"); //$NON-NLS-1$
              // For different operation change message
              switch (operation) {
              // Every other action code keeps the update message set above. Case 2 is last, so it
              // needs no break.
              case 0: // added
                message = WorkplacePlugin
                    .getResourceString("Notification.content.message.add"); //$NON-NLS-1$
                break;
              case 2: // deleted
                message = WorkplacePlugin
                    .getResourceString("Notification.content.message.delete"); //$NON-NLS-1$
              }
              // The caption is the class caption followed by the object in quotes, e.g. Document
              // "Plan".
              StringBuilder caption = new StringBuilder(object
                  .getClassDescriptor().getCaption());
              caption.append(" \"").append(object.toString()).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
              final INotification notif = new DynamicSpaceContentChangeNotification(
                  SERVICE_ID, dynamicSpace.getId().toString(), object
                      .getId().toString(), dynamicSpace.getName(), caption
                      .toString(), message);
              NotificationServer.getInstance().registerNotification(notif);
            }
          }
        }
      }
    });
  }

  /**
   * Performs a blinking/flashing operation.
   * 
   * @param shellToFlash
   *            the given shell
   * @return true if flashed
   */
  public boolean flashWindow(final Shell shellToFlash) {
    // Flashing is attempted only on Windows and only with a live shell. True means the flash was
    // scheduled, not that it ran.
    if (isWin && shellToFlash != null && !shellToFlash.isDisposed()) {
      shellToFlash.getDisplay().asyncExec(new Runnable() {

        @Override
        public void run() {
          // Checked again on the UI thread because the shell may be disposed or activated between
          // scheduling and running.
          if (shellToFlash != null
              && !shellToFlash.isDisposed()
              && Display.getCurrent().getActiveShell() == null) {
            // Instantiates flashing mechanism and run it
            FlashWindow fw = new FlashWindow();
            fw.wrapperOfFlashWindowEx((int) shellToFlash.handle, FlashWindow.FLASHW_ALL, 5, 0);
          }
        }
      });
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belmemex.workplace.services.notification.INotificationService#getServiceId
   * ()
   */
  @Override
  public String getServiceId() {
    return SERVICE_ID;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belmemex.workplace.services.notification.INotificationService#processNotification
   * (com.belmemex.workplace.services.notification.NotificationEvent)
   */
  @Override
  public void processNotification(NotificationEvent event) {
    // Checks the type of notification
    INotification notification = event.getNotification();
    // Only content-change notifications are handled; every other type is ignored.
    if (notification instanceof DynamicSpaceContentChangeNotification) {
      DynamicSpaceContentChangeNotification notif = (DynamicSpaceContentChangeNotification) notification;
      IDynamicSpaceAdapter adapter = SpacesService.getInstance()
          .getDynamicSpaceAdapterById(notif.getDsId());

      // The object is looked up again by id because it may have been removed since the
      // notification was raised.
      IObject object = adapter.getConnection().getByObjectId(ObjectId.fromString(notif
          .getObjectId()));
      // Check if object not found
      if (object == null) {
        // Notifies user
        PlatformUI.getWorkbench().getDisplay()
            .asyncExec(new Runnable() {

              public void run() {
                MessageDialog
                    .openInformation(
                        PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow()
                            .getShell(),
                        WorkplacePlugin
                            .getResourceString("ShowLinkInMasterPaneAction.errorTitle"), //$NON-NLS-1$
                        WorkplacePlugin
                            .getResourceString("ShowLinkInMasterPaneAction.errorMessage")); //$NON-NLS-1$
              }
            });
        return;
      }

      if (object instanceof BObject) {
        BObject currentReference = (BObject) object;
        DynamicSpace connectionSpace = currentReference.getConnection()
            .getDynamicSpace();
        Folder parentFolder = null;
        // The first Folder among the object's folders becomes the parent for opening; it stays
        // null if there is none.
        for (Object folder : currentReference.getFolders()) {
          if (folder != null && (folder instanceof Folder)) {
            parentFolder = (Folder) folder;
            break;
          }
        }
        // Run the open action
        if (connectionSpace != null) {
          new OpenObjectAction(connectionSpace, parentFolder, currentReference)
              .run();
        }
      } else if (object instanceof AObject) {
        AObject currentAReference = (AObject) object;
        DynamicSpace connectionSpace = currentAReference.getConnection()
            .getDynamicSpace();
        // Run the open action
        if (connectionSpace != null) {
          // AObjects are opened without a parent folder.
          new OpenObjectAction(connectionSpace, null, currentAReference).run();
        }
      }
    }
  }

  /**
   * Returns an information if this service is disabled.
   * 
   * @return true, if is disabled
   */
  public boolean isDisabled() {
    return preferenceStore.getBoolean("ui.alerts.disable"); //$NON-NLS-1$
  }

  /**
   * Checks if is sound alert disabled.
   * 
   * @return true, if is sound alert disabled
   */
  public boolean isSoundAlertDisabled() {
    return preferenceStore
        .getBoolean("ui.soundalerts.disable"); //$NON-NLS-1$
  }

  /**
   * Checks if is content alert disabled.
   * 
   * @return true, if is content alert disabled
   */
  public boolean isContentAlertDisabled() {
    return preferenceStore
        .getBoolean("ui.contentalerts.disable"); //$NON-NLS-1$
  }

  /**
   * Returns information about current level of alerts.
   * 
   * @return the alert level
   */
  public int getAlertLevel() {
    return preferenceStore.getInt("ui.alerts.level"); //$NON-NLS-1$
  }

  /**
   * Returns a value for alert frequency.
   * 
   * @return the new content alert frequency
   */
  public int getNewContentAlertFrequency() {
    return preferenceStore.getInt("ui.alerts.frequency"); //$NON-NLS-1$
  }

  /**
   * Plays no sound.
   */
  public void playNotificationSound() {
  }

  /**
   * Plays an event sound.
   */
  public void playEventNotificationSound() {
    // Event sounds obey only the global disable flag, not the sound-specific one.
    if (!isDisabled()) {
      SoundAlertHelper.playSound(UIPropertiesHelper.getProperty("alert.sound.notification")); //$NON-NLS-1$
    }
  }

  /**
   * Checks if is interval passed.
   * 
   * @return true, if is interval passed
   */
  private boolean isIntervalPassed() {
    // The frequency is compared with a millisecond difference. For example, 5000 allows at most
    // one notification every 5 seconds, and the gap must exceed it, not equal it.
    long time = System.currentTimeMillis();
    // Long.MIN_VALUE means no notification has been shown yet
    if (lastNotificationTime == Long.MIN_VALUE
        || time - lastNotificationTime > preferenceStore
        .getInt("ui.alerts.frequency")) { //$NON-NLS-1$
      // Only a passing check updates the time, so suppressed alerts do not push the window
      // forward.
      lastNotificationTime = time;
      return true;
    }
    return false;
  }
}
