package com.belmemex.objectmanager;

import com.belmemex.database.Personal;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Common methods for work with task events.
 */
public class TaskUtils {


    /** The Constant TASK_CLASS_DESCRIPTOR. */
    public static final String TASK_CLASS_DESCRIPTOR = "com.belmemex.models.standard.Task";

    /** The Constant TASK_DEPENDENCY_ROLE_A_NAME. */
    public static final String TASK_DEPENDENCY_ROLE_A_NAME = "predecessor";

    /** The Constant TASK_DEPENDENCY_ROLE_B_NAME. */
    public static final String TASK_DEPENDENCY_ROLE_B_NAME = "dependent";

    /** The Constant TASK_DEPENDENCY_RELATION_NAME. */
    public static final String TASK_DEPENDENCY_RELATION_NAME = "TaskDependency";

    /** The Constant TASK_TIME_PATTERN. */
    public static final String TASK_TIME_PATTERN = "{0}:{1}";

    /** The local calendar. */
    private static Calendar localCalendar = new GregorianCalendar(TimeZone
            .getDefault());

    /** The gmt calendar. */
    private static Calendar gmtCalendar = new GregorianCalendar(TimeZone
            .getTimeZone("GMT"));

    /** The Constant MINUTE. */
    private static final int MINUTE = 60 * 1000;
    
    /** The Constant HOUR. */
    private static final int HOUR = 60 * MINUTE;
    
    /** The Constant DAY_IN_MILLIS. */
    public static final long DAY_IN_MILLIS = 24L * HOUR;

    /**
     * Validate update task ranges.
     * 
     * @param task
     *            the task
     * @param startDate
     *            the start date
     * @param dueDate
     *            the due date
     * @return the validation result
     */
    public static ValidationResult validateUpdateTaskRanges(IObject task,
            Date startDate, Date dueDate) {
        // Editing permission is checked before the dates, and a refusal is returned unchanged.
        ValidationResult result = ObjectControllerFactory.getInstance()
                .getObjectController(task).isEditingAllowed(task);
        if (!result.isOk()) {
            return result;
        }

        // Equal start and due dates are rejected as well as reversed ones.
        if (!startDate.before(dueDate)) {
            result = new ValidationResult(ValidationResult.TASK_START_AFTER_END);
        }
        return result;
    }

    /**
     * Validate shift dependant tasks.
     * 
     * @param result
     *            the result
     * @param task
     *            the task
     * @param newDueDate
     *            the new due date
     * @return the validation result
     */
    public static ValidationResult validateShiftDependantTasks(
            ValidationResult result, IObject task, Date newDueDate) {
        Collection dependentTasks = task.getObjectsByRelation(
                TASK_DEPENDENCY_RELATION_NAME, TASK_DEPENDENCY_ROLE_B_NAME);
        if (dependentTasks == null) {
            return result;
        }

        for (Object item : dependentTasks) {
            if (!(item instanceof IObject)) {
                continue;
            }
            IObject dependentTask = (IObject) item;
            Date dependantTaskStartDate = getStartDate(dependentTask);
            // A dependent that starts on or after newDueDate is skipped, and once a check has
            // failed no later dependent is examined.
            if (newDueDate.after(dependantTaskStartDate) && result.isOk()) {
                result = validateShiftDependantTask(dependentTask,
                        dependantTaskStartDate, newDueDate);
            }
        }

        return result;
    }

