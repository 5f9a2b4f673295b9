/*
 * Drives the application's startup and shutdown around the workbench lifecycle. preStartup sets up
 * the temp dir, thread pool, tray, runtime-dir properties and welcome perspectives, checks the
 * version, configures and creates the transport layer and replication service, and removes
 * leftover data. postStartup finishes the UI side. postShutdown tears the services down in reverse
 * and stops the embedded Derby database. Job scheduling is suspended in preStartup and resumed
 * only in postStartup's finally block, so that pair brackets the whole startup.
 */
package com.belmemex.workplace;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.FileUtils;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.security.LoginInfo;
import com.belmemex.workplace.login.ISplashScreen;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.PendingTaskService;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.VerificationStartupService;
import com.belmemex.workplace.services.counter.manager.CUDCounterManager;
import com.belmemex.workplace.services.im.util.ConnectionUtils;
import com.belmemex.workplace.services.invitation.AcceptedNotifiationWorker;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.thread.SwtAsynchronWorkerAdapter;
import com.belmemex.workplace.ui.SystemTrayManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.StatusBar;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;
import com.belmemex.workplace.ui.preferences.TrafficPreferencesUpdater;
import com.belmemex.workplace.util.SoundAlertHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.progress.ProgressMonitorJobsDialog;
import org.eclipse.ui.progress.IProgressService;

public class WorkplaceApplicationAdvisor extends WorkbenchAdvisor {

    private static final String APP_RUNTIME_DIR = "app.runtime.dir";
        
    private static final String APP_PROP_NAME = "app.classproperties.name";

    private static final String REPLICATION_PROPERTIES_FILE = "ReplicationServiceImpl";
    
    private static final String DB_PROPERTIES_PREFIX = "ObjectManagerFactory";
    
    private static final int SLEEP_BEFORE_SHUTDOWN = 2000;

    /**
     * Never read or written in the code shown.
     */
    private static IPreferenceStore preferenceStore;

    /**
     * Lazily filled by getNewlyAddedBundleGroups and cached for the rest of the session.
     */
    private Map newlyAddedBundleGroups;

    private static Log log = LogService.getLog(WorkplaceApplicationAdvisor.class);

    private static final String INSTALLED_FEATURES = "installedFeatures"; //$NON-NLS-1$

    private static final String SWTWORKKERADAPTER_MAX = "thread.swtworkeradpater.max";

    private static final String MAX_ADDITIONAL_WORKERS = "thread.additionalworkers.max";

    private static final String PROPERTIES_PREFIX = "workplace";

    /**
     * Loaded once when the class loads, with prefix "workplace"; the two thread pool sizes are
     * read from it.
     */
    private static Properties properties = ClassProperties.getClassProperties(WorkplaceApplicationAdvisor.class,
            PROPERTIES_PREFIX, true);

    /**
     * Stays null when the workbench has an intro, because preStartup fills it only when there is
     * none; it is then handed to every window advisor.
     */
    private ArrayList welcomePerspectiveInfos = null;

    private String workspaceLocation = null;

    private ISplashScreen splashScreen;

    /**
     * Kept so postStartup can ask the last created window advisor whether the workbench must
     * close.
     */
    private WorkplaceApplicationWindowAdvisor windowAdvisor = null;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#getInitialWindowPerspectiveId()
     */
    public String getInitialWindowPerspectiveId() {
        return "com.belmemex.workplace.ui.MySpacesPerspectiveFactory";
    }
    
    private boolean hasIntro() {
        final IWorkbenchConfigurer configurer = getWorkbenchConfigurer();
        return configurer == null ? false : configurer.getWorkbench().getIntroManager().hasIntro();
    }

