/*
 * Plug-in activator that holds the shared instance, the string bundle, the image registry entries,
 * the default preferences and the error-reporting helpers used across the UI. The static
 * initializer sets the log folder property from the workspace instance location and then obtains
 * the logger. The constructor stores the singleton and loads the string bundle. start registers a
 * console dump listener. The static helpers reach the instance through getDefault, so they need
 * the plug-in to have been constructed first.
 */
package com.belmemex.workplace.ui;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.ui.console.ConsoleView;
import com.belmemex.workplace.ui.console.TLDumper;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.misc.StatusUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.update.internal.scheduler.UpdateSchedulerPlugin;
import org.osgi.framework.BundleContext;

public class WorkplacePlugin extends AbstractUIPlugin {

    /**
     * Created in the static initializer and used for internal errors, such as a failed version
     * comparison or a bad icon URL.
     */
    private static Log log = null;

    /**
     * Assigned in the constructor, so getDefault, and every static helper built on it, returns or
     * uses null until the plug-in has been instantiated.
     */
    private static WorkplacePlugin plugin;

    public static final String ID = "iceberg_workplace";

    public static final String IMG_PREFIX = "icons/";

    public static final String IMG_NAVIGATOR_CLASSES_OPEN = "classesopen.gif";

    public static final String IMG_NAVIGATOR_CLASSES_CLOSE = "classesopen.gif";

    public static final String IMG_NAVIGATOR_FOLDER_OPEN = "folder_16.gif";

    public static final String IMG_NAVIGATOR_FOLDER_CLOSED = "folder_closed_16.gif";

    public static final String IMG_NAVIGATOR_DYNSPACES = "global-space-16.gif";

    public static final String IMG_ICEBERG_CLASS = "class.gif";

    public static final String IMG_ICEBERG_DYNSPACE = "workspase-16.png";

    public static final String IMG_ICEBERG_INDEPVIEW = "indepview.gif";

    public static final String IMG_ICEBERG_REPORT = "report.gif";

    public static final String IMG_ICEBERG_USER = "gspace_user.gif";

    public static final String IMG_SORT_ASC = "sortAsc.gif";

    public static final String IMG_SORT_DESC = "sortDesc.gif";

    public static final String IMG_SEARCH_BANNER = "new_search_wiz.gif";

    public static final String IMG_MPANE_BANNER = "pref_dialog_title.jpg";

    public static final String IMG_SPANE_BANNER = "pref_dialog_title1.jpg";

    public static final String IMG_DISCUSSION_CLASS = "message_16.png";

    // ObjectBrowser icons
    public static final String IMG_OBJECTS = "objects.gif";

    public static final String IMG_OBJECT = "object.gif";

    public static final String IMG_FOLDER = "folder_32.gif";

    public static final String IMG_RELATION_WIZARD = "relation_wiz.gif";

    public static final String IMG_LINK = "link.gif";

    public static final String IMG_DECORATOR = "marker.gif";
        
    // Mail
    
    public static final String IMG_SEND = "send.gif";
    
    public static final String IMG_SEND_BANNER = "mail_banner.png";

    public static final String IMG_REPLY = "reply.gif";
    
    public static final String IMG_FORWARD = "forward.gif";

    // MenuAction
    public static final String IMG_SEND_ACTION = "send_message_menu.png";
    
    public static final String IMG_CREATE_WORKSPACE_MENU = "workspace_create_menu.png";
    
    public static final String IMG_FOLDER_ADD_MENU = "folder_add_menu.png";
    
    public static final String IMG_INVITE_ACTION = "user_add_16.png";
    
    /**
     * Null when the bundle is missing at construction, in which case the getResourceString methods
     * return the key itself.
     */
    private ResourceBundle resourceBundle;

    static{
        // The property is set before the log is created, and its value is the path of the instance
        // location URL.
        System.setProperty("belmemex.log.folder",Platform.getInstanceLocation().getURL().getPath());
        log = LogService.getLog(WorkplacePlugin.class);        
    }

    /**
     * Records the message as an ERROR status in the plug-in log and echoes it to stderr.
     */
    public static void log(String message) {
        getDefault().getLog().log(StatusUtil.newStatus(IStatus.ERROR, message, null));
        System.err.println(message);
    }

