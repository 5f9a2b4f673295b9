package com.belmemex.workplace.ui.event;

import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.objectmanager.ObjectChangeListenerAdapter;
import com.belmemex.workplace.services.DSLifecycleAdapter;
import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.scheduler.Scheduler;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.conflictbin.ConflictBinHelper;
import com.belmemex.workplace.ui.event.dashboard.IRangedDateTaskListChangeListener;
import com.belmemex.workplace.ui.event.dashboard.IReminderTaskListChangeListener;
import com.belmemex.workplace.ui.event.dashboard.ITaskListChangeListener;
import com.belmemex.workplace.ui.event.dashboard.IUserTODOListListener;
import com.belmemex.workplace.ui.task.TaskObjectsProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class TaskObjectsTracker implements IObjectChangeListener, IPropertyChangeListener, IReminderTaskListProvider
{
	/**
	 * Both delays are 300 seconds: the first reminder run comes five minutes after scheduling,
	 * then one follows every five minutes.
	 */
	private static final int REMINDER_PERIOD = 300; // delay in seconds
	private static final int REMINDER_INITIAL_DELAY = 300; // delay in seconds
	private static TaskObjectsTracker instance = null;
	/**
	 * Static and synchronized, so the dynamic space listener, the change handlers and the
	 * scheduled reminder all work on one list of wrappers.
	 */
	private static List<ITaskInfoProvider> wrappers = Collections.synchronizedList(new ArrayList<ITaskInfoProvider>());
	private static Set<ITaskListChangeListener> taskListListeners = Collections.synchronizedSet(new HashSet<ITaskListChangeListener>());
	private IReminderTaskListChangeListener reminder;
	/**
	 * Read once when the class loads, and refreshed only by propertyChange when the preference
	 * changes.
	 */
	private static boolean isReminderNotificationAllowed = WorkplacePlugin.getDefault()
			.getPluginPreferences().getBoolean("ui.notification.task.enabled");
	private static boolean isRunning = false;
	private static ScheduledFuture<?> reminderTask;
	private static ObjectChangeListenerAdapter userListener;

	private TaskObjectsTracker() 
	{
		// Fills the static list, so the full load runs only when getInstance creates the single
		// instance.
		wrapTasks(new TaskObjectsProvider().getObjectsFromAllDynamicSpaces(), getTaskEventWrappers());
	}
	
	public static void start()
	{
		final TaskObjectsTracker tracker = getInstance();
		
		// Task Event change listener
		TaskObjectChangeListenerRegistrationService.getInstance().addListener(tracker);

		// dynamic space lifecycle listener
		SpacesService.getInstance().addDSLifecycleListener(spaceListener);
		
		// User change listener
		UserObjectChangeListenerRegistrationService.getInstance().addListener(userListener = new ObjectChangeListenerAdapter() {
			@Override
			public void processBeforeChanging(ObjectBeforeChangeEvent event)
			{
				int action = event.getAction();
				IObject iobj = event.getObject();
				if (iobj == null)
				{
					return;
				}
				if (iobj instanceof User)
				{
					User user = (User) iobj;
					switch (action)
					{
						// Deletion (action 2) is handled in the before-change callback and update
						// (action 1) in the after-change one; both rebuild the details of tasks
						// the user created or is assigned to.
						case 2: // delete
						{
							updateTasksFromUser(user, true);
							notifyTaskListListeners();
							break;
						}
					}
				}
			}
			
			@Override
			public void processAfterChanged(ObjectAfterChangeEvent event)
			{
				int action = event.getAction();
				IObject iobj = event.getObject();
				if (iobj == null)
				{
					return;
				}
				if (iobj instanceof User)
				{
					User user = (User) iobj;
					switch (action)
					{
						case 1: // update
						{
							updateTasksFromUser(user, false);
							notifyTaskListListeners();
							break;
						}
					}
				}
			}
		});
		
		// reminder preference listener
		WorkplacePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(tracker);
		
		// schedule reminder runner
		if (isReminderNotificationAllowed)
		{
			// The runner receives the reminder held at this moment. A later setReminder does not
			// reach a runner already scheduled, which then works with a null reminder and only
			// computes tasks.
			reminderTask = Scheduler.getInstance().scheduleAtFixedRate(
					new TaskReminderRunner(tracker.getReminder(), tracker), REMINDER_INITIAL_DELAY,
					REMINDER_PERIOD, TimeUnit.SECONDS);
		}
		
		isRunning = true;
	}
	
	public static void stop()
	{
		TaskObjectsTracker tracker = getInstance();
		
		// Task Event change listener
		TaskObjectChangeListenerRegistrationService.getInstance().removeListener(tracker);

		// dynamic space lifecycle listener
		SpacesService.getInstance().removeDSLifecycleListener(spaceListener);
		
		// User change listener
		if (userListener != null)
		{
			UserObjectChangeListenerRegistrationService.getInstance().removeListener(userListener);
			userListener = null;
		}
		
		// reminder preference listener
		WorkplacePlugin.getDefault().getPreferenceStore().removePropertyChangeListener(tracker);
				
		if (reminderTask != null && !reminderTask.isCancelled())
		{
			// cancel(true) also requests interruption of a run already in progress.
			reminderTask.cancel(true);
		}
		
		isRunning = false;
	}
	
	public boolean addTaskListListener(ITaskListChangeListener listener)
	{
		return taskListListeners.add(listener);
	}
	
	public boolean removeTaskListListener(Object object)
	{
		return taskListListeners.remove(object);
	}
	
	public static List<ITaskInfoProvider> getTaskEventWrappers()
	{
		return wrappers;
	}
	
	public static boolean isRunning()
	{
		return isRunning;
	}
	
	public static TaskObjectsTracker getInstance()
	{
		if (instance == null)
		{
			instance = new TaskObjectsTracker();
			// The first creation marks the tracker running even before start registers any
			// listener.
			isRunning = true;
		}
		return instance;
	}
	
	/**
	 * Implements {@link IObjectChangeListener}
	 */

	@Override
	public void processAfterChanged(ObjectAfterChangeEvent event)
	{
		int action = event.getAction();
		IObject iobj = event.getObject();
		if (iobj == null)
		{
			return;
		}
		if (iobj instanceof BObject)
		{
			BObject obj = (BObject) iobj;
			// ignore any change to conflict bin items
			if (ConflictBinHelper.isConflictBinObject(obj))
			{
				return;
			}
			switch (action)
			{
			case 0: { // insert
				processInsert(obj);
				break;
			}
			case 1: { // update
				processUpdate(obj);
				break;
			}
			case 2: { // delete
				processDelete(obj);
				break;
			}
			}
			// Listeners are notified after any BObject change that passes the conflict bin check,
			// whatever the action code.
			notifyTaskListListeners();
		}
	}
	
	@Override
	public void processBeforeChanging(ObjectBeforeChangeEvent event)
	{
	}

	public void setReminder(IReminderTaskListChangeListener reminder) 
	{
		this.reminder = reminder;
	}
	
	public IReminderTaskListChangeListener getReminder()
	{
		return reminder;
	}
	
	/**
	 * Implements IPropertyChangeListener
	 */
	
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Only the task notification preference is handled; its value is re-read from the plugin
		// preferences rather than taken from the event.
		if (event.getProperty().equals("ui.notification.task.enabled"))
		{
			isReminderNotificationAllowed = WorkplacePlugin.getDefault()
					.getPluginPreferences().getBoolean("ui.notification.task.enabled");
			if (isReminderNotificationAllowed)
			{
				// A fresh runner is scheduled only when none is live, so enabling the preference
				// twice does not start two runners.
				if (reminderTask == null || reminderTask.isCancelled())
				{
					reminderTask = Scheduler.getInstance().scheduleAtFixedRate(
							new TaskReminderRunner(reminder, getInstance()), REMINDER_INITIAL_DELAY,
							REMINDER_PERIOD, TimeUnit.SECONDS);
				}
			}
			else
			{
				if (reminderTask != null)
				{
					// The cancelled future stays in reminderTask; the isCancelled check above lets
					// a later enable schedule a new runner.
					reminderTask.cancel(true);
				}
			}
		}
	}
	
	/**
	 * Implements {@link IReminderTaskListProvider}
	 */
	@Override
	public boolean isReminderNotificationAllowed() 
	{
		return isReminderNotificationAllowed;
	}

	public static List<ITaskInfoProvider> getDateRangeTasks(Calendar startDate, Calendar endDate)
	{
		List<ITaskInfoProvider> taskEventWrappers = new ArrayList<ITaskInfoProvider>();
		for (ITaskInfoProvider iEvent : getTaskEventWrappers())
		{
			Date eventDueDate = iEvent.getEventDueDate();
			// Both bounds are exclusive. With a range from 9:00 to 17:00, a task due exactly at
			// 17:00 is left out, while one due at 16:59 is kept.
			if (eventDueDate.after(startDate.getTime()) && eventDueDate.before(endDate.getTime()))
			{
				taskEventWrappers.add(iEvent);
			}
		}
		return taskEventWrappers;
	}
	
	public static List<ITaskInfoProvider> getUserTODOList(List<String> userIdList)
	{
		List<ITaskInfoProvider> taskEventWrappers = new ArrayList<ITaskInfoProvider>();
		for (ITaskInfoProvider iEvent : getTaskEventWrappers())
		{
			// A task belongs to the listed users if any of them is its assignee or its creator.
			boolean isOwned = userIdList.contains(iEvent.getAssignedToId()) 
					|| userIdList.contains(iEvent.getCreatedById());
			if (isOwned && matchesTODOStatus(iEvent))
			{
				taskEventWrappers.add(iEvent);
			}
		}
		return taskEventWrappers;
	}
	
	/*
	 * Calculate tasks reminder time range. Without a reminder the range ends the preference
	 * number of hours from now
	 */
	@Override
	public List<ITaskInfoProvider> getTasksToRemind(IReminderTaskListChangeListener reminder) 
	{
		Calendar startDate = Calendar.getInstance();
		Calendar endDate =  Calendar.getInstance();
		// A non-null reminder supplies both ends of the window. Otherwise, with a setting of 24, a
		// call at 08:00 ends the window at 08:00 the next day.
		if (reminder != null)
		{
			startDate = reminder.getStartRange();
			endDate = reminder.getEndRange();
		}
		else
		{
			endDate.add(Calendar.HOUR, WorkplacePlugin.getDefault().getPreferenceStore()
					.getInt("ui.notification.task.setting"));
		}
		return getTasksToRemind(startDate.getTime(), endDate.getTime());
	}
	
	// update objects on dynamic space lifecycle
	private static void updateTasksFromSpace(IDynamicSpaceAdapter dsAdapter)
	{
		// Tasks are matched by comparing their workspace id with the space id as a string, and
		// only the displayed workspace name changes.
		String dsKey = dsAdapter.getDynamicSpace().getId().toString();
		String dsName = dsAdapter.getName();
		for (ITaskInfoProvider iTask : getTaskEventWrappers())
		{
			if (iTask.getWorkspaceId().equals(dsKey))
			{
				((AbstractEventObjectProvider) iTask).setWorkspaceName(dsName);
			}
		}
	}
	
	// update task details on user change
	private static void updateTasksFromUser(User user, boolean isBeforeChange)
	{
		// Only AbstractTaskObjectProvider wrappers whose creator or assignee id equals this
		// account id get their details recomputed from the wrapped object.
		String userAccountId = user.getAccountId().toString(); 
		for (ITaskInfoProvider iTask : getTaskEventWrappers())
		{
			if (iTask instanceof AbstractTaskObjectProvider)
			{
				AbstractTaskObjectProvider task = (AbstractTaskObjectProvider) iTask;
				if (iTask.getCreatedById().equals(userAccountId) 
						|| iTask.getAssignedToId().equals(userAccountId))
				{
					task.setDetails(task.extractDetails(task.getBObject()));
				}
			}
		}
	}
	
	private static void notifyTaskListListeners()
	{
		// Iterates over a copy of the listener set, so a listener may add or remove listeners from
		// inside update.
		for (ITaskListChangeListener listener : new ArrayList<ITaskListChangeListener>(taskListListeners))
		{
			if (listener.isListening())
			{
				List<ITaskInfoProvider> tasks;
				// The order of these type checks decides which list a listener implementing
				// several interfaces receives; the reminder type is checked first.
				if (listener instanceof IReminderTaskListChangeListener)
				{
					tasks = getInstance().getTasksToRemind((IReminderTaskListChangeListener) listener);
				}
				else if (listener instanceof IRangedDateTaskListChangeListener)
				{
					IRangedDateTaskListChangeListener timeRangeListener = (IRangedDateTaskListChangeListener) listener;
					tasks = getDateRangeTasks(timeRangeListener.getStartRange(), timeRangeListener.getEndRange());
				}
				else if (listener instanceof IUserTODOListListener)
				{
					tasks = getUserTODOList(((IUserTODOListListener) listener).getUserAccountIdList());
				}
				else
				{
					// Catch-all listeners get a copy of the whole list, not the shared list
					// itself.
					tasks = new ArrayList<ITaskInfoProvider>(getTaskEventWrappers());
				}
				
				listener.update(tasks);
			}
		}
	}
	
	/*
	 * Get tasks to remind before specified date. Dismissed tasks or postponed tasks that are not due yet
	 * are excluded
	 */
	private static List<ITaskInfoProvider> getTasksToRemind(Date startDate, Date endDate)
	{
		List<ITaskInfoProvider> tasksToAlert = new ArrayList<ITaskInfoProvider>();
		// send reminders only if user is assignee
		String currentUserId = Personal.getAccount().getAccountId();
		for (ITaskInfoProvider eventInfoProvider : new ArrayList<ITaskInfoProvider>(getTaskEventWrappers()))
		{
			// start date must refer to task start date
			if (eventInfoProvider.getEventStartDate().before(endDate) 
					&& matchesRemindStatus(eventInfoProvider) 
					&& eventInfoProvider.getAssignedToId().equals(currentUserId))
			{
				if (eventInfoProvider instanceof ICyclicallyPostponable)
				{
					ICyclicallyPostponable postponableTask = (ICyclicallyPostponable) eventInfoProvider;
					if (postponableTask.isDismissed())
					{
						continue;
					}
					if (postponableTask.isPostponed())
					{
						Date postponedStartDate = postponableTask.getPostponeStartTime();
						long postponedMinutes = postponableTask.getPostponeMinutes();
						Calendar calendar = Calendar.getInstance();
						// Example: a task postponed at 10:00 for 15 minutes. At 10:20 the shifted
						// time is 10:05, not before 10:00, so the postponement ends and the task
						// is reminded. At 10:10 it is 09:55, so the task is skipped.
						calendar.add(Calendar.MINUTE, -(int)postponedMinutes);
						if (!calendar.getTime().before(postponedStartDate))
						{
							// Clearing the flag here means the next run treats the task as an
							// ordinary reminder again.
							postponableTask.setPostponed(false);
						}
						else
						{
							continue;
						}
					}
				}
				tasksToAlert.add(eventInfoProvider);
			}
		}
		return tasksToAlert;
	}
	
	// matches tasks whose status is 'pending' or 'active'
	private static boolean matchesRemindStatus(ITaskInfoProvider iEvent)
	{
		boolean isMatch = false;
		String statusStringValue = iEvent.getStatusStringValue();
		// The names are matched exactly and case-sensitively; non-task wrappers have an empty
		// status name and never match.
		if (statusStringValue.equals("pending") || statusStringValue.equals("active"))
		{
			isMatch = true;
		}
		return isMatch;
	}
	
	// matches tasks whose status is not 'closed'
	private static boolean matchesTODOStatus(ITaskInfoProvider iEvent)
	{
		boolean isMatch = false;
		String statusStringValue = iEvent.getStatusStringValue();
		
		// Everything except closed matches, including the empty status name of a non-task wrapper.
		if (!statusStringValue.equals("closed"))
		{
			isMatch = true;
		}
		
		return isMatch;
	}
	
	private void processInsert(BObject obj)
	{
		// A new wrapper is appended without looking for one that already wraps the same object.
		wrappers.add(new TaskEventWrapper(obj));
		
	}

	private void processUpdate(BObject obj)
	{
		// An update for an object with no wrapper in the list is ignored, not added.
		IEventInfoProvider existing = findWrapperByBObject(wrappers, obj);
		if (existing != null && existing instanceof AbstractEventObjectProvider)
		{
			((AbstractEventObjectProvider) existing).updateFromObject(obj);
		}
	}

	private void processDelete(BObject obj)
	{
		// Only the first wrapper with the same object id is removed.
		IEventInfoProvider existing = findWrapperByBObject(wrappers, obj);
		if (existing != null)
		{
			wrappers.remove(existing);
		}
	}
	
	private static void wrapTasks(List<IObject> objectList, List<ITaskInfoProvider> tasksWrapper )
	{
		for (IObject obj : objectList)
		{
			// Every object from the provider is cast to BObject, so an object of another type
			// would throw ClassCastException here.
			BObject bobj = (BObject) obj;
			tasksWrapper.add(new TaskEventWrapper(bobj));
		}
	}
	
	private IEventInfoProvider findWrapperByBObject(List<ITaskInfoProvider> toDoList, BObject object)
	{
		IEventInfoProvider wrapperInList = null;
		BObject wrappedObject;
		if (toDoList == null || object == null)
		{
			return wrapperInList;
		}
		for (ITaskInfoProvider iObjectProvider : toDoList)
		{
			if (iObjectProvider instanceof IBObjectProvider)
			{
				wrappedObject = ((IBObjectProvider) iObjectProvider).getBObject();
				// Matches on object id, not identity, so a changed copy of the same object still
				// finds its wrapper; it returns null for null inputs or no match.
				if (wrappedObject != null && wrappedObject.getId().equals(object.getId()))
				{
					wrapperInList = iObjectProvider;
					break;
				}
			}
		}
		return wrapperInList;
	}
	
	// Dynamic Space lifecycle listener
	private static DSLifecycleAdapter spaceListener = new DSLifecycleAdapter(){
		
		@Override
		public void processCreate(DSLifecycleEvent e)
		{
			List<ITaskInfoProvider> tasks = new ArrayList<ITaskInfoProvider>();
			// A created space's task objects are wrapped into a separate list and appended in one
			// addAll.
			wrapTasks(new TaskObjectsProvider().getDynamicSpaceObjects(e.getDSAdapter()
					.getDynamicSpace()), tasks);
			TaskObjectsTracker.getTaskEventWrappers().addAll(tasks);
			notifyTaskListListeners();
		}
		
		@Override
		public void processUpdate(DSLifecycleEvent e)
		{
			updateTasksFromSpace(e.getDSAdapter());
			notifyTaskListListeners();
		}
		
		@Override
		public void processDelete(DSLifecycleEvent e)
		{
			List<ITaskInfoProvider> tasks = new ArrayList<ITaskInfoProvider>();
			wrapTasks(new TaskObjectsProvider().getDynamicSpaceObjects(e.getDSAdapter()
					.getDynamicSpace()), tasks);
			// The wrappers built here are new instances, so removeAll drops existing entries only
			// as far as the wrapper classes' equals treats them as equal to these.
			TaskObjectsTracker.getTaskEventWrappers().removeAll(tasks);
			notifyTaskListListeners();
		}
		
	};
}
