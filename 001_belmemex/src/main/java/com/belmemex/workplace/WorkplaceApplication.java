package com.belmemex.workplace;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.feature.upgrade.WorkplaceInstallHelper;
import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.workplace.login.WorkplaceLoginController;
import com.belmemex.workplace.services.data.WorkplaceDataHelper;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.LanguagePreferences;

import java.io.IOException;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution
 * All login and relaunch logic processed within this class.
 *
 */
@SuppressWarnings("restriction")
public class WorkplaceApplication implements IApplication, IExecutableExtension {

    private static Log log = LogService.getLog(WorkplaceApplication.class);

    /**
     * Set from the Bundle-Version header in start; null before that.
     */
    public static String currentVersion = null;
    
    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    public Object start(IApplicationContext context) throws Exception {
    	
    	log.debug("Starting ...");       
    	
        // The Derby database lives in the last used workplace data directory.
        String path = WorkplaceDataHelper.getLastWorkplaceDataPath();
        // Set before any database work below, since Derby reads derby.system.home when it boots.
        System.setProperty("derby.system.home", path);
        // Statement text is logged by Derby only when debug logging is on for this class.
        if ( log.isDebugEnabled() )
            System.setProperty( "derby.language.logStatementText", "true" );

        // some APIs require additional property field set by hands
        WorkplaceDataHelper.changeWorkplaceDataLocation(path);

        // The display is disposed in the outer finally on every exit path.
        Display display = PlatformUI.createDisplay();
        
        try {

        	// ON_TOP shell used as parent for the workspace error dialogs.
        	Shell shell = new Shell(display, SWT.ON_TOP);

            try {

	            /* check for workspace */
	            if (!checkInstanceLocation(shell)) {
	                // Returning here still disposes the shell and the display.
	                return IApplication.EXIT_OK;
	            }

	        } finally {
	            if (shell != null) {
	            	shell.dispose();
	            }
	        }            	
        	
	        // Version du plugin
	        currentVersion = WorkplacePlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

            // set db version to the mobile services
            ReplicaDbUpgrade.setCurrentBuildVersion(WorkplaceApplication.currentVersion);
	        
            // Upgrade (if needed) mobile services & data, according to the version
			WorkplaceInstallHelper.performNeededDbUpgrades(currentVersion);                
			
			/* Setup language */
			boolean relaunchNeeded = false;
			// A language change ends this start with EXIT_RELAUNCH; the command line is prepared
			// before the relaunch language is set.
			if (LanguagePreferences.setupLanguage()) {
                WorkplaceDataHelper.setupCommandLine();
				// set up the new locale for eclipse
				WorkplaceDataHelper.setRelaunchLanguage(Locale.ENGLISH.getLanguage());
				relaunchNeeded = true;
			}
			if (relaunchNeeded) {
				return IApplication.EXIT_RELAUNCH;
			}

			/* Call login screen */
			ProxySettings.initProxy( WorkplacePlugin.getDefault().getPreferenceStore(), true, true );
			// Login runs after proxy setup, which reads system properties first and honours the
			// clear flag.
			WorkplaceLoginController controller = new WorkplaceLoginController(new Shell(display, SWT.ON_TOP));
			Integer returnCode = controller.login();

			// A non-null code from the login screen ends start with that code; null means continue
			// into the workbench.
			if (null != returnCode) {
				// login screen ends the app
                if ( returnCode == IApplication.EXIT_RELAUNCH )
                    WorkplaceDataHelper.setupCommandLine();
                
                return returnCode;
			}

			/* Create workbench and enter event loop */
			int rc = PlatformUI.createAndRunWorkbench(display, new WorkplaceApplicationAdvisor());

            // A workbench restart maps to EXIT_RELAUNCH with the command line prepared first; any
            // other code exits normally.
            if ( rc == PlatformUI.RETURN_RESTART )
                WorkplaceDataHelper.setupCommandLine();

            return (rc == PlatformUI.RETURN_RESTART) ? IApplication.EXIT_RELAUNCH : IApplication.EXIT_OK;

        } catch (RuntimeException e) {
            // Failures are logged and the application exits normally instead of rethrowing.
            log.fatal( "run()", e);
			return IApplication.EXIT_OK;
        } catch (Exception e) {
            log.error( "run()", e);
			return IApplication.EXIT_OK;
        } finally {
        	try
        	{
	        	// Disposal errors are caught so they cannot replace the value returned from the
	        	// try block.
	        	if( display != null ){
	        		display.dispose();
	        	}
        	}
        	catch(Throwable th)
        	{
                log.error( "finally display.dispose(): ", th);
        	}
        }
    }

    /**
     * Closes workbench.
     * 
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop() {
       
        // Called from outside the UI thread; the close runs on the UI thread via syncExec and is
        // skipped once the display is disposed.
        IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            return;
        }
        final Display display = workbench.getDisplay();
        
        display.syncExec(new Runnable() {
            public void run() {
                if (!display.isDisposed()) {
                    workbench.close();
                }
            }
        });
    }

	/**
	 * Checks for workspace values
	 * @return true if the workspace location is set and could be locked
	 */
	private boolean checkInstanceLocation(Shell shell) {
		
		// -data @none was specified but an association
		// is required with a workspace
		
		Location instanceLocation = Platform.getInstanceLocation();
		
		if (instanceLocation == null) {
			MessageDialog.openError(
					shell, 
					WorkplaceMessages.getString("Application.workspaceMandatoryTitle"), 
					WorkplaceMessages.getString("Application.workspaceMandatoryMessage"));
			return false;
		}
		
		// Only a set location that could be locked lets startup continue; an IOException from lock
		// counts as a failed lock, and an unset location returns false without a dialog.
		if (instanceLocation.isSet()) {
			try {
				if (instanceLocation.lock()) {
					// this is the correct case.  return true to continue
					return true;
				}
			} catch (IOException e) {
				// failed to create the lock file
			}
			// A lock that cannot be taken means another instance already uses this workspace; its
			// path is shown.
			MessageDialog.openError(
					shell, 
					WorkplaceMessages.getString("WorkplaceApplication.alreadyStartedTitle"),
					WorkplaceMessages.format("WorkplaceApplication.alreadyStartedMessage",
							new String[] {Platform.getInstanceLocation().getURL().getPath()}));
			return false;
		}
		
		return false;
	}

	/**
	 * Initialization data from the extension is ignored.
	 */
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
	}
}