    /**
     * Validates moving one dependent task so that it starts at newDueDate, and then, with its
     * shifted end, the whole chain of its own dependents.
     */
    private static ValidationResult validateShiftDependantTask(IObject dependentTask,
            Date dependantTaskStartDate, Date newDueDate) {
        Date dependantTaskDueDate = getDueDate(dependentTask,
                dependantTaskStartDate);
        long taskShift = getShift(dependentTask, newDueDate,
                dependantTaskStartDate);
        Date newStartDate = new Date(dependantTaskStartDate.getTime()
                + taskShift);
        Date newEndDate = new Date(dependantTaskDueDate.getTime()
                + taskShift);
        if (isAllDayTask(dependentTask)) {
            Calendar newStartDateCalendar = Calendar.getInstance();
            newStartDateCalendar.setTime(newStartDate);

            Calendar newDueDateCalendar = Calendar.getInstance();
            newDueDateCalendar.setTime(newEndDate);

            newStartDate = getRoundStartDate(newStartDateCalendar,
                    newDueDateCalendar);
            // getRoundDueDate compares against the start calendar, so the calendar is
            // reset to the rounded start first. Otherwise the due date would be rounded
            // against the unrounded start.
            newStartDateCalendar.setTime(newStartDate);
            newEndDate = getRoundDueDate(newStartDateCalendar,
                    newDueDateCalendar);
        }
        ValidationResult result = validateUpdateTaskRanges(dependentTask,
                newStartDate, newEndDate);
        if (!result.isOk()) {
            // Any refusal on a dependent, whatever its own code, is reported under this
            // single code.
            return new ValidationResult(
                    ValidationResult.EDITING_RELATED_TASKS_IS_NOT_ALLOWED);
        }

        // The check recurses with the dependent's shifted end, so the whole chain of
        // dependents is checked the same way.
        return validateShiftDependantTasks(result, dependentTask, newEndDate);
    }

    /**
     * Validate connect events.
     * 
     * @param events
     *            the events
     * @return the validation result
     */
    public static ValidationResult validateConnectEvents(List<IObject> events) {

        ValidationResult result = new ValidationResult();
        if (events.isEmpty() || events.size() <= 1) {
            return result;
        }

        IObject eventInPredecessorRole = null;
        // Each event in the list becomes the predecessor of the next one. A list of fewer than two
        // events has nothing to connect and passes.
        for (IObject eventInDependentRole : events) {
            if (eventInPredecessorRole != null) {
                result = ObjectControllerFactory.getInstance()
                        .getObjectController(eventInPredecessorRole)
                        .isRelationAllowed(eventInPredecessorRole,
                                eventInDependentRole,
                                TASK_DEPENDENCY_RELATION_NAME,
                                TASK_DEPENDENCY_ROLE_A_NAME);
                if (!result.isOk()) {
                    return result;
                }
                Date taskStartDate = getStartDate(eventInPredecessorRole);
                Date taskDueDate = getDueDate(eventInPredecessorRole,
                        taskStartDate);
                // When the predecessor ends after the next event starts, the shift is validated
                // for the next event and over the predecessor's existing dependents.
                if (taskDueDate != null
                        && taskDueDate.after(getStartDate(eventInDependentRole))) {
                    result = validateShiftDependantTask(eventInDependentRole,
                            getStartDate(eventInDependentRole), taskDueDate);

                    result = validateShiftDependantTasks(result,
                            eventInPredecessorRole, taskDueDate);

                    if (!result.isOk()) {
                        return result;
                    }
                }
            }
            eventInPredecessorRole = eventInDependentRole;
        }

        return result;
    }

    /**
     * Gets the progress.
     * 
     * @param task
     *            the task
     * @return the progress
     */
    public static int getProgress(IObject task) {
        Object progressName = task.getProperty("progress");
        // A non-null value must be an IEnumValue, or the cast throws ClassCastException.
        return progressName == null ? 0 : convertProgress(((IEnumValue) progressName)
                .getName());
    }

    /**
     * Convert progress.
     * 
     * @param name
     *            the name
     * @return the int
     */
    public synchronized static int convertProgress(String name) {
        if ("percent100".equals(name)) {
            return 100;
        }
        if ("percent90".equals(name)) {
            return 90;
        }
        if ("percent80".equals(name)) {
            return 80;
        }
        if ("percent70".equals(name)) {
            return 70;
        }
        if ("percent60".equals(name)) {
            return 60;
        }
        if ("percent50".equals(name)) {
            return 50;
        }
        if ("percent40".equals(name)) {
            return 40;
        }
        if ("percent30".equals(name)) {
            return 30;
        }
        if ("percent20".equals(name)) {
            return 20;
        }
        if ("percent10".equals(name)) {
            return 10;
        }
        // Any name other than percent10 to percent100 in steps of ten, including null, maps to 0.
        return 0;
    }

