package com.belmemex.workplace.services.notification.task;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.Notification;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.tasks.ScheduleAssignTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Follows the tasks of one dynamic space. When another peer assigns a task to the current user,
 * so that it waits for the user's answer (a pending task), a {@link TaskAssignNotification} is
 * registered; this listener also serves those notifications and opens the
 * {@link TaskAssignmentDialog} for the task, at most one per task. When a task announced that way
 * is assigned to someone else, a {@link TaskUnAssignNotification} tells the user.
 */
public class TaskAssignListener implements IObjectChangeListener, INotificationService {

	private static final Log log = LogService.getLog(TaskAssignListener.class);

	/**
	 * Bundle of the task notification texts.
	 */
	private static final String BUNDLE_NAME = "com.belmemex.workplace.services.notification.Notification"; //$NON-NLS-1$

	/**
	 * Task ids with an open assignment dialog, over all dynamic spaces.
	 */
	private static Map<String, TaskAssignmentDialog> openDialogs = new HashMap<String, TaskAssignmentDialog>();

	private IDynamicSpaceAdapter dsAdapter;

	/**
	 * Ids of the tasks announced to the user as pending.
	 */
	private Set<String> pendingTaskIds = new HashSet<String>();

	/**
	 * Connection the change listener was added to; null if the space has no task class.
	 */
	private IConnection connection;

	/**
	 * Starts following the tasks of the dynamic space and serving task notifications.
	 * 
	 * @param dsAdapter the dynamic space adapter
	 */
	public TaskAssignListener(IDynamicSpaceAdapter dsAdapter) {
		this.dsAdapter = dsAdapter;
		IConnection conn = dsAdapter.getConnection();
		IClassDescriptor taskClass = conn.getRepositoryDescriptor().getClassDescriptor(TaskUtils.TASK_CLASS_DESCRIPTOR);
		if (taskClass != null) {
			connection = conn;
			connection.addObjectChangeListener(taskClass, this);
		}
		NotificationServer.getInstance().registerNotificationService(this);
	}

	public IDynamicSpaceAdapter getDsAdapter() {
		return dsAdapter;
	}

	/**
	 * Stops following the tasks and serving notifications.
	 */
	public void unreg() {
		if (connection != null) {
			connection.removeObjectChangeListener(this);
		}
		NotificationServer.getInstance().unregisterNotificationService(this);
	}

	/**
	 * Forgets the open assignment dialog of the task; called when the dialog closes.
	 * 
	 * @param taskId the task id
	 */
	public static void closeDialog(String taskId) {
		synchronized (openDialogs) {
			openDialogs.remove(taskId);
		}
	}

	/**
	 * Reads a text from the task notification bundle.
	 * 
	 * @param key the bundle key
	 * @return the text, or the key when the bundle or the key is missing
	 */
	public static String getBundledNotificationMessage(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public void processBeforeChanging(ObjectBeforeChangeEvent event) {
	}

	/**
	 * Reacts to task changes made by other peers.
	 */
	public void processAfterChanged(ObjectAfterChangeEvent event) {
		if (event.isLocallyChanged() || event.getAction() == 2 || !(event.getObject() instanceof BObject)) {
			return;
		}
		BObject task = (BObject) event.getObject();
		String taskId = task.getId().toString();
		String accountId = Personal.getAccount().getAccountId();
		if (TaskUtils.isPendingTask(task, accountId)) {
			boolean announced;
			synchronized (pendingTaskIds) {
				announced = !pendingTaskIds.add(taskId);
			}
			if (!announced) {
				new ScheduleAssignTask(task).run();
			}
			return;
		}
		boolean wasPending;
		synchronized (pendingTaskIds) {
			wasPending = pendingTaskIds.remove(taskId);
		}
		Object assignedTo = task.getProperty("assignedTo"); //$NON-NLS-1$
		if (wasPending && (assignedTo == null || !accountId.equals(assignedTo.toString()))) {
			TaskUnAssignNotification notification = new TaskUnAssignNotification(Notification.NO_SERVICE, taskId,
					getBundledNotificationMessage(TaskUnAssignNotification.MESSAGE));
			NotificationServer.getInstance().registerNotification(notification);
		}
	}

	public String getServiceId() {
		return TaskAssignListener.class.getName();
	}

	/**
	 * Opens the assignment dialog for a task of this space that still waits for the user's
	 * answer, unless one is open already.
	 */
	public void processNotification(NotificationEvent event) {
		if (!(event.getNotification() instanceof TaskAssignNotification)) {
			return;
		}
		final String taskId = ((TaskAssignNotification) event.getNotification()).getObjectId();
		IObject object = null;
		try {
			object = dsAdapter.getConnection().getByObjectId(ObjectId.fromString(taskId));
		} catch (RuntimeException e) {
			log.debug("Task " + taskId + " not found in " + dsAdapter.getName(), e);
		}
		if (!(object instanceof BObject) || !object.getDynamicSpaces().contains(dsAdapter.getDynamicSpace())
				|| !TaskUtils.isPendingTask(object, Personal.getAccount().getAccountId())) {
			return;
		}
		final BObject task = (BObject) object;
		synchronized (pendingTaskIds) {
			pendingTaskIds.add(taskId);
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				TaskAssignmentDialog dialog;
				synchronized (openDialogs) {
					if (openDialogs.containsKey(taskId)) {
						return;
					}
					dialog = new TaskAssignmentDialog(display.getActiveShell(), task,
							dsAdapter.getDynamicSpace().getName(), true);
					openDialogs.put(taskId, dialog);
				}
				dialog.open();
			}
		});
	}
}
