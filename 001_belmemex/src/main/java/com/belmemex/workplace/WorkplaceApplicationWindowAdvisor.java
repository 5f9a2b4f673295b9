/*
 * Drives the life of the main workbench window, from opening to close: it sets up the window,
 * starts and stops the client's background services, and checks the stored login. Before the
 * window opens, preWindowOpen adds title listeners, redeploys global spaces whose standard model
 * version differs, and starts the notification, communication, fetch and scheduler services. After
 * it opens, postWindowOpen shows notifications and runs openPerspectives, which may run the user
 * setup wizard and updateAccount, and then starts the IM, dashboard, task tracking and phone parts
 * unless setup was cancelled. The workbenchClosing and needsToolbarRefresh flags carry results
 * from those earlier steps into later ones. On close, the window is minimised to the tray or the
 * exit dialog runs, and then postWindowClose takes the status offline and stopServices shuts the
 * services down.
 */
package com.belmemex.workplace;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.ojb.DataUpdateHelper;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.ModelInfo;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.init.InitializationHelper;
import com.belmemex.workplace.init.NewGlobalSpacePage;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.UpdateModelNotificationService;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.services.counter.manager.CUDCounterManager;
import com.belmemex.workplace.services.data.FileDBHelper;
import com.belmemex.workplace.services.fetch.FetchDoneNotificationService;
import com.belmemex.workplace.services.fetch.SourceFetchService;
import com.belmemex.workplace.services.fetch.TargetFetchService;
import com.belmemex.workplace.services.im.util.ConnectionUtils;
import com.belmemex.workplace.services.invitation.AcceptedNotificationService;
import com.belmemex.workplace.services.invitation.DeclinedNotificationService;
import com.belmemex.workplace.services.invitation.InvitationNotificationService;
import com.belmemex.workplace.services.invitation.PendingInvitationWorker;
import com.belmemex.workplace.services.invitation.PrepareFailedNotificationService;
import com.belmemex.workplace.services.notification.ExtendedNotificationWindow;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.contacts.connection.ContactsConnectionNotificationService;
import com.belmemex.workplace.services.notification.events.ChangeLogCleaner;
import com.belmemex.workplace.services.notification.events.EventManager;
import com.belmemex.workplace.services.notification.events.EventNotificiationDefaultService;
import com.belmemex.workplace.services.notification.task.TaskListenerRegistrator;
import com.belmemex.workplace.services.notification.users.UsersNotificationService;
import com.belmemex.workplace.services.phone.BelmemexPhoneStartUpService;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.services.profile.ProfileOfflineManager;
import com.belmemex.workplace.services.profile.ProfileSynchService;
import com.belmemex.workplace.services.scheduler.Scheduler;
import com.belmemex.workplace.services.scheduler.tasks.ContactListScheduledTask;
import com.belmemex.workplace.services.search.SearchService;
import com.belmemex.workplace.services.synch.SynchService;
import com.belmemex.workplace.ui.ApplicationExit;
import com.belmemex.workplace.ui.IDynamicSpaceObjectsProvider;
import com.belmemex.workplace.ui.OpenDynamicSpaceAction;
import com.belmemex.workplace.ui.SystemTrayManager;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.account.AccountInformationView;
import com.belmemex.workplace.ui.actions.ChangeMyStatusAction;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;
import com.belmemex.workplace.ui.bar.StatusBar;
import com.belmemex.workplace.ui.bar.ToolBar;
import com.belmemex.workplace.ui.dialog.login.LoginProcessDialog;
import com.belmemex.workplace.ui.discussions.DiscussionsView;
import com.belmemex.workplace.ui.documents.WatchDog;
import com.belmemex.workplace.ui.event.EventReminderDialog;
import com.belmemex.workplace.ui.event.TaskObjectChangeListenerRegistrationService;
import com.belmemex.workplace.ui.event.TaskObjectsTracker;
import com.belmemex.workplace.ui.event.UserObjectChangeListenerRegistrationService;
import com.belmemex.workplace.ui.event.dashboard.DashboardManager;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.objectnavigator.SpacesSettingsService;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.MessageDialogType;
import com.belmemex.workplace.util.MiscUtils;
import com.belmemex.workplace.util.PhoneUpdatingTool;
import com.belmemex.workplace.util.ProfileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.EditorInputTransfer;