    /**
     * Gets the shift.
     * 
     * @param task
     *            the task
     * @param dueDate
     *            the due date
     * @param taskStartDate
     *            the task start date
     * @return the shift
     */
    public static long getShift(IObject task, Date dueDate,
            Date taskStartDate) {
        boolean allDayTask = false;
        Object allDayTaskObject = task.getProperty("allDayTask");
        if (allDayTaskObject != null) {
            allDayTask = (Boolean) allDayTaskObject;
        }
        Date newChildStartDate = null;
        Calendar newStartDateCalendar = Calendar.getInstance();
        newStartDateCalendar.setTime(dueDate);
        // An all-day successor starts one hour after the due time. Otherwise it starts the next
        // day at hour 8, keeping the due time's minutes and seconds. Example: a due time of Monday
        // 17:30 gives Tuesday 08:30, and a dependent starting Monday 16:00 is shifted by 16.5
        // hours. The Boolean cast throws ClassCastException if the property holds another type.
        if (allDayTask) {
            newStartDateCalendar.add(Calendar.HOUR_OF_DAY, 1);
        } else {
            newStartDateCalendar.add(Calendar.DAY_OF_YEAR, 1);
            newStartDateCalendar.set(Calendar.HOUR_OF_DAY, 8);
        }
        newChildStartDate = newStartDateCalendar.getTime();
        return newChildStartDate.getTime() - taskStartDate.getTime();
    }
    
    /**
     * Gets the task progress.
     * 
     * @param task
     *            the task
     * @return the task progress
     */
    public static int getTaskProgress(IObject task) {
        int result = 0;

        // A task from a repository newer than this model takes its progress from the "progress"
        // enum. Otherwise it takes the Integer "progressStatus", or 0 when that is missing or of
        // another type.
        if (compareModelVersion(task) < 0) {
            return getProgress(task);
        }
        
        Object progressStatus = task.getProperty("progressStatus");
        if (progressStatus != null && progressStatus instanceof Integer) {
            result = (Integer) progressStatus;
        }
        return result;
    }

    /**
     * Gets the due date.
     * 
     * @param task
     *            the task
     * @param startDate
     *            the start date
     * @return the due date
     */
    public static Date getDueDate(IObject task, Date startDate) {
        Date result = startDate;
        
        // A task from a repository newer than this model reads only "dueDate", and falls back to
        // startDate when it is missing.
        if (compareModelVersion(task) < 0) {
            Object dueDateObject = task.getProperty("dueDate");
            if (dueDateObject != null && dueDateObject instanceof Date) {
                return (Date) dueDateObject;
            }
            return startDate;
        }
        Object dueTimeObject = task.getProperty("dueTime");
        Object allDayTaskObject = task.getProperty("allDayTask");

        boolean allDayTask = false;
        if (allDayTaskObject != null && allDayTaskObject instanceof Boolean) {
            allDayTask = (Boolean) allDayTaskObject;
        }
        
        
        // A "dueTime" value that is present but not a Date keeps startDate; in that case "dueDate"
        // is not consulted.
        if (dueTimeObject != null) {
            if (dueTimeObject instanceof Date) {
                result = (Date) dueTimeObject;
            }
        } else {
            Object dueDateObject = task.getProperty("dueDate");
            if (dueDateObject != null && dueDateObject instanceof Date) {
                result = (Date) dueDateObject;
            }
        }
        if (allDayTask) {
           result = TaskUtils.convertDateFromGMTToLocal(result);
        }
        return result;
    }

    /**
     * Calculate default start date.
     * 
     * @param minutes
     *            the minutes
     * @return the date
     */
    public static Date calculateStartDate(int minutes) {
        // The product is computed in int before widening, so it wraps for minutes above 35,791.
        return calculateStartDate((long) (minutes * MINUTE));
    }

    /**
     * Calculate default start date: the current time rounded up to the next
     * multiple of the period within the day.
     * 
     * @param period
     *            the period
     * @return the date
     */
    public static Date calculateStartDate(long period) {
        long currentTime = System.currentTimeMillis();
        // This is the milliseconds since UTC midnight, because epoch time has exactly 86,400,000
        // ms per day. Example: a period of 15 minutes at 10:07:30 UTC leaves a 7.5 minute
        // remainder, so 7.5 minutes are added to give 10:15:00. A period of 0 throws
        // ArithmeticException.
        long currentDatePart = currentTime % DAY_IN_MILLIS;

        long correntTimePart = currentDatePart % period;
        if (correntTimePart == 0) {
            // When the time already lies on the boundary, the clock is read again for the returned
            // value.
            return new Date();
        } 
        
        return new Date(currentTime + period - correntTimePart);
    }