    /**
     * The optional message is logged first as its own ERROR entry, followed by the status itself.
     * Both are also echoed to stderr.
     */
    public static void log(String message, IStatus status) {
        if (message != null) {
            getDefault().getLog().log(StatusUtil.newStatus(IStatus.ERROR, message, null));
            System.err.println(message + "\nReason:");
        }
        getDefault().getLog().log(status);
        System.err.println(status.getMessage());
    }

    public static IWorkspace getPluginWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    public WorkplacePlugin() {
        plugin = this;
        try {
            resourceBundle = ResourceBundle.getBundle("com.belmemex.workplace.ui.WorkplaceStringResource");
        } catch (MissingResourceException x) {
            resourceBundle = null;
        }
    }

    public static WorkplacePlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the key unchanged when there is no bundle or when the key is not in it, so callers
     * always get a non-null string for a non-null key.
     */
    public static String getResourceString(String key) {
        ResourceBundle bundle = WorkplacePlugin.getDefault().getResourceBundle();
        try {
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Formats the bundle pattern with MessageFormat in the default locale: for example, the
     * pattern "Open {0}" with args {"a.txt"} gives "Open a.txt". A missing or empty pattern
     * returns the bare key without formatting.
     */
    public static String getResourceString(String key, String[] args) {
        ResourceBundle bundle = WorkplacePlugin.getDefault().getResourceBundle();
        String formatStr = null, retStr;
        try {
            if (bundle != null) {
                formatStr = bundle.getString(key);
            }
        } catch (MissingResourceException e) {
            formatStr = null;
        }

        if (formatStr != null && !formatStr.equals("")) {
            MessageFormat formatter = new MessageFormat(formatStr, Locale.getDefault());
            retStr = formatter.format(args);
        } else {
            retStr = key;
        }

        return retStr;
    }
    
    /**
     * Returns true only if, at the first dotted component that differs, the current version is
     * greater. For example, target "1.2" against current "1.3.0" returns true, and "1.3" against
     * "1.3.0" returns false. A non-numeric part, or a current version with fewer parts than the
     * target, throws, logs, and returns false.
     */
    public boolean compareVersion( String version ) {
		boolean isPlatformUpdated = false;
		// The version comes from the Bundle-Version header of the bundle manifest.
		String currentBundleVersion = getBundle().getHeaders().get("Bundle-Version").toString();
		String targetVersionArr[] = version.split("\\.");
		String currentVersionArr[] = currentBundleVersion.split("\\.");
		try {
			for (int i = 0; i < targetVersionArr.length; i++) {
				Integer requiredVersion = new Integer(targetVersionArr[i]);
				Integer currentVersion = new Integer(currentVersionArr[i]);
				if (requiredVersion < currentVersion) {
					isPlatformUpdated = true;
					break;
				} else if (requiredVersion > currentVersion) {
					break;
				}
			}
		} catch (Exception e) {
			log.error("Error comparing plugin versions");
		}
		return isPlatformUpdated;
	}
    

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Resolves the file name against the bundle's icons/ entry and registers the descriptor under
     * the file name itself, so callers look images up by the same IMG_ constant.
     */
    private void putImageDescriptor(String png) {
        URL installURL;
        try {
            installURL = getBundle().getEntry(IMG_PREFIX);
            URL url = new URL(installURL, png);
            getImageRegistry().put(png, ImageDescriptor.createFromURL(url));
        } catch (MalformedURLException e) {
            log.error("putImageDescriptor()", e);
        }
    }

    /**
     * AbstractUIPlugin calls this when the image registry is first requested, so every descriptor
     * listed here is available from the first lookup.
     */
    protected void initializeImageRegistry(ImageRegistry registry) {
        super.initializeImageRegistry(registry);

        putImageDescriptor(IMG_NAVIGATOR_CLASSES_CLOSE);
        putImageDescriptor(IMG_NAVIGATOR_CLASSES_OPEN);
        putImageDescriptor(IMG_NAVIGATOR_FOLDER_OPEN);
        putImageDescriptor(IMG_NAVIGATOR_DYNSPACES);
        putImageDescriptor(IMG_ICEBERG_CLASS);
        putImageDescriptor(IMG_ICEBERG_DYNSPACE);
        putImageDescriptor(IMG_ICEBERG_INDEPVIEW);
        putImageDescriptor(IMG_ICEBERG_REPORT);
        putImageDescriptor(IMG_ICEBERG_USER);
        putImageDescriptor(IMG_SORT_ASC);
        putImageDescriptor(IMG_SORT_DESC);
        putImageDescriptor(IMG_SEARCH_BANNER);
        putImageDescriptor(IMG_MPANE_BANNER);
        putImageDescriptor(IMG_SPANE_BANNER);
        putImageDescriptor(IMG_DISCUSSION_CLASS);
        putImageDescriptor(IMG_OBJECTS);
        putImageDescriptor(IMG_OBJECT);

        putImageDescriptor(IMG_RELATION_WIZARD);
        putImageDescriptor(IMG_LINK);

        putImageDescriptor(IMG_DECORATOR);
        
        putImageDescriptor(IMG_SEND);
        putImageDescriptor(IMG_SEND_BANNER);
        putImageDescriptor(IMG_REPLY);
        putImageDescriptor(IMG_FORWARD);
        putImageDescriptor(IMG_SEND_ACTION);
        putImageDescriptor(IMG_CREATE_WORKSPACE_MENU);
        putImageDescriptor(IMG_FOLDER_ADD_MENU);
        putImageDescriptor(IMG_INVITE_ACTION);
        putImageDescriptor(IMG_NAVIGATOR_FOLDER_CLOSED);
    }

    /**
     * The message falls back from the given text to the exception's message, then to its class
     * name. The status text prefers the exception's message, while the dialog shows the resolved
     * message.
     */
    public static void handleException(String message, Exception e, boolean showDialog) {
        if (message == null) {
            message = e.getMessage();
        }
        if (message == null) {
            message = e.getClass().getName();
        }
        Status s;

        if (e.getMessage() == null) {
            s = new Status(IStatus.ERROR, WorkplacePlugin.ID, IStatus.OK, message, e);
        } else {
            s = new Status(IStatus.ERROR, WorkplacePlugin.ID, IStatus.OK, e.getMessage(), e);
        }

        getDefault().getLog().log(s);

        if (showDialog) {
            final Status errorStatus = s;
            final String messageToShow = message;
            // asyncExec lets this be called from any thread. The dialog opens later on the UI
            // thread, so the calling code continues without waiting for it.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getShell(), "Error", messageToShow, errorStatus);
                }
            });
        }

    }

    /**
     * Logs the exception without showing a dialog.
     */
    public static void handleException(String message, Exception e) {
        handleException(message, e, false);
    }

    public static void handleWarningsMessages(String title, String message) {
        // Opens a modal warning at once on the active workbench window's shell, so it has to run
        // on the UI thread while a window is active.
        MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                title, message);
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        // A TLDumper is added to the console view's dump listeners each time the bundle starts.
        ConsoleView.addDumpListener(new TLDumper());
    }

    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

    /**
     * Besides setting workbench defaults, this writes real values, not defaults, into the update
     * scheduler preferences, so automatic update checks on startup are switched on every time it
     * runs.
     */
    protected void initializeDefaultPreferences(IPreferenceStore preferenceStore) {

        preferenceStore.setDefault("SAVE_ALL_BEFORE_BUILD", false);
        preferenceStore.setDefault("saveInterval", 5);
        preferenceStore.setDefault("WELCOME_DIALOG", true);
        preferenceStore.setDefault("REFRESH_WORKSPACE_ON_STARTUP", false);
        preferenceStore.setDefault("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION",
                "prompt");

        // Enable automatic update checks on startup
        Preferences store = UpdateSchedulerPlugin.getDefault().getPluginPreferences();
        store.setValue("enabled", true);
        store.setValue("on-startup", true);
    }


    /**
     * Unlike the constructor, this does not catch MissingResourceException, so a missing bundle
     * propagates to the caller and the current bundle is kept.
     */
    public void reloadResourceBundle() {
        resourceBundle = ResourceBundle.getBundle("com.belmemex.workplace.ui.WorkplaceStringResource");
    }
}