public class WorkplaceApplicationWindowAdvisor extends WorkbenchWindowAdvisor
{
	/**
	 * Shared by all instances, because changeStatus is static and logs through it too.
	 */
	private static Log log = LogService.getLog(WorkplaceApplicationWindowAdvisor.class);
	/**
	 * Key under which postWindowClose looks up a WorkplaceActionBuilder in the window configurer's
	 * data.
	 */
	private static final String ACTION_BUILDER = "ActionBuilder";
	private Point lastShellSize;

	/**
	 * Guards openIntro so its body runs at most once per advisor, even when the workbench calls it
	 * again.
	 */
	private boolean editorsAndIntrosOpened = false;

	/**
	 * Set by makeModelUpdate when any global space database was redeployed; openPerspectives reads
	 * it later to refresh the tool bar.
	 */
	private boolean needsToolbarRefresh = false;

	/**
	 * Created in postWindowOpen and closed in postWindowClose, which calls it without a null
	 * check.
	 */
	private ExtendedNotificationWindow notificationWindow;
	/**
	 * One entry per window, reached by postWindowRestore through the index of the newest window;
	 * may be null, and that method then does nothing.
	 */
	private ArrayList welcomePerspectiveInfos = null;

	/**
	 * Lets callers find out whether the setup wizard was cancelled during openPerspectives, which
	 * means the window should not go on starting up.
	 */
	public boolean isWorkenchNeedClosing() {
		return workbenchClosing;
	}

	/**
	 * Set only when the user cancels InitializationHelper.setupUser; postWindowOpen then returns
	 * before starting the IM, dashboard, task and phone parts.
	 */
	private boolean workbenchClosing = false;
	/**
	 * True when LoginProcessDialog.userInfo was empty and had to be built from the stored account;
	 * updateAccount then checks the stored file data instead of matching names.
	 */
	private boolean isAutologin = false;

	public WorkplaceApplicationWindowAdvisor(IWorkbenchWindowConfigurer configurer, ArrayList welcomePerspectiveInfos)
	{
		// The base class keeps the configurer, and getWindowConfigurer returns it to every later
		// callback.
		super(configurer);
		lastShellSize = new Point(0, 0);
		this.welcomePerspectiveInfos = welcomePerspectiveInfos;
	}

	@Override
	protected IWorkbenchWindowConfigurer getWindowConfigurer() {
		return super.getWindowConfigurer();
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		return new WorkplaceApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setShowStatusLine(true);
		configurer.setShowPerspectiveBar(true);
		configurer.setShowProgressIndicator(false);

		// Lets editor inputs be dropped onto the editor area.
		configurer.addEditorAreaTransfer(EditorInputTransfer.getInstance());
		configurer.getWindow().addPageListener(new IPageListener()
		{

			@Override
			public void pageActivated(IWorkbenchPage page) {

			}

			@Override
			public void pageClosed(IWorkbenchPage page) {
				// Only page closing changes the title; the perspective and part listeners below
				// cover the other cases.
				WorkplaceApplicationWindowAdvisor.this.updateTitle();

			}

			@Override
			public void pageOpened(IWorkbenchPage page) {

			}

		});
		configurer.getWindow().addPerspectiveListener(new IPerspectiveListener()
		{
			@Override
			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
			{
				WorkplaceApplicationWindowAdvisor.this.updateTitle();
			}

			@Override
			public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
					String changeId)
			{

			}
		});

		configurer.getWindow().getPartService().addPartListener(new IPartListener2()
		{
			@Override
			public void partActivated(IWorkbenchPartReference partRef)
			{
				// Views change the title only when no editor is active, so activating a view does
				// not replace the editor name shown while an editor is open.
				if (partRef instanceof IEditorReference
						|| partRef.getPage().getActiveEditor() == null)
					WorkplaceApplicationWindowAdvisor.this.updateTitle();
			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef)
			{
				if (partRef instanceof IEditorReference
						|| partRef.getPage().getActiveEditor() == null)
					WorkplaceApplicationWindowAdvisor.this.updateTitle();
			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef)
			{
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef)
			{
			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef)
			{
			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef)
			{
			}

			@Override
			public void partVisible(IWorkbenchPartReference partRef)
			{
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef)
			{
			}
		});

		// Runs before startServices so the global space databases already carry the current model
		// when the services first read them.
		makeModelUpdate();

		startServices();