    /**
     * Calculate default start date.
     * 
     * @param date
     *            the date
     * @param hour
     *            the hour
     * @param minutes
     *            the minutes
     * @return the date
     */
    public static Date calculateDefaultStartDate(Date date, int hour,
            int minutes) {

        // Calendar is lenient by default, so out-of-range values roll over. For example, hour 25
        // gives 01:00 on the next day.
        synchronized (localCalendar) {
            localCalendar.setTime(date);

            localCalendar.set(Calendar.HOUR_OF_DAY, hour);
            localCalendar.set(Calendar.MINUTE, minutes);
            localCalendar.set(Calendar.SECOND, 0);
            localCalendar.set(Calendar.MILLISECOND, 0);

            return localCalendar.getTime();
        }
    }

    /**
     * Calculate default start date.
     * 
     * @param date
     *            the date
     * @param time
     *            the time
     * @return the date
     */
    public static Date calculateDefaultStartDate(Date date, String time) {
        synchronized (localCalendar) {
            localCalendar.setTime(date);
            int[] parsedTime = parseTime(time);
            // An unparseable time leaves the date unchanged. An hour outside 0–23 is ignored. A minute
            // outside 0–59 leaves the minutes and seconds as they were.
            if (parsedTime.length == 2) {
                if (parsedTime[0] < 24 && parsedTime[0] >= 0) {
                    localCalendar.set(Calendar.HOUR_OF_DAY, parsedTime[0]);
                }
                if (parsedTime[1] < 60 && parsedTime[1] >= 0) {
                    localCalendar.set(Calendar.MINUTE, parsedTime[1]);
                    localCalendar.set(Calendar.SECOND, 0);
                    localCalendar.set(Calendar.MILLISECOND, 0);
                }
            }
            return localCalendar.getTime();
        }
    }

    /**
     * Parses the time.
     * 
     * @param time
     *            the time
     * @return the int[]
     */
    public static int[] parseTime(String time) {
        MessageFormat timeFormat = new MessageFormat(TASK_TIME_PATTERN);
        try {
            // The text must split at ':' into two integers. For example, "9:30" gives {9, 30}. Any
            // other form yields an empty array rather than an exception.
            Object[] values = timeFormat.parse(time);
            if (values.length == 2) {
                int hour;
                int minutes;
                try {
                    hour = Integer.parseInt((String) values[0]);
                    minutes = Integer.parseInt((String) values[1]);

                } catch (Exception e) {
                    return new int[] { };
                }
                return new int[] { hour, minutes };
            }
        } catch (ParseException e) {
        }
        return new int[] { };
    }

    /**
     * Calculate end date.
     * 
     * @param startDate
     *            the start date
     * @param duration
     *            the duration
     * @return the date
     */
    public static Date calculateEndDate(Date startDate, Date duration) {
        // Only the HOUR_OF_DAY field (0–23) and MINUTE of the duration, read in the default time
        // zone, are added. Days and seconds are ignored.
        synchronized (localCalendar) {
            localCalendar.setTime(duration);
            int hourOfDuration = localCalendar.get(Calendar.HOUR_OF_DAY);
            int minutesOfDuration = localCalendar.get(Calendar.MINUTE);

            localCalendar.setTime(startDate);
            localCalendar.add(Calendar.MINUTE, minutesOfDuration);
            localCalendar.add(Calendar.HOUR, hourOfDuration);

            return localCalendar.getTime();
        }
    }

    /**
     * Calculate end date.
     * 
     * @param startDate
     *            the start date
     * @param hourDuration
     *            the hour duration
     * @param minutesDuration
     *            the minutes duration
     * @return the date
     */
    public static Date calculateEndDate(Date startDate, int hourDuration,
            int minutesDuration) {
        // Computed in int arithmetic: 1 hour 30 minutes gives 5,400,000 ms. The sum wraps for
        // durations beyond about 596 hours.
        return calculateEndDate(startDate, hourDuration * HOUR
                + minutesDuration * MINUTE);
    }

    /**
     * Calculate end date.
     * 
     * @param startDate
     *            the start date
     * @param durationMillis
     *            the duration millis
     * @return the date
     */
    public static Date calculateEndDate(Date startDate, long durationMillis) {
        return new Date(startDate.getTime() + durationMillis);
    }

    /**
     * Gets the current model version.
     * 
     * @return the current model version
     */
    public static String getCurrentModelVersion() {
        return "1.4.0.2";
    }


