/*
 * Finds task objects in every dynamic space, keeps those TaskUtils judges pending for the current
 * account, and schedules a ScheduleAssignTask for each one 100 seconds later. As a notification
 * service it ignores events and uses its class name as its id.
 */
package com.belmemex.workplace.services;

import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.scheduler.Scheduler;
import com.belmemex.workplace.services.tasks.ScheduleAssignTask;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PendingTaskService implements INotificationService {

	public static final String TASK_CLASS_DESCRIPTOR = TaskObjectsProvider.TASK_CLASS_DESCRIPTOR;

	/**
	 * Read once when the class initializes, so the personal account must be available by then, and
	 * a later change of account is not seen.
	 */
	private static final String accountId = Personal.getAccount().getAccountId();

	public PendingTaskService() {
	}

	public static void registerPendingTasks() {
		List<IObject> pendingTasks = PendingTaskService.loadPendingTasks();
		for (IObject object : pendingTasks) {
			// Tasks that are not BObject instances are skipped, since ScheduleAssignTask takes a
			// BObject.
			if (object instanceof BObject) {
				Scheduler.getInstance().schedule(new ScheduleAssignTask((BObject) object), 100, TimeUnit.SECONDS);
			}
		}
	}

	public static List<IObject> loadPendingTasks() {
		List<IObject> tasks = getTasksFromAllDS();

		return getPendingTasks(tasks);
	}

	private static List<IObject> getPendingTasks(List<IObject> tasks) {
		List<IObject> pendingTasks = new ArrayList<IObject>();
		Set<IGlobalSpaceAdapter> globalSpaceAdapters = SpacesService.getInstance().getGlobalSpaces();
		// With no persistent global space the result is empty, even if tasks were passed in.
		if (globalSpaceAdapters == null || globalSpaceAdapters.isEmpty()) {
			return pendingTasks;
		}
		for (IObject object : tasks) {
			if (TaskUtils.isPendingTask(object, accountId)) {
				pendingTasks.add(object);
			}
		}
		return pendingTasks;
	}

	private static List<IObject> getTasksFromAllDS() {
		TaskObjectsProvider provider = new TaskObjectsProvider();
		return provider.getObjectsFromAllDynamicSpaces();
	}

	@Override
	public void processNotification(NotificationEvent event) {
	}

	@Override
	public String getServiceId() {
		return getClass().getName();
	}
}