		IWorkbenchWindow window = configurer.getWindow();

		// The status line manager is taken from the internal WorkbenchWindow class, so the custom
		// status bar is created only when the window is that type.
		if (window instanceof WorkbenchWindow)
			StatusBar.createStatusbar(((WorkbenchWindow)window).getStatusLineManager());

	}

	@Override
	public void openIntro()
	{
		if (editorsAndIntrosOpened)
			return;

		// Set before the intro opens, so a second call returns at once.
		editorsAndIntrosOpened = true;
		if (hasIntro())
			super.openIntro();
		else
			WorkplacePlugin.getDefault().savePluginPreferences();
	}

	private boolean hasIntro()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		IWorkbenchConfigurer workbenchConfigurer = configurer.getWorkbenchConfigurer();
		// Without a workbench configurer there is no intro manager to ask, so the answer is false.
		if (workbenchConfigurer != null)
			return workbenchConfigurer.getWorkbench().getIntroManager().hasIntro();
		else
			return false;
	}

	/**
	 * Builds the shell title from the base title, the active editor's title and the perspective
	 * label, each formatted with the WorkbenchWindow.shellTitle message.
	 */
	private void updateTitle()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		String title = null;
		if (title == null)
			title = WorkplaceMessages.getString("WorkbenchWindow.titel");
		IWorkbenchPage currentPage = getWindowConfigurer().getWindow().getActivePage();
		if (currentPage != null)
		{
			String pageName = null;
			String label = null;
			IPerspectiveDescriptor persp = currentPage.getPerspective();
			if (persp != null)
			{
				label = persp.getLabel();
			}

			IEditorPart activeEditor = currentPage.getActiveEditor();
			if (activeEditor != null)
			{
				pageName = activeEditor.getTitle();
			}

			// The editor title is put into the title only in the Workplace perspective; in other
			// perspectives only the label is added.
			if (pageName != null)
			{
				if (persp != null && persp.getId().equals(WorkplacePerspectiveFactory.ID))
					title = WorkplaceMessages.format("WorkbenchWindow.shellTitle", new String[] {
							pageName, title });
			}

			// The label wraps whatever has been built so far; with an editor open in the Workplace
			// perspective the base title is wrapped twice, first with the editor title and then
			// with the label.
			if (label != null)
			{
				title = WorkplaceMessages.format("WorkbenchWindow.shellTitle", new String[] {
						label, title });
			}
		}
		configurer.setTitle(title);
	}

	@Override
	public void postWindowOpen()
	{
		super.postWindowOpen();
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// The tray manager is looked up for the active window, not for the window configured here.
		SystemTrayManager systemTrayManager = SystemTrayManager.getInstance(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow());
		if (systemTrayManager.isSystemTrayEnabled())
		{
			systemTrayManager.updateTrayItem();
		}

		((WorkbenchWindow)configurer.getWindow()).getStatusLineManager().update(true);
		configurer.getWindow().getShell().setMinimumSize(300, 300);
		configurer.getWindow().getShell().addShellListener(new ShellAdapter()
		{

			// Each time the shell gets focus, the watchdog checks the documents.
			@Override
			public void shellActivated(ShellEvent event)
			{
				WatchDog.getInstance().checkDocuments();
			}
		});
		NotificationServer notificationServer = NotificationServer.getInstance();
		notificationWindow = new ExtendedNotificationWindow(null,
				notificationServer);
		// Created even with nothing to show, so the status bar has a window to open when
		// notifications come in later.
		notificationWindow.create();
		StatusBar.getInstance().setNotificationWindow(notificationWindow);
		if (!notificationServer.getNotifications().isEmpty())
		{
			notificationWindow.open();
		}

		// May run the setup wizard; if the user cancels there, workbenchClosing is set and nothing
		// below is started.
		openPerspectives();
		
		if (workbenchClosing) {
			return;
		}

		updateDiscussionsView();

		RSManager.getReplicationService().start();

		IMGUIController.start();

		if (WorkplacePlugin.getDefault().getPreferenceStore()
				.getBoolean("ui.contactPageBook.autostartup")) {

			IMGUIController.getInstance().openIMPageBook();
		}
		// The IM controller is registered with the notification server here, and postWindowClose
		// unregisters it.
		notificationServer
				.registerNotificationService(IMGUIController.getInstance());

		DashboardManager.getInstance().activate();

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		// The reminder is passed to the tracker and also added as its task list listener, so it
		// hears of task changes once the tracker has started.
		EventReminderDialog reminder = new EventReminderDialog(shell, null);
		TaskObjectsTracker.getInstance().setReminder(reminder);
		TaskObjectsTracker.start();
		TaskObjectsTracker.getInstance().addTaskListListener(reminder);

		PhoneUpdatingTool phoneUpdatingTool =
			new PhoneUpdatingTool(Platform.getInstallLocation().getURL().getPath());
		boolean phoneUpdated = false;
		try {
			// phoneUpdated stays false when the update throws, which also stops the phone from
			// starting automatically below.
			phoneUpdated = phoneUpdatingTool.updatePhone();
		} catch (IOException e1) {
			log.error("error updating phone", e1);
		}

		boolean startUpPhone =
			WorkplacePlugin.getDefault().getPreferenceStore().getBoolean(
					"workplace.phone.check.startup");
		boolean needsTempDisableStartUpPhone = 	WorkplacePlugin.getDefault()
			.getPreferenceStore().getBoolean("workplace.phone.uncheck.startup");
		// The uncheck flag works one time only: it is cleared as soon as it has been read, so only
		// this startup skips the phone, and the next one follows workplace.phone.check.startup
		// again.
		if (needsTempDisableStartUpPhone) {
			WorkplacePlugin.getDefault()
				.getPreferenceStore().setValue("workplace.phone.uncheck.startup",
						false);
		}
		// For example, with the startup option on, a successful update and no one-time uncheck,
		// the phone starts; if any of the three fails, it does not.
		if (startUpPhone && phoneUpdated && !needsTempDisableStartUpPhone) {
			BelmemexPhoneStartUpService.getInstance().automaticallyStartUpPhone();
		}
	}

	@Override
	public void postWindowRestore() throws WorkbenchException
	{
		// Zero-based index of the newest window: with one open window, entry 0 of
		// welcomePerspectiveInfos is used.
		int windowCounter = PlatformUI.getWorkbench().getWorkbenchWindowCount() - 1;
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		if (windowCounter >= 0 && welcomePerspectiveInfos != null && windowCounter < welcomePerspectiveInfos.size() )
		{
			IWorkbenchPage currentPage = configurer.getWindow().getActivePage();
			// When no page is active, the first open page is used, and a new page is opened only
			// if the window has none.
			if (currentPage == null)
			{
				IWorkbenchPage[] pages = configurer.getWindow().getPages();
				if (pages != null && pages.length > 0)
				{
					currentPage = pages[0];
				}
			}
			String welcomePerspId = ((AboutInfo)welcomePerspectiveInfos.get(windowCounter)).getWelcomePerspectiveId();
			if (currentPage == null)
			{
				IAdaptable input = getDefaultPageInput();
				// A new page opens straight into the welcome perspective, with the workspace root
				// as input.
				currentPage = configurer.getWindow().openPage(welcomePerspId, input);
			} else
			{
				IPerspectiveDescriptor desc =
						PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(
								welcomePerspId);
				// An unknown perspective id leaves the existing page's perspective as it is.
				if (desc != null)
					currentPage.setPerspective(desc);
			}
			configurer.getWindow().setActivePage(currentPage);
		}
	}

	/**
	 * Sends the offline status on shutdown, then writes the previous status and message back to
	 * the local account and stores it, so the local record keeps the values from before the
	 * shutdown.
	 */
	private static void changeStatus()
	{
		try
		{
			// set status to "0"
			Account account = Personal.getAccount();

			Integer statusOld = account.getStatus();
			String statusMessage = account.getStatusMessage();

			new ChangeMyStatusAction(AccountStatus.STATUS_OFFLINE).run();

			account.setStatus(statusOld);
			account.setStatusMessage(statusMessage);
			account.storeLocally();
		}
		catch (Exception e)
		{
			// Any failure is only logged, so postWindowClose goes on with the rest of its cleanup.
			log.error("Shutdown changeStatus: ", e);
		}
	}

	@Override
	public void postWindowClose()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		try {
			changeStatus();
			ObjectBuffer.deleteBelmemexDataFromOSClipboard();
			notificationWindow.stopListening();
			notificationWindow.close();
			NotificationServer.getInstance().unregisterNotificationService(
					IMGUIController.getInstance());
			// The entry is cleared before dispose, so the builder is taken out of the configurer
			// data and disposed at most once.
			WorkplaceActionBuilder builder = (WorkplaceActionBuilder)configurer.getData(ACTION_BUILDER);
			if (builder != null)
			{
				configurer.setData(ACTION_BUILDER, null);
				builder.dispose();
			}

			// Services stop only after the notification window and the IM registration are gone,
			// and the whole sequence shares one catch, so an exception skips every later step.
			stopServices();
			WatchDog.getInstance().cleanup();
		}
		catch (Exception e) {
			log.error("error closing window", e);
		}
	}

	@Override
	public boolean preWindowShellClose()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

		SystemTrayManager systemTrayManager =
				SystemTrayManager.getInstance(configurer.getWindow());
		// With the tray turned on, closing the shell only hides it in the tray, and returning
		// false stops the close.
		if (systemTrayManager.isSystemTrayEnabled())
		{
			systemTrayManager.minimazeToTray();
			return false;
		}

		// The dashboard stops before the window count check, so it also stops when a window that
		// is not the last one closes.
		DashboardManager.getInstance().stop();
		IWorkbenchConfigurer workbenchConfigurer = configurer.getWorkbenchConfigurer();

		int windowCounterActivePlusOne =
				workbenchConfigurer.getWorkbench().getWorkbenchWindowCount();
		// Other windows are still open, so this one closes without asking about exit.
		if (windowCounterActivePlusOne > 1) {
			return true;
		}

		final ApplicationExit appExitDialog =
			new ApplicationExit(configurer.getWindow());
		// For the last window, the exit dialog's answer decides whether the shell closes.
		return appExitDialog.exit();
	}

	/**
	 * The workspace root serves as the page input when postWindowRestore opens a page.
	 */
	public IAdaptable getDefaultPageInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	private void startServices() {

		NotificationServer.startup();
		Account account = Personal.getAccount();
		// Starts communication with the stored account's credentials; updateAccount later starts
		// it again with the credentials from login.
		CUDClientCommunicationService.initService(account.getBelmemexName(), account.getPassword());
		// The singleton getters here are called only so each service is created and started during
		// startup.
		SearchService.getInstance();
		PresenceService.startup();
		NotificationServer notificationServer = NotificationServer.getInstance();
		notificationServer.registerNotificationService(new AcceptedNotificationService());
		notificationServer.registerNotificationService(new InvitationNotificationService());
		notificationServer.registerNotificationService(new FetchDoneNotificationService());
		notificationServer.registerNotificationService(new UpdateModelNotificationService());
		notificationServer.registerNotificationService(new UsersNotificationService());
		notificationServer.registerNotificationService(new PrepareFailedNotificationService());
		notificationServer.registerNotificationService(new DeclinedNotificationService());
		notificationServer.registerNotificationService(new ContactsConnectionNotificationService());
		TargetFetchService.getInstance();
		SourceFetchService.getInstance();
		SynchService.getInstance();
		WPStatisticService.getInstance().operate("Workplace startup");
		PendingInvitationWorker pendingInvitationWorker = PendingInvitationWorker.getInstance();
		try {
			// A failure to queue the pending invitation worker is printed, and the rest of startup
			// still runs.
			ThreadPool.getInstance().performWork(pendingInvitationWorker, BasicWorkerAdapter.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ProfileSynchService.startService();
		notificationServer.registerNotificationService(new EventNotificiationDefaultService());
		// Times are in seconds: the event manager starts after 60 and then runs every 2, the
		// change log cleaner runs once after 180, and the contact list task runs every 120 from
		// 120 on.
		Scheduler.getInstance().scheduleAtFixedRate(new EventManager(), 60L, 2L, TimeUnit.SECONDS);
		Scheduler.getInstance().schedule(new ChangeLogCleaner(), 180L, TimeUnit.SECONDS);
		Scheduler.getInstance().scheduleAtFixedRate(new ContactListScheduledTask(), 120L, 120L, TimeUnit.SECONDS);

		TaskListenerRegistrator.getInstance().start();
		TaskObjectChangeListenerRegistrationService.getInstance().start();
		UserObjectChangeListenerRegistrationService.getInstance().start();
		
		SpacesSettingsService.start();
	}

	private void stopServices() {
		SpacesSettingsService.stop();
		
		TaskObjectsTracker.stop();
		// shutdownNow also drops the scheduled tasks that startServices queued, so none of them
		// run during the rest of shutdown.
		Scheduler.getInstance().shutdownNow();
		TaskObjectChangeListenerRegistrationService.getInstance().stop();
		UserObjectChangeListenerRegistrationService.getInstance().stop();
		TaskListenerRegistrator.getInstance().stop();
		IMGUIController.getInstance().stop();
		ProfileSynchService.stopService();
		ConnectionUtils.close();
		TargetFetchService.getInstance().shutdown();
		SourceFetchService.getInstance().shutdown();

		// The search and notification shutdowns catch Throwable so that a failure in either one
		// still lets the counter and statistics steps below run.
		try {
			SearchService.getInstance().shutdown();
		} catch (Throwable e) {
			log.warn("Search service stopping error", e);
		}

		try {
			NotificationServer.shutdown();
		} catch (Throwable e) {
			log.warn("Notification server stopping error", e);
		}

		try {
			CUDCounterManager.getInstance().stop();
		} catch (IllegalAccessException e) {
			// just do nothing
		}

		// The shutdown event is recorded before the statistics service stops, since after shutdown
		// it would not record it.
		WPStatisticService.getInstance().operate("Workplace shutdown");
		WPStatisticService.getInstance().shutdown();
	}

	private void updateDiscussionsView() {
		// With no active window, for example during a close, the view is not looked up.
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null)
			return;
		DiscussionsView discussionsView =
				(DiscussionsView)PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().findView("iceberg_workplace_ui_DiscussionsView");
		if (discussionsView != null)
			discussionsView.updateDiscussions();
	}

	/**
	 * Redeploys the standard model into every global space that uses the same model name and
	 * provider but holds a different version string.
	 */
	private void makeModelUpdate() {
		File model = NewGlobalSpacePage.getStandardModel();
		ModelInfo info = null;
		try {
			info = DeploymentPackageHelper.getModelInfo(model.getAbsolutePath());
		} catch (Exception e) {
			// If the model info cannot be read, info stays null and the loop below updates no
			// space.
			log.error("Redeploying global spaces: Could not get standard model info", e);
		}
		@SuppressWarnings("unchecked")
		ArrayList<IGlobalSpaceAdapter> globalSpaces =
				new ArrayList<IGlobalSpaceAdapter>(SpacesService.getInstance().getGlobalSpaces());
		byte[] modelBinaries = null;
		try {
			modelBinaries = DeploymentPackageHelper.toBytes(new FileInputStream(model));
		} catch (FileNotFoundException e) {
			log.error("Redeploying global spaces: Standard model not found.", e);
		}
		for (IGlobalSpaceAdapter globalSpace : globalSpaces) {
			GlobalSpaceInfo gsInfo = globalSpace.getGlobalSpaceInfo();
			String oldVersion = gsInfo.getModelVersion();
			// The check is only for inequality, so any stored version that differs from the
			// file's, older or newer, causes a redeploy.
			if (info != null &&
					info.getName().equals(gsInfo.getModelName()) &&
					info.getProvider().equals(gsInfo.getModelProvider()) &&
					!info.getVersion().equals(oldVersion)) {
				globalSpace.updateDatabase(modelBinaries, false);
				needsToolbarRefresh = true;

				if (MiscUtils.isVersionSmallerOrEqual(oldVersion, "1.4.0.0")) {
					updateObjectsTo1401(globalSpace.getDynamicSpaces());
				}

			}
		}
	}

	/**
	 * Converts the task objects of each dynamic space with DataUpdateHelper.updateTasksTo1401, one
	 * space at a time.
	 */
	private void updateObjectsTo1401(Set<IDynamicSpaceAdapter> spaces) {
		IDynamicSpaceObjectsProvider provider = new TaskObjectsProvider(true);
		List objects = null;
		for (IDynamicSpaceAdapter dynSpace : spaces) {
			objects = provider.getDynamicSpaceObjects(dynSpace.getDynamicSpace());
			if (objects != null) {
				try {
					System.out.println("Start update tasks from space " + dynSpace.getName());

					DataUpdateHelper.updateTasksTo1401(objects);

					System.out.println("Were updated " + objects.size() + " tasks.");
				} catch (Throwable e) {
					System.out.println("An error ocured during update task\n " + e.getMessage());
					log.error("updateObjectsTo1401(): An error ocured during update task\n " +
							e.getMessage());
				}
			}
		}
	}

	private void openPerspectives() {
		try
		{
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			// Marks the first launch through a persistent property on the workspace root; only
			// whether the property exists is checked, not its value.
			QualifiedName qName = new QualifiedName("null", "FIRST_LAUNCHED");
			boolean launchContactsView = false;
			if (needsToolbarRefresh) {
				ToolBar.getInstance().refresh();
			}

			if (LoginProcessDialog.userInfo == null) {
				// No login dialog filled the user info, so it is built from the stored account,
				// and this startup counts as an autologin.
				LoginProcessDialog.userInfo = ProfileUtils.getUserInfo(Personal.getAccount());
				isAutologin = true;
			}


			// With no global spaces the full setup runs, and afterwards the default workspace is
			// opened below; cancelling ends startup.
			if (SpacesService.getInstance().getGlobalSpaces().size() == 0) {
				if (Window.CANCEL ==InitializationHelper.setupUser(true)) {
					workbenchClosing = true;
					return;
				}
				launchContactsView = true;
			} else {
				// With spaces present, setup runs again only when the profile has no first name;
				// otherwise, or after setup finishes, the account is checked and refreshed.
				if ((LoginProcessDialog.userInfo.getFirstName() == null || LoginProcessDialog.userInfo.getFirstName().equals(""))
						&& Window.CANCEL == InitializationHelper.setupUser(false)) {
					workbenchClosing = true;
					return;
				}
				updateAccount();
			}
			// The window opens before its status line is made, so the name item has not yet heard
			// of the account the wizard or the update stored.
			StatusBar.getInstance().updateUsername();

			Account account = Personal.getAccount();
			// Starts only after setup or updateAccount, so it uses the credentials of the account
			// that was just stored.
			CUDCounterManager.getInstance(account.getBelmemexName(), account.getPassword(), 600000L).start();

			if (root.getPersistentProperty(qName) == null)
			{
				// On first launch all four perspectives are opened once, so each gets a page; the
				// marker is then stored so this block runs only once for this workspace.
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				PlatformUI.getWorkbench().showPerspective(
						"com.belmemex.workplace.ui.MySpacesPerspectiveFactory", window);
				// Workplace perspective
				PlatformUI.getWorkbench().showPerspective(
						WorkplacePerspectiveFactory.ID, window);
				PlatformUI.getWorkbench()
						.showPerspective(
								"com.belmemex.workplace.ui.account.AccountInformationPerspectiveFactory",
								window);
				PlatformUI.getWorkbench().showPerspective(
						"com.belmemex.workplace.ui.TaskPerspective",
						window);


				root.setPersistentProperty(qName, "X");
			}


			// A user just set up with no spaces lands in the default workspace; otherwise the My
			// Spaces perspective is reset when the ui.allmyspaces.open preference is on.
			if (launchContactsView) {
				IDynamicSpaceAdapter workspace = InitializationHelper.getDefaultWorkspace();
				IAction action =
					new OpenDynamicSpaceAction(workspace, null);
				action.run();
			} else if (WorkplacePlugin.getDefault().getPluginPreferences().getBoolean("ui.allmyspaces.open")) {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage currentPage =
						PlatformUI.getWorkbench().showPerspective(
								"com.belmemex.workplace.ui.MySpacesPerspectiveFactory", window);
				currentPage.resetPerspective();
			}
		}
		catch (WorkbenchException e)
		{
			log.error("openPerpectives()", e);
		} catch (CoreException e) {
			log.error("openPerspectives()", e);
		}
	}

	private boolean isFirstLogin() {
		// True when the instance location has no data entry yet, that is, before any data has been
		// stored on this machine.
		return (new File(Platform.getInstanceLocation().getURL().getPath() + "data").exists() == false) ?
				true : false;
	}

	/**
	 * True when the given id matches the stored account's name, ignoring case.
	 */
	private boolean canLogin(String id, String password) {

		Account account = Personal.getAccount();
		String belmemexId = account.getBelmemexName();
		String oldPassword = account.getPassword();

		if (id.equalsIgnoreCase(belmemexId)) {
			return true;
		}
		return false;
	}

	/*
	 * Checks is auto login is valid
	 */
	private boolean isAutologinValid() {
		FileDBHelper helper = new FileDBHelper();
		Account account = Personal.getAccount();
		String belmemexId = account.getBelmemexName();
		String oldPassword = account.getPassword();

		// By Java precedence this reads as first login OR (file exists AND name stored AND
		// password stored with matching case), so on a first login the file data is not checked.
		return isFirstLogin() ||
				helper.exists() &&
				helper.isStored(FileDBHelper.FileDBField.Username, belmemexId) &&
				helper.isStoredCaseSensitive(FileDBHelper.FileDBField.Password, oldPassword);
	}


 	/**
 	 * Shows the data integrity error and then ends the JVM with System.exit, so a caller never
 	 * goes on past this call.
 	 */
 	private void exit() {
		MessageDialog.openError(getWindowConfigurer().getWindow().getShell(),
				DialogPropertiesHelper.getProperty("title", "data.integrity.failed"),
				DialogPropertiesHelper.getProperty("message", "data.integrity.failed"));
		System.exit(0);
	}

	private void updateAccount() {
		Account account = Personal.getAccount();
		// Communication starts with the login credentials when login info is there, or with the
		// stored account's otherwise.
		String loginId = (LoginProcessDialog.userInfo != null) ? LoginProcessDialog.userInfo.getUserID() : account.getBelmemexName();
		String loginPasswd = (LoginProcessDialog.userInfo != null) ? LoginProcessDialog.userInfo.getUserPasswd(): account.getPassword();

		CUDClientCommunicationService.initService(loginId,
				loginPasswd);
		CUDClientCommunicationService cudClientCommunicationService = CUDClientCommunicationService.getInstance();
		UserInfoAdapter userInfo = LoginProcessDialog.userInfo;
		// These lines use LoginProcessDialog.userInfo directly; openPerspectives fills it before
		// calling this method.
		String belmemexID = LoginProcessDialog.userInfo.getUserID();
		String password = LoginProcessDialog.userInfo.getUserPasswd();
		if (!isAutologin) {
			// A manual login whose id does not match the stored account gets a second try with the
			// account's old name from the server; if that is missing or does not match either, the
			// application exits.
			if (!canLogin(belmemexID, password)) {
				String oldBelmemexID = null;
				try {
					oldBelmemexID =
							cudClientCommunicationService.getOldBelmemexName(belmemexID);
				} catch(Exception e) {
					e.printStackTrace(System.out);
				}

				if (oldBelmemexID == null || !canLogin(oldBelmemexID, password)) {
					exit();
				}
			}
		} else {
			// An autologin is checked against the file data instead, and the application exits if
			// that check fails.
			if (!isAutologinValid()) {
				exit();
			}
		}

		try {
			// Takes the server profile, puts the login password back into it, and stores it as the
			// new local account, so the local account follows the server after each login.
			UserInfoAdapter userProfile = cudClientCommunicationService.getUserProfile(loginId);
			userProfile.setUserPasswd(loginPasswd);
			Account newAccount = ProfileUtils.getAccount(userProfile);
			newAccount.store();
			AccountInformationView accountView = (AccountInformationView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("iceberg_workplace_ui_account_AccountInformationView");
			if (accountView != null) {
				accountView.refreshView();
			}

			String pid = Personal.getComputer().getPeerId();
			// If the server holds a different peer id than this computer's, the user is told, and
			// the local peer id is sent to the server and recorded as the last profile version.
			if (!pid.equals(userProfile.getBelmemexID())) {
				MessageDialog.openInformation(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(), "",
						WorkplaceMessages
						.getString("WorkplaceApplicationWindowAdvisor.peerId.changed.message"));
				userProfile.setBelmemexID(pid);
				cudClientCommunicationService.updateUserProfile(userProfile);
				ProfileOfflineManager.storeLastProfileVersion();
			}
		} catch(CUDNoConnectionException e) {
		} catch(CUDCommunicationException e) {
			e.printStackTrace();

			IPreferenceStore preferenceStore = PreferenceUtils.getPreferenceStore();
			// A communication error with remember me on shows the error, turns autologin off, and
			// restarts the workbench so the next start asks for credentials.
			if (preferenceStore.getBoolean("account.management.autologin")) {
				CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.RememberMe);
				preferenceStore.setValue("account.management.autologin", false);
				PlatformUI.getWorkbench().restart();
			}

		}
	}

	@Override
	public void createWindowContents(Shell shell)
	{
		// Keeps the default window layout; nothing is added here.
		super.createWindowContents(shell);
	}
}