    /**
     * Compare model version.
     * 
     * @param task
     *            the task
     * @return the int
     */
    public static int compareModelVersion(IObject task) {
        String componentVersion = task.getRepositoryDescriptor().getVersion();
        int currentIntVersion = Integer.parseInt(componentVersion
                .replaceAll("[^0-9]", ""));
        int newIntVersion = Integer.parseInt(getCurrentModelVersion()
                .replaceAll("[^0-9]", ""));
        if (newIntVersion > currentIntVersion) {
            return 1;
        } else if (newIntVersion < currentIntVersion) {
            return -1;
        }
        return 0;
    }

    /**
     * Gets the start date.
     * 
     * @param task
     *            the task
     * @return the start date
     */
    public static Date getStartDate(IObject task) {

        // Defaults to the current time when no usable start property is found.
        Date result = Calendar.getInstance().getTime();
        if (compareModelVersion(task) < 0) {
            Object startDateObject = task.getProperty("startDate");
            if (startDateObject != null && startDateObject instanceof Date) {
                return (Date) startDateObject;
            }
            return result;
        }
        Object startTimeObject = task.getProperty("startTime");
        Object allDayTaskObject = task.getProperty("allDayTask");

        boolean allDayTask = false;
        if (allDayTaskObject != null && allDayTaskObject instanceof Boolean) {
            allDayTask = (Boolean) allDayTaskObject;
        }

        // A "startTime" value that is present but not a Date keeps the current-time default; in
        // that case "startDate" is not consulted.
        if (startTimeObject != null) {
            if (startTimeObject instanceof Date) {
                result = (Date) startTimeObject;
            }
        } else {
            Object startDateObject = task.getProperty("startDate");
            if (startDateObject != null && startDateObject instanceof Date) {
                result = (Date) startDateObject;
            }
        }
        if (allDayTask) {
           result = TaskUtils.convertDateFromGMTToLocal(result);
        }
        return result;
    }
    /**
     * Calculate start date for all day task in gmt.
     * 
     * @param localDate
     *            the local date
     * @return the date
     */
    public static Date calculateStartDateForAllDayTaskInGMT(Date localDate) {
        long localTimeForStartDate;

        synchronized (localCalendar) {
            localCalendar.setTime(localDate);
            // Start of the local day: 00:00:00.000 in the default time zone.
            localCalendar.set(Calendar.HOUR_OF_DAY, 0);
            localCalendar.set(Calendar.MINUTE, 0);
            localCalendar.set(Calendar.SECOND, 0);
            localCalendar.set(Calendar.MILLISECOND, 0);
            localTimeForStartDate = localCalendar.getTimeInMillis();
        }
        synchronized (gmtCalendar) {
            gmtCalendar.setTimeInMillis(localTimeForStartDate);
            return gmtCalendar.getTime();
        }

    }

    /**
     * Calculate end date for all day task in gmt.
     * 
     * @param localDate
     *            the local date
     * @return the date
     */
    public static Date calculateEndDateForAllDayTaskInGMT(Date localDate) {
        long localTimeForStartDate;

        synchronized (localCalendar) {
            localCalendar.setTime(localDate);

            localCalendar.set(Calendar.HOUR_OF_DAY, 23);
            // Seconds are set to 0, so the range ends at 23:59:00, the same value getRoundDueDate
            // produces.
            localCalendar.set(Calendar.MINUTE, 59);
            localCalendar.set(Calendar.SECOND, 0);
            localCalendar.set(Calendar.MILLISECOND, 0);
            localTimeForStartDate = localCalendar.getTimeInMillis();
        }

        synchronized (gmtCalendar) {
            gmtCalendar.setTimeInMillis(localTimeForStartDate);
            return gmtCalendar.getTime();
        }
    }

    /**
     * Convert date from gmt to local.
     * 
     * @param date
     *            the date
     * @return the date
     */
    public static Date convertDateFromGMTToLocal(Date date) {

        long time;
        synchronized (gmtCalendar) {
            gmtCalendar.setTime(date);
            time = gmtCalendar.getTimeInMillis();
        }
        synchronized (localCalendar) {
            localCalendar.setTimeInMillis(time);
            return localCalendar.getTime();
        }
    }