    public void initialize(IWorkbenchConfigurer configurer) {
        // Save and restore makes the workbench persist and reopen its window state between runs.
        configurer.setSaveAndRestore(true);
        String args[] = Platform.getCommandLineArgs();
        for (int i = 0; i < args.length; i++) {
            if ("-showlocation".equalsIgnoreCase(args[i])) {
                // Only the first "-showlocation" argument, in any letter case, is acted on; the
                // workspace path is stored in OS-specific form.
                workspaceLocation = Platform.getLocation().toOSString();
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#createWorkbenchWindowAdvisor(org.eclipse.ui.application.IWorkbenchWindowConfigurer)
     */
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        // The assignment keeps the newest window advisor for postStartup's isWorkenchNeedClosing
        // check.
        return windowAdvisor = new WorkplaceApplicationWindowAdvisor(configurer, welcomePerspectiveInfos);
    }

    /**
     * Returns the collection of bundle groups that are loaded in the running
     * product but were not present in the last run. Loads the initial bundle
     * groups if this was the first invocation.
     * 
     * @return the collection of newly added bundleGroups
     */
    private Map getNewlyAddedBundleGroups() {
        // The map is computed only on the first call, so the installed-features setting is
        // rewritten at most once per session.
        if (newlyAddedBundleGroups == null) {
            newlyAddedBundleGroups = createNewBundleGroupsMap();
            return newlyAddedBundleGroups;
        }
        return newlyAddedBundleGroups;
    }

    /**
     * Creates a map of new bundle groups that are loaded in the running product
     * based on the old versus new groups.
     */
    private Map createNewBundleGroupsMap() {
        IDialogSettings settings = WorkplacePlugin.getDefault().getDialogSettings();
        // Null on the very first run; then nothing is removed below and every current bundle group
        // counts as new.
        String[] lastSetupElements = settings.getArray(INSTALLED_FEATURES);
        Map map = computeBundleGroupMap();
        // save the info away for next time and diff on the next run.
        String[] asArray = new String[map.size()];
        map.keySet().toArray(asArray);
        // The full current list is saved before the diff, so the next run compares against
        // everything installed now, not just the new entries.
        settings.put(INSTALLED_FEATURES, asArray);

        if (lastSetupElements != null) {
            for (int i = 0; i < lastSetupElements.length; i++) {
                // Keys are "id:version", so a bundle group whose version changed is still reported
                // as new.
                map.remove(lastSetupElements[i]);
            }
        }
        return map;
    }

    /**
     * Maps features contained in this product to an AboutInfo object.
     */
    private Map computeBundleGroupMap() {
        // A TreeMap keeps keys sorted, so the array saved to dialog settings is in a stable order.
        Map map = new TreeMap();
        IBundleGroupProvider product[] = Platform.getBundleGroupProviders();
        for (int i = 0; i < product.length; i++) {
            IBundleGroup bundleGroups[] = product[i].getBundleGroups();
            for (int j = 0; j < bundleGroups.length; j++) {
                IBundleGroup group = bundleGroups[j];
                AboutInfo info = new AboutInfo(group);
                String versionStr = info.getVersionId();
                // A bundle group with no version gets "0.0.0"; otherwise PluginVersionIdentifier
                // normalises the string, for example "1.2" becomes "1.2.0".
                if (versionStr == null) {
                    versionStr = "0.0.0";
                } else {
                    versionStr = new PluginVersionIdentifier(versionStr).toString();
                }
                // For example group "a.b" at version "1.2" gives the key "a.b:1.2.0"; a second
                // group with the same key replaces the first.
                String key = group.getIdentifier() + ":" + versionStr;
                map.put(key, info);
            }
        }
        return map;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#preStartup()
     */
    public void preStartup() {
        // Runs first, so java.io.tmpdir points into the instance location before anything else in
        // startup creates temp files.
        initTempDir();
        SoundAlertHelper.initSoundsLocation();        
        // Background jobs are held back until postStartup resumes them in its finally block.
        Job.getJobManager().suspend();
        try {
            // Both sizes come from the "workplace" class properties; a missing or non-numeric
            // value throws and startup is aborted with a RuntimeException.
            ThreadPool.getInstance().addWorkerPool(
                    getSwtWorkerAdapterMax(),
                    SwtAsynchronWorkerAdapter.class,
                    getMaxAdditionalWorkers());
        } catch (Exception e) {
            log.error("preStartup() - initialize ThreadPool", e);
            throw new RuntimeException("preStartup() - initialize ThreadPool");
        }
        SystemTrayManager tray = SystemTrayManager.getInstance(
                PlatformUI.getWorkbench().getDisplay());
        if (tray.isSystemTrayEnabled()) {
            tray.displayTrayItem();
        }
        String dirPath = Platform.getInstanceLocation().getURL().getPath();
        // On Windows the URL path looks like "/C:/work/"; dropping the first and last characters
        // gives "C:/work", without the leading slash and the trailing separator.
        if (dirPath.indexOf(":") > 0|| Platform.getOS().equalsIgnoreCase("win32"))
            dirPath = dirPath.substring(1, dirPath.length() - 1);
        // The runtime dir is published both as a system property and, when not already set there,
        // in the object manager and replication property sets below.
        System.setProperty(APP_RUNTIME_DIR, dirPath);
        Properties settings = ClassProperties.getClassProperties(ObjectManagerFactory.class, DB_PROPERTIES_PREFIX, false);
        if ( settings.getProperty(APP_RUNTIME_DIR)==null ) {
            settings.put(APP_RUNTIME_DIR, dirPath);
        }
        Properties replicationSettings = ClassProperties.getClassProperties(REPLICATION_PROPERTIES_FILE, "", false);
        if ( replicationSettings.getProperty(APP_RUNTIME_DIR)==null ) {
            replicationSettings.setProperty(APP_RUNTIME_DIR, dirPath);
        }
        // Welcome perspectives are collected only when no intro is present; each AboutInfo needs
        // both a perspective id and a page URL to be kept.
        if (!hasIntro()) {
            Map bundleGroups = getNewlyAddedBundleGroups();
            welcomePerspectiveInfos = new ArrayList(bundleGroups.size());
            for (Iterator it = bundleGroups.values().iterator(); it.hasNext();) {
                AboutInfo info = (AboutInfo) it.next();
                if (info != null && info.getWelcomePerspectiveId() != null
                        && info.getWelcomePageURL() != null) {
                    welcomePerspectiveInfos.add(info);
                }
            }
        }
        
        IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
         ImageDescriptor bd =
             PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_BUILD_EXEC");

         // Manual and automatic build job families share the build icon in the progress views.
         progressService.registerIconForFamily(bd, ResourcesPlugin.FAMILY_MANUAL_BUILD);
         progressService.registerIconForFamily(bd, ResourcesPlugin.FAMILY_AUTO_BUILD);
    
        try {
            // A version mismatch shows a warning with both versions and closes the workbench
            // instead of bringing up the network services.
            if (!VerificationStartupService.getInstance().checkVersion()) {
                String message = WorkplacePlugin
                        .getResourceString("InformationDilog.message")
                        + "\n"
                        + WorkplacePlugin
                                .getResourceString("InformationDilog.workplaceversion")
                        + VerificationStartupService.getInstance()
                                .getWorkplaceVersion()
                        + "\n"
                        + WorkplacePlugin
                                .getResourceString("InformationDilog.personaldatabaseversion")
                        + VerificationStartupService.getInstance()
                                .getPersonDataBaseVersion();
                MessageDialog
                        .openWarning(null, WorkplacePlugin
                                .getResourceString("InformationDilog.caption"),
                                message);
                PlatformUI.getWorkbench().close();
            } else {
                
                TransportLayer tl = TransportLayer.getInstance();
                File workDir = new File(Platform.getInstanceLocation().getURL().getPath());
                tl.setHome(workDir);
                String accoutnIDString = Personal.getAccount().getAccountId();
                // The account id is used for both LoginInfo arguments.
                LoginInfo loginInfo = new LoginInfo(accoutnIDString.toCharArray(), accoutnIDString.toCharArray());
                File edgeConfiguration = new File(workDir, "edge.xml");
                // On first run the default edge.xml is copied from the plug-in bundle into the
                // instance location; an existing copy in the work dir is kept and used as is.
                if (!edgeConfiguration.exists()) {
                    URL url = WorkplacePlugin.getDefault().getBundle().getEntry("edge.xml");
                    Path edgePath = new Path(Platform.asLocalURL(url).getPath());
                    File edgeFile = new File(edgePath.toString());
                    try {
                        FileUtils.getInstance().copyFile(edgeFile, edgeConfiguration);
                    } catch (IOException e) {
                        throw e;
                    }
                }
                File nodeConfiguration = new File(workDir, "node.properties");
                // Same first-run copy for node.properties.
                if (!nodeConfiguration.exists()) {
                    URL url = WorkplacePlugin.getDefault().getBundle().getEntry("node.properties");
                    Path nodePath = new Path(Platform.asLocalURL(url).getPath());
                    File nodeFile = new File(nodePath.toString());
                    try {
                        FileUtils.getInstance().copyFile(nodeFile, nodeConfiguration);
                    } catch (IOException e) {
                        throw e;
                    }
                }
                TLConfigurator confirurator = TLConfigurator.getInstance();
                // The configurator is named with this computer's peer id and configured before the
                // transport layer is created, which it then uses.
                confirurator.setName(Personal.getComputer().getPeerId());
                confirurator.configure();
                
                tl.create(loginInfo, false);
                // The replication service is created only after the transport layer exists, then
                // stale databases are removed before SpacesService is first instantiated.
                RSManager.createReplicationService();
                cleanupDatabases();
                SpacesService.getInstance();
            }
        } catch (Exception e) {
            log.error("unable to initialize",e);
            // Any startup failure in this block is logged and rethrown unchecked, which stops
            // workbench startup.
            throw new RuntimeException(e);
        }
        // Runs after either branch above, including when the version check has asked the workbench
        // to close.
        cleanup();
  }
    
    /**
     * Removes every global space record with an empty name from the personal database, deleting
     * its database directory first when one exists. If the directory exists but cannot be deleted,
     * the record is kept, an error dialog is shown and the process exits with status 1. A missing
     * directory just drops the record.
     */
    private void cleanupDatabases() {
        // The local global spaces that have '' in names.
        Collection<GlobalSpaceInfo> globalSpacesInfpCollection = (Collection<GlobalSpaceInfo>) Personal.getConnection().getCollectionByOql(GlobalSpaceInfo.class, null, null);
        for (GlobalSpaceInfo globalSpaceInfo : globalSpacesInfpCollection) {
            if("".equals(globalSpaceInfo.getName())) {
                File file = new File(globalSpaceInfo.getDatabaseName());
                if (file.exists()) {
                    if (com.belmemex.objectmanager.utils.FileUtils.deleteDirs(file)) {
                        Personal.getConnection().delete(globalSpaceInfo);
                    } else {
                        MessageDialog.openError(null, "Internal error", "Cannot delete database from the file system. Please exit all the other applications and try again. Exiting...");
                        System.exit(1);
                    }
                } else {
                    Personal.getConnection().delete(globalSpaceInfo);
                }
            }
        }
    }

    /**
     * Cleanup garbage on the disk left from the previous unclean shutdowns 
     */
    private void cleanup() {
        // Check for files left from a bad disconnect
        if (PreferenceUtils.hasGarbageFiles() ||
                PreferenceUtils.hasDurtyPreferences()) {
            
            final FileUtils fileUtils = FileUtils.getInstance();
            // The list is read before any removal, so the background worker below acts on this
            // snapshot.
            final List garbageFiles = PreferenceUtils.getGarbageFiles();
            PreferenceUtils.removeAllDurtyPreferences();
            
            // The local global spaces that have '' in names.
            Set<IGlobalSpaceAdapter> globalSpacesShiuldBeRemoved = SpacesService.getInstance().getGlobalSpaces();
            for (IGlobalSpaceAdapter globalSpaceAdapter : globalSpacesShiuldBeRemoved) {
                GlobalSpaceInfo globalSpaceInfo = globalSpaceAdapter.getGlobalSpaceInfo();
                if("".equals(globalSpaceInfo.getName())) {
                    File file = new File(globalSpaceInfo.getDatabaseName());
                    if (file.exists()) {
                        if (com.belmemex.objectmanager.utils.FileUtils.deleteDirs(file)) {
                            Personal.getConnection().delete(globalSpaceInfo);
                        }
                    }
                }
            }
            
            // Without the ".check" marker the recorded garbage list is cleared but the files
            // themselves are not deleted.
            if (!checkDataManipulationSuccess()) {
                PreferenceUtils.removeGarbageFiles(garbageFiles);
                return;
            }
            // File deletion runs on the thread pool so it does not hold up startup; the list is
            // cleared only after deleteAll returns.
            BackgroundWorker cleanupWorker = new BackgroundWorker() {
                public Object doAsynchron() {
                    fileUtils.deleteAll(garbageFiles);
                    PreferenceUtils.removeGarbageFiles(garbageFiles);
                    return null;
                }
            };
            try {
                ThreadPool.getInstance().performWork(cleanupWorker, BasicWorkerAdapter.class);
            } catch (Exception e) {
                log.error("Cannot perform work - GarbageFilesCleanupWorker");
            }
        }
    }
    
    /**
     * Check that the last data manipulation was completed.
     * @return true if the check file exists in the last data directory, false otherwise
     */
    private boolean checkDataManipulationSuccess() {
        String dataDir = PreferenceUtils.getLastDataDir();
        // A null or empty last data dir counts as not completed, for example "" returns false.
        if (dataDir == null || dataDir.length() <= 0 ) return false;
        // The marker is a file named ".check" directly inside the last data directory.
        String checkFileName = dataDir + File.separator + ".check";
        File checkFile = new File (checkFileName);
        if (!checkFile.exists()) return false; 
        return true;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#postStartup()
     */
    public void postStartup() {
        try {
            // Lets a window advisor abort startup; the finally block still resumes the job
            // manager.
            if (windowAdvisor != null && windowAdvisor.isWorkenchNeedClosing()) {
                PlatformUI.getWorkbench().close();
                return;
            }
                
            refreshFromLocal();
            // Until presence is connected, the status bar shows the "connecting" text in place of
            // the user's status.
            if(!PresenceService.getInstance().isConnected()){
                String connectingMessage = UIPropertiesHelper.getProperty("statusline.connecting.text");
                StatusBar.getInstance().getUserStatusContributionItem().setText(connectingMessage);
                }
            TrafficPreferencesUpdater.getInstance().updateAllProperties();
            AcceptedNotifiationWorker.getInstance();
            PendingTaskService.registerPendingTasks();
        } catch(Exception err) {
            log.error("postStartup: ",err);
        } finally {
            // Resuming here matches the suspend in preStartup and must happen even if anything
            // above throws, or background jobs would never run.
            Job.getJobManager().resume();
        }
    }

    /**
     * Reads the current workspace contents from disk, if the user 
     * indicated that should occur.
     */
    private void refreshFromLocal() {
        // Refresh happens only when the REFRESH_WORKSPACE_ON_STARTUP preference is true and no
        // "-refresh" argument was given, in any letter case.
        String[] commands = Platform.getCommandLineArgs();
        if (!WorkplacePlugin.getDefault().getPreferenceStore().getBoolean(
                "REFRESH_WORKSPACE_ON_STARTUP")) {
            return;
        }

        // if there was a special command passed in don't do refresh on
        // startup
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].equalsIgnoreCase("-refresh")) { //$NON-NLS-1$
                return;
            }
        }
        String errMsg = "InvocationTargetException refreshing from local on startup"; //$NON-NLS-1$
        IWorkbenchWindow window = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow();
        Shell shell = window == null ? null : window.getShell();
        // With no active window the dialog gets a null shell.
        ProgressMonitorDialog dlg = new ProgressMonitorJobsDialog(shell);
        // IRunnableWithProgress.run cannot throw CoreException, so the error is passed out through
        // this one-element array and reported after the dialog closes.
        final CoreException ex[] = new CoreException[1];
        try {
            // The refresh runs forked and can be cancelled; a cancel arrives as
            // InterruptedException and is ignored.
            dlg.run(true, true, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    try {
                        ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, monitor);
                    } catch (CoreException e) {
                        ex[0] = e;
                    }
                }
            });
            if (ex[0] != null) {
                errMsg = WorkplaceMessages.getString("Workspace.problemMessage"); //$NON-NLS-1$
                ErrorDialog.openError(shell, WorkplaceMessages.getString("Workspace.problemsTitle"), errMsg, ex[0].getStatus()); //$NON-NLS-1$
            }
        } catch (InterruptedException x) {
            // OK.
        } catch (InvocationTargetException x) {
            // Failures wrapped in InvocationTargetException are only logged with the cause, with
            // no dialog.
            final IStatus error = new Status(
                    IStatus.ERROR, "iceberg_workplace", 0, errMsg, x.getTargetException());
            WorkplacePlugin.log(errMsg, error);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#postShutdown()
     */
    public void postShutdown() {
        try {
            // The counter sync and the two-second pause come before the network services are
            // stopped; the order is presence, spaces, replication, transport layer, object
            // manager, then the workspace save and connections.
            CUDCounterManager.getInstance().synchronizeWithCud();
            Thread.sleep(SLEEP_BEFORE_SHUTDOWN);
            PresenceService.shutdown();
            SpacesService.getInstance().shutdown();
            RSManager.destroyReplicationService();
            TransportLayer.getInstance().destruct();
            ObjectManagerFactory.getInstance().getPersonalConnection().getObjectManager().shutdown();  
            if (WorkplacePlugin.getPluginWorkspace() != null) 
                disconnectFromWorkspace();
            ConnectionUtils.close();
        } catch (Exception e1) {
            log.error("error shutting down",e1);
        } finally {
            try {
                // The finally block always attempts a system-wide Derby shutdown, even after an
                // earlier error.
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } catch (SQLException sqle) {
                // Derby reports a successful system-wide shutdown by throwing SQLException, so
                // this branch is the normal outcome.
                log.warn("Derby shutdown successfully");
            } catch (Throwable e1) {
                log.error("Derby shutdown failed", e1);
            }
        }
    }

    private void disconnectFromWorkspace() {
        try {
            // Collects every save problem into one status that is shown and logged below.
            MultiStatus errors = new MultiStatus("iceberg_workplace", 1, WorkplaceMessages.getString("ProblemSavingWorkbench"), null); //$NON-NLS-1$ //$NON-NLS-2$
            
            // Save and flush the plugin state.
            IRunnableWithProgress runnable = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) {
                    try {
                        errors.merge(ResourcesPlugin.getWorkspace().save(true,
                                monitor));
                    } catch (CoreException e) {
                        errors.merge(e.getStatus());
                    }
                }
            };
            try {
                ProgressMonitorJobsDialog jobsDialog = new ProgressMonitorJobsDialog(null);
                // The save is forked and cannot be cancelled, so the user cannot skip it during
                // shutdown.
                jobsDialog.run(true, false, runnable);
            } catch (InvocationTargetException e) {
                errors.merge(new Status(IStatus.ERROR, "iceberg_workplace", //$NON-NLS-1$ 
                        1, WorkplaceMessages.getString("InternalError"), e //$NON-NLS-1$ 
                                .getTargetException()));
            } catch (InterruptedException e) {
                // wasn't cancelable, shutdown anyways
                errors.merge(new Status(IStatus.ERROR, "iceberg_workplace", //$NON-NLS-1$ 
                        1, WorkplaceMessages.getString("InternalError"), e)); //$NON-NLS-1$ 
            }
    
            // The error dialog is opened with the error and warning mask; log entries are written
            // only when the merged status is not OK.
            ErrorDialog.openError(null, WorkplaceMessages.getString("ProblemsSavingWorkspace"), null, errors, IStatus.ERROR 
                    | IStatus.WARNING); //$NON-NLS-1$
    
            if (!errors.isOK()) {
                WorkplacePlugin.log(WorkplaceMessages.getString("ProblemsSavingWorkspace"), errors); //$NON-NLS-1$
            }
        } catch (Throwable e) {
            log.error("disconnectFromWorkplace: ", e);
        }    
    }

    /**
     * Reads thread.swtworkeradpater.max; a missing key throws IllegalArgumentException, a
     * non-numeric value throws NumberFormatException.
     */
    private static int getSwtWorkerAdapterMax() {
        String iceberg_property = properties.getProperty(SWTWORKKERADAPTER_MAX);
        if (iceberg_property == null)
            throw new IllegalArgumentException(
                    "Argument BasicWOrkerAdapter max is not setted in the properties!");
        return Integer.parseInt(iceberg_property);
    }

    /**
     * Same rules for thread.additionalworkers.max.
     */
    private static int getMaxAdditionalWorkers() {
        String iceberg_property = properties.getProperty(MAX_ADDITIONAL_WORKERS);
        if (iceberg_property == null)
            throw new IllegalArgumentException(
                    "Argument max additional workers is not setted in the properties!");
        return Integer.parseInt(iceberg_property);
    }
    
    private void initTempDir() {
        // The folder is the instance location path with ".temp" appended directly; mkdir creates
        // only the last level and its result is not checked.
        File folder = new File(Platform.getInstanceLocation().getURL().getPath() + ".temp");
        if (!folder.exists()) {
            folder.mkdir();
        }
        
        // Redirects java.io.tmpdir for the whole JVM to that folder.
        System.setProperty("java.io.tmpdir", Platform.getInstanceLocation().getURL().getPath() + ".temp");        
    }

}
