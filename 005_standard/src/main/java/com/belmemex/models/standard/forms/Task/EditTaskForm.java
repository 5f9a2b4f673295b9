/*
 * Form for editing a task: it fills empty status, priority, progress and start and due date and
 * time fields with defaults, and its command handlers overwrite the status. beforeShow and
 * updateValue both run the same five init methods in the same order. Each init method writes a
 * default only when its field is null, so values already present are kept. Each time field takes
 * the same Date object as its date field.
 */
package com.belmemex.models.standard.forms.Task;

import com.belmemex.forms.UICheck;
import com.belmemex.forms.UICombo;
import com.belmemex.forms.UICommand;
import com.belmemex.forms.UIEdit;
import com.belmemex.forms.UIForm;
import com.belmemex.forms.UILabel;
import com.belmemex.forms.UITextArea;
import com.belmemex.models.standard.TaskPriority;
import com.belmemex.models.standard.TaskStatus;

import java.util.Date;

public class EditTaskForm extends UIForm {
    private UIEdit subjectControl;
    private UILabel label1;
    private UIEdit startDateControl;
    private UILabel label2;
    private UIEdit dueDateControl;
    private UILabel label3;
    private UICombo priorityControl;
    private UILabel label4;
    private UITextArea commentsControl;
    private UILabel label5;
    private UICheck completeControl;
    private UILabel label6;
    private UIEdit assignedToControl;
    private UILabel label7;
    private UICheck allDayTaskControl;
    private UILabel label8;
    private UIEdit startTimeControl;
    private UILabel label9;
    private UIEdit dueTimeControl;
    private UICommand changeLogControl;
    private UILabel label11;
    private UILabel label10;
    private UICombo statusControl;
    private UICommand acceptButton;
    private UICommand deferButton;
    private UICommand closeButton;
    private UICommand rejectButton;
    private UILabel actionLabel;
    private UILabel label13;
    private UILabel label14;
    private UILabel label15;
    private UILabel label16;
    private UILabel label17;
    private UIEdit progressControl;
    private UILabel label18;

    public void initStatus() {
        if (statusControl.getValue() == null)
            statusControl.setValue(TaskStatus.active);
    }

    public void initPriority() {
        if (priorityControl.getValue() == null)
            priorityControl.setValue(TaskPriority.normal);
    }

    public void initProgress() {
        // A new task starts with progress 0.
        if (progressControl.getValue() == null)
            progressControl.setValue(new Integer(0));
    }

    public void initStartDate() {
        // Only the date field is tested, so when the start date is null the start time is
        // overwritten too, even if it had a value.
        if (startDateControl.getValue() == null) {
            Date date = new Date();
            startDateControl.setValue(date);
            startTimeControl.setValue(date);
        }
    }

    public void initDueDate() {
        if (dueDateControl.getValue() == null) {
            Date date = new Date();
            dueDateControl.setValue(date);
            dueTimeControl.setValue(date);
        }
    }

    /**
     * Unlike initStatus, these handlers skip the update when statusControl is null. Each button
     * maps to one status.
     */
    public void acceptPressed() {
        if (statusControl != null) 
            statusControl.setValue(TaskStatus.active);
    }

    public void rejectPressed() {
        if (statusControl != null)
            statusControl.setValue(TaskStatus.rejected);
    }

    public void deferPressed() {
        if (statusControl != null)
            statusControl.setValue(TaskStatus.deferred);
    }

    public void closePressed() {
        if (statusControl != null)
            statusControl.setValue(TaskStatus.closed);
    }

    /**
     * A change of assignee always sends the task back to pending, whatever status it had, for
     * example an accepted active task.
     */
    public void assigneeChanged() {
        if (statusControl != null)
            statusControl.setValue(TaskStatus.pending);
    }

    public void beforeShow() {
        initStatus();
        initProgress();
        initPriority();
        initStartDate();
        initDueDate();
    }

    @Override
    public void updateValue()  {
        // Notification blocking is switched on before the defaults are written and before the base
        // update runs.
        setBlockNotification(true);
        initStatus();
        initProgress();
        initPriority();
        initStartDate();
        initDueDate();
        // The base update runs last, so it sees the fields already filled with defaults.
        super.updateValue();
    }
}