    /**
     * Convert date from local to gmt.
     * 
     * @param date
     *            the date
     * @return the date
     */
    public static Date convertDateFromLocalToGMT(Date date) {

        long time;
        synchronized (localCalendar) {
            localCalendar.setTime(date);
            time = localCalendar.getTimeInMillis();
        }
        synchronized (gmtCalendar) {
            gmtCalendar.setTimeInMillis(time);
            return gmtCalendar.getTime();
        }
    }

    /**
     * Update task.
     * 
     * @param task
     *            the task
     * @param newStartDate
     *            the new start date
     * @param newEndDate
     *            the new end date
     */
    public static void updateTask(IObject task, Date newStartDate,
            Date newEndDate) {

        // Dependents are shifted and stored first. The task's own new ranges are stored last.
        shiftDependantTasks(task, newEndDate);
        setTaskDateRanges(task, newStartDate, newEndDate);
        task.store();
    }

    /**
     * Checks if is predecessor task due after start this task.
     * 
     * @param task
     *            the task
     * @param startTime
     *            the start time
     * @return true, if is predecessor task due after start this task
     */
    public static boolean isPredecessorTaskDueAfterStartThisTask(IObject task,
            Date startTime) {

        if (task == null || startTime == null) {
            return false;
        }

        Collection predecessorTasks = task.getObjectsByRelation(
                TASK_DEPENDENCY_RELATION_NAME, TASK_DEPENDENCY_ROLE_A_NAME);

        if (predecessorTasks == null) {
            return false;
        }

        for (Object item : predecessorTasks) {
            if (!(item instanceof IObject)) {
                continue;
            }
            IObject predecessorTask = (IObject) item;
            Date predecessorDueTime = getDueDate(predecessorTask,
                    getStartDate(predecessorTask));

            // The due value is read through getDueDate, so a predecessor without a due time falls
            // back to its due date or its start date.
            if (predecessorDueTime.after(startTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shift dependant tasks.
     * 
     * @param task
     *            the task
     * @param newEndDate
     *            the new end date
     */
    public static void shiftDependantTasks(IObject task, Date newEndDate) {
        Collection dependentTasks = task.getObjectsByRelation(
                TASK_DEPENDENCY_RELATION_NAME, TASK_DEPENDENCY_ROLE_B_NAME);
        if (dependentTasks == null) {
            return;
        }

        for (Object item : dependentTasks) {
            if (!(item instanceof IObject)) {
                continue;
            }
            IObject dependentTask = (IObject) item;
            Date dependantTaskStartDate = getStartDate(dependentTask);
            Date dependantTaskDueDate = getDueDate(dependentTask,
                    dependantTaskStartDate);
            // Unlike the validation pass, this loop does not stop early. Every dependent starting
            // before newEndDate is shifted, then its own dependents, and it is stored only after
            // the recursion returns.
            if (newEndDate.after(dependantTaskStartDate)) {
                long taskShift = getShift(dependentTask, newEndDate,
                        dependantTaskStartDate);
                Date newStartDate = new Date(dependantTaskStartDate.getTime()
                        + taskShift);
                Date newEndDate2 = new Date(dependantTaskDueDate.getTime()
                        + taskShift);
                if (isAllDayTask(dependentTask)) {
                    Calendar newStartDateCalendar = Calendar.getInstance();
                    newStartDateCalendar.setTime(newStartDate);

                    Calendar newDueDateCalendar = Calendar.getInstance();
                    newDueDateCalendar.setTime(newEndDate2);

                    newStartDate = getRoundStartDate(newStartDateCalendar,
                            newDueDateCalendar);
                    // The calendar is reset to the rounded start because getRoundDueDate compares
                    // the due date against it.
                    newStartDateCalendar.setTime(newStartDate);
                    newEndDate2 = getRoundDueDate(newStartDateCalendar,
                            newDueDateCalendar);
                }

                setTaskDateRanges(dependentTask, newStartDate, newEndDate2);
                shiftDependantTasks(dependentTask, newEndDate2);
                dependentTask.store();
            }
        }
    }

    /**
     * Connect events.
     * 
     * @param events
     *            the events
     */
    public static void connectEvents(List<IObject> events) {

        if (events.isEmpty() || events.size() <= 1) {
            return;
        }

        IObject eventInPredecessorRole = null;
        for (IObject eventInDependentRole : events) {
            if (eventInPredecessorRole != null) {
                Date taskStartDate = getStartDate(eventInPredecessorRole);
                Date taskDueDate = getDueDate(eventInPredecessorRole,
                        taskStartDate);

                // The relation is added and stored before any shift, so that shiftDependantTasks,
                // which reads dependents through this relation, includes the event just linked.
                eventInPredecessorRole.addObjectByRelation(
                        TASK_DEPENDENCY_RELATION_NAME,
                        TASK_DEPENDENCY_ROLE_B_NAME, eventInDependentRole);
                eventInPredecessorRole.store();

                if (taskDueDate != null
                        && taskDueDate.after(getStartDate(eventInDependentRole))) {
                    shiftDependantTasks(eventInPredecessorRole, taskDueDate);
                }
            }
            eventInPredecessorRole = eventInDependentRole;
        }
    }

    /**
     * Disconnect events.
     * 
     * @param events
     *            the events
     */
    public static void disconnectEvents(List<IObject> events) {

        if (events.isEmpty() || events.size() <= 1) {
            return;
        }

        IObject eventInPredecessorRole = null;
        for (IObject eventInDependentRole : events) {
            if (eventInPredecessorRole != null) {
                Date taskStartDate = getStartDate(eventInPredecessorRole);

                Date taskDueDate = getDueDate(eventInPredecessorRole,
                        taskStartDate);
                if (taskDueDate != null) {
                    // The predecessor is removed under both role names, so the link is dropped
                    // whichever side it was recorded under. Both objects are stored afterwards.
                    eventInDependentRole.removeObjectByRelation(
                            TASK_DEPENDENCY_RELATION_NAME,
                            TASK_DEPENDENCY_ROLE_B_NAME,
                            eventInPredecessorRole);
                    eventInDependentRole.removeObjectByRelation(
                            TASK_DEPENDENCY_RELATION_NAME,
                            TASK_DEPENDENCY_ROLE_A_NAME,
                            eventInPredecessorRole);

                    eventInDependentRole.store();
                    eventInPredecessorRole.store();
                }
            }
            eventInPredecessorRole = eventInDependentRole;
        }
    }

    /**
     * Checks if is all day task.
     * 
     * @param task
     *            the task
     * @return true, if is all day task
     */
    public static boolean isAllDayTask(IObject task) {
        Object allDayTaskObject = task.getProperty("allDayTask");
        boolean allDayTask = false;
        if (allDayTaskObject != null && allDayTaskObject instanceof Boolean) {
            allDayTask = (Boolean) allDayTaskObject;
        }

        return allDayTask;
    }

    /**
     * Checks if is today.
     * 
     * @param date
     *            the date
     * @return true, if is today
     */
    public static boolean isToday(Date date) {
        long todayInGMTDateInMillis;
        long tomorrowInMillis;
        synchronized (localCalendar) {
            localCalendar.setTime(new Date());
            // The reference is the start of the current local day. True from that moment up to
            // the start of the next local day.
            localCalendar.set(Calendar.HOUR_OF_DAY, 0);
            localCalendar.set(Calendar.MINUTE, 0);
            localCalendar.set(Calendar.SECOND, 0);
            localCalendar.set(Calendar.MILLISECOND, 0);
            todayInGMTDateInMillis = localCalendar.getTimeInMillis();
            localCalendar.add(Calendar.DAY_OF_YEAR, 1);
            tomorrowInMillis = localCalendar.getTimeInMillis();
        }

        if (date.getTime() >= todayInGMTDateInMillis
                && date.getTime() < tomorrowInMillis) {
            return true;
        }
        return false;
    }

    /**
     * Checks if is pending task.
     * 
     * @param task
     *            the task
     * @param owner
     *            the owner
     * @return true, if is pending task
     */
    public static boolean isPendingTask(IObject task, String owner) {
        boolean result = false;
        Object assignedTo = task.getProperty("assignedTo");
        // The owner must be non-null. assignedTo is matched through its toString value, and only
        // an enum status named "pending" counts.
        if (assignedTo != null && owner.equals(assignedTo.toString())) {
            Object status = task.getProperty("status");
            if (status != null && status instanceof IEnumValue
                    && ((IEnumValue) status).getName().equals("pending")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks if is pending task.
     * 
     * @param task
     *            the task
     * @return true, if is pending task
     */
    public static boolean isPendingTask(IObject task) {
        return isPendingTask(task, Personal.getAccount().getAccountId());
    }

    /**
     * Checks if is task.
     * 
     * @param object
     *            the object
     * @return true, if is task
     */
    public static boolean isTask(IObject object) {
        boolean result = false;
        IClassDescriptor descriptor = object.getConnection()
                .getRepositoryDescriptor()
                .getClassDescriptor(TASK_CLASS_DESCRIPTOR);
        // False when the object's repository defines no task class.
        if (descriptor != null && object.getClassDescriptor().equals(descriptor)) {
            result = true;
        }

        return result;
    }
    
    
    /**
     * Checks if is sample task.
     * 
     * @param object
     *            the object
     * @return true, if is sample task
     */
    public static boolean isSampleTask(IObject object) {
        boolean result = false;
        try {
            // Any Throwable from reading the property is swallowed and gives false.
            if (object.getProperty("progress") == null) {
                result = true;
            }
        } catch (Throwable ex) {
        }
        return result;
    }

    /**
     * Gets the round start date.
     * @param startDate
     *            the start date
     * @param dueDate
     *            the due date
     * 
     * @return the round start date
     */
    public static Date getRoundStartDate(Calendar startDate, Calendar dueDate) {
       
        // If the start is after the due date or on the same calendar day, the start moves onto the
        // due day; otherwise a start at or after 11:00 (getActualMaximum(HOUR_OF_DAY) is 23,
        // halved to 11) rolls to the next day. Example: 10:59 stays on its day and 11:00 moves to
        // the following midnight. This mutates the passed calendar.
        if (startDate.after(dueDate)
                || (startDate.get(Calendar.YEAR) == dueDate
                        .get(Calendar.YEAR) && startDate
                        .get(Calendar.DAY_OF_YEAR) == dueDate
                        .get(Calendar.DAY_OF_YEAR))) {
            startDate.set(Calendar.YEAR, dueDate.get(Calendar.YEAR));
            startDate.set(Calendar.DAY_OF_YEAR,
                    dueDate.get(Calendar.DAY_OF_YEAR));
        } else if (startDate.get(Calendar.HOUR_OF_DAY) >= (startDate
                .getActualMaximum(Calendar.HOUR_OF_DAY) / 2)) {
            startDate.add(Calendar.DAY_OF_YEAR, 1);
        }
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        return startDate.getTime();
    }

    /**
     * Gets the round due date.
     * @param startDate
     *            the start date
     * @param dueDate
     *            the due date
     * 
     * @return the round due date
     */
    public static Date getRoundDueDate(Calendar startDate, Calendar dueDate) {

        // Mirror of getRoundStartDate: on a different, later day, a due hour of 11 or less moves
        // back one day. Example: a due at 09:00 Wednesday with a Monday start becomes Tuesday
        // 23:59:00. The passed calendar is mutated.
        if (dueDate.before(startDate)
                || (startDate.get(Calendar.YEAR) == dueDate
                        .get(Calendar.YEAR) && startDate
                        .get(Calendar.DAY_OF_YEAR) == dueDate
                        .get(Calendar.DAY_OF_YEAR))) {
            dueDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
            dueDate.set(Calendar.DAY_OF_YEAR,
                    startDate.get(Calendar.DAY_OF_YEAR));
        } else if (dueDate.get(Calendar.HOUR_OF_DAY) <= (dueDate
                .getActualMaximum(Calendar.HOUR_OF_DAY) / 2)) {
            dueDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        dueDate.set(Calendar.HOUR_OF_DAY, 23);
        dueDate.set(Calendar.MINUTE, 59);
        dueDate.set(Calendar.SECOND, 0);
        dueDate.set(Calendar.MILLISECOND, 0);

        return dueDate.getTime();
    }

    /**
     * Sets the task date ranges.
     * 
     * @param task
     *            the task
     * @param startDate
     *            the start date
     * @param dueDate
     *            the due date
     */
    private static void setTaskDateRanges(IObject task, Date startDate,
            Date dueDate) {
        // The date and time properties are set together, so that either lookup path in
        // getStartDate and getDueDate finds the same value.
        task.setProperty("startDate", startDate);
        task.setProperty("startTime", startDate);
        task.setProperty("dueDate", dueDate);
        task.setProperty("dueTime", dueDate);
  }
}
