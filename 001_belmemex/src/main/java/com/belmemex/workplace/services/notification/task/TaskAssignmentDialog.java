/*
 * Shows a newly assigned task in a title-area dialog. The dialog lists the task's subject,
 * priority, workspace, assigner and due date, and gives a text field for a rejection reason plus
 * four buttons. buttonPressed only records which button was chosen and calls close(). close() then
 * acts on that choice. Accept and reject change the task's status enum, and reject also appends a
 * formatted line to the styled comments. Open task shows the edit form, and remind later schedules
 * a ScheduleAssignTask after fifteen minutes. Every close ends by calling
 * TaskAssignListener.closeDialog with the task id.
 */
package com.belmemex.workplace.services.notification.task;

import com.belmemex.database.Personal;
import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IEnumDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.workplace.services.BelmemexDateFormatFlavor;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.services.scheduler.Scheduler;
import com.belmemex.workplace.services.tasks.ScheduleAssignTask;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.ObjectFormUtils;
import com.belmemex.workplace.ui.TasksOverview;
import com.belmemex.workplace.ui.discussions.StyleRangeEx;
import com.belmemex.workplace.util.StyledTextSerializationHelper;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog that opens when the task gets assigned to the particular user
 * 
 */
public class TaskAssignmentDialog extends TitleAreaDialog {

	private static final String OPENTASK_BUTTON 	= "TaskAssignmentDialog.opentask.button"; //$NON-NLS-1$
	private static final String REMINDLATER_BUTTON 	= "TaskAssignmentDialog.remindlater.button"; //$NON-NLS-1$
	private static final String DIALOG_BODY_DUEDATE = "TaskAssignmentDialog.body.duedate"; //$NON-NLS-1$
	private static final String DIALOG_BODY_ASSIGNEDBY = "TaskAssignmentDialog.body.assignedby"; //$NON-NLS-1$
	private static final String DIALOG_BODY_WORKSPACE = "TaskAssignmentDialog.body.workspace"; //$NON-NLS-1$
	private static final String DIALOG_BODY_PRIORITY = "TaskAssignmentDialog.body.priority"; //$NON-NLS-1$
	private static final String DIALOG_BODY_SUBJECT	= "TaskAssignmentDialog.body.subject"; //$NON-NLS-1$
	private static final String DIALOG_BODY_DETAILS	= "TaskAssignmentDialog.body.details"; //$NON-NLS-1$
	/**
	 * Enum value names looked up in the status enum; getStatusValue compares them ignoring case.
	 */
	private static final String ACTIVE = "active"; //$NON-NLS-1$
	private static final String REJECTED = "rejected"; //$NON-NLS-1$
	  
	/**
	 * Shared by all instances and loaded once when the class initialises; every bundle key in this
	 * class is read through it.
	 */
	private static IBundlePropertiesGetter propertyGetter =
		new DefaultBundlePropertiesGetter(ResourceBundle.getBundle("com.belmemex.workplace.services.notification.Notification")); //$NON-NLS-1$
    private static final String REJECTION_PATTERN = "TaskAssignmentDialog.rejection.pattern"; //$NON-NLS-1$
	private static final String WARNING 	= "TaskAssignmentDialog.rejection.warning"; //$NON-NLS-1$
	private static final String LABEL 		= "TaskAssignmentDialog.rejection.label"; //$NON-NLS-1$
	private static final String ACCEPT_BUTTON 	= "TaskAssignmentDialog.accept.button"; //$NON-NLS-1$
	private static final String REJECT_BUTTON 	= "TaskAssignmentDialog.reject.button"; //$NON-NLS-1$
    private static final String DIALOG_TITLE = "TaskAssignmentDialog.title"; //$NON-NLS-1$
    private static final String DIALOG_DESCRIPTION 	= "TaskAssignmentDialog.description"; //$NON-NLS-1$
    private static final String DIALOG_MESSAGE = "TaskAssignNotification.message"; //$NON-NLS-1$

	/**
	 * Attribute names searched for in the task class descriptor by getStatusAttrDescriptor; that
	 * match is case-sensitive.
	 */
	private static final String COMMENTS = "comments"; //$NON-NLS-1$
	private static final String STATUS = "status"; //$NON-NLS-1$
    
    /**
     * Button ids passed to createButton and reported back to buttonPressed; id 3 (remind later)
     * has no constant and falls into the default branch of close().
     */
    private final int ACCEPT	= 0;
    private final int REJECT	= 1;
    private final int OPENTASK	= 2;
    
   private BObject task;
   private String spaceName;
   private Text reasonsText;
   /**
    * Starts as OPENTASK, so a close() that did not come through buttonPressed, such as closing the
    * window, takes the open-task branch.
    */
   private int selectedButton = OPENTASK;
   private boolean doStoring;

   /**
    * 
    * @param parentShell
    * @param task
    * @param spaceName
    * @param doStoring - boolean flag that shows if the task should be stored in database
    */
	public TaskAssignmentDialog(Shell parentShell, BObject task, String spaceName, boolean doStoring) {
		super(parentShell);
		this.task = task;
		this.doStoring = doStoring;
		this.spaceName = spaceName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
	
        // The banner title uses the notification message key; the window caption is set separately
        // in configureShell from the title key.
        this.setTitle(propertyGetter.getBundleProperty(DIALOG_MESSAGE));
        this.setMessage(propertyGetter.getBundleProperty(DIALOG_DESCRIPTION));
        if (task != null) {
			IImageDescriptor descriptor = task.getClassDescriptor().getIcon32();
            // The icon is used only when it has image bytes; otherwise the dialog keeps its
            // default title image.
            if ((descriptor.getImage() != null) && (descriptor.getImage().length > 0)) {
                Image image = new ByteImageDescriptor(descriptor.getImage()).createImage();
                Image image32 = ImageFactory.getBannerImageFromImage(image);
                // The intermediate image is disposed once the banner image has been derived from
                // it; only the banner image is handed to the dialog.
                image.dispose();
                this.setTitleImage(image32);
            }
        }	
		
		Composite dialogContainer = new Composite(parent, SWT.NONE);
		dialogContainer.setLayout(new GridLayout());
		dialogContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		
		Group taskDetailsGroup = new Group(dialogContainer, SWT.NONE);
		taskDetailsGroup.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		taskDetailsGroup.setText(propertyGetter.getBundleProperty(DIALOG_BODY_DETAILS));
		taskDetailsGroup.setLayout(new GridLayout(2, false));
		
		new Label(taskDetailsGroup, SWT.NONE).setText(propertyGetter.getBundleProperty(DIALOG_BODY_SUBJECT));
		new Label(taskDetailsGroup, SWT.NONE).setText(task.getProperty("subject").toString()); //$NON-NLS-1$
		new Label(taskDetailsGroup, SWT.NONE).setText(propertyGetter.getBundleProperty(DIALOG_BODY_PRIORITY));
		// Priority is stored as an enum value, so its display name is shown rather than
		// toString().
		new Label(taskDetailsGroup, SWT.NONE).setText(((IEnumValue)task.getProperty("priority")).getName()); //$NON-NLS-1$
		new Label(taskDetailsGroup, SWT.NONE).setText(propertyGetter.getBundleProperty(DIALOG_BODY_WORKSPACE));
		Label wsLabel = new Label(taskDetailsGroup, SWT.NONE);
	
		//set space name if was passed
		if (spaceName != null) {
			wsLabel.setText(spaceName);
		}
			
		
		new Label(taskDetailsGroup, SWT.NONE).setText(propertyGetter.getBundleProperty(DIALOG_BODY_ASSIGNEDBY));
		Label accountLabel = new Label(taskDetailsGroup, SWT.NONE);
		//get and set modifiedby user name
		String fullName =  task.getModifiedByUserName();
		if(fullName != null){
		accountLabel.setText(fullName);
		}
		
		new Label(taskDetailsGroup, SWT.NONE).setText(propertyGetter.getBundleProperty(DIALOG_BODY_DUEDATE));
		final Label workingUntilTimeLbl = new Label(taskDetailsGroup, SWT.NONE);
        Date endDate = (Date)task.getProperty("dueDate"); //$NON-NLS-1$
        if (endDate != null) {
        	// With no due date the label stays empty.
        	workingUntilTimeLbl.setText(BelmemexDateFormatter.getFormattedDate(endDate, BelmemexDateFormatFlavor.TASK));
        }

        Group statusGroup = new Group(dialogContainer, SWT.NONE);
        statusGroup.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        statusGroup.setText(propertyGetter.getBundleProperty(LABEL));
        statusGroup.setLayout(new GridLayout());
		
        reasonsText = new Text(statusGroup, SWT.BORDER | SWT.MULTI);
        Point size = reasonsText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The height hint is twice the height computed for one empty line, so the reason field
        // shows about two lines; for example, a 17 pixel line gives a 34 pixel field.
        reasonsText.setLayoutData(GridDataFactory.fillDefaults().hint(SWT.DEFAULT, size.y * 2).grab(true, false).create());
        return dialogContainer;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		createButton(parent, ACCEPT, propertyGetter.getBundleProperty(ACCEPT_BUTTON), false);
		createButton(parent, REJECT, propertyGetter.getBundleProperty(REJECT_BUTTON), false);
		// Open task is the default button, so pressing Enter chooses it.
		createButton(parent, OPENTASK, propertyGetter.getBundleProperty(OPENTASK_BUTTON), true);
		createButton(parent, 3, propertyGetter.getBundleProperty(REMINDLATER_BUTTON), false);
	
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		// Only rejection needs a reason; whitespace-only input trims to length 0 and counts as
		// empty. In that case a warning is shown in the message area and the dialog stays open
		// with selectedButton unchanged.
		if(buttonId == REJECT && reasonsText.getText().trim().length() == 0) {
			setMessage(propertyGetter.getBundleProperty(WARNING), IMessageProvider.WARNING);
		} else {		
			selectedButton = buttonId;
			close();
		}
	}
	
	@Override
	public boolean close() {
		
		// Without a status attribute on the task class, no branch runs: nothing is opened,
		// scheduled or stored, but closeDialog still runs.
		IAttributeDescriptor taskStatusDescriptor = getStatusAttrDescriptor(STATUS);
		if (taskStatusDescriptor != null) {
			IEnumValue newStatus = null;
			switch (selectedButton) {
			case ACCEPT:
				newStatus = getStatusValue(ACTIVE, taskStatusDescriptor);
				break;
			case REJECT:
				//Append the rejection reason to the comments
				newStatus = getStatusValue(REJECTED, taskStatusDescriptor);
				IAttributeDescriptor rejectDescriptor = getStatusAttrDescriptor(COMMENTS);
				
				// Date only, in the medium style of the default locale.
				DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
				String date = format.format(new Date());
				String userName = Personal.getAccount().getFullName();
				String commentsNew = reasonsText.getText().trim();
				Object currentComment = task.getProperty(COMMENTS);
				StringBuilder sb = new StringBuilder();
				List<StyleRangeEx> list = new ArrayList<StyleRangeEx>();
				if(currentComment != null) {
					// Deserialising fills list with the style ranges of the existing text. Because
					// the new line is appended after that text, the old ranges keep valid offsets
					// when it is serialised again.
					String deserializeComment = StyledTextSerializationHelper.deserializeStyledText(currentComment.toString(), list);
					sb.append(deserializeComment);
				}

				// The pattern receives the date, the current account's full name and the trimmed
				// reason as arguments 0, 1 and 2.
				sb.append(MessageFormat.format(propertyGetter.getBundleProperty(REJECTION_PATTERN), date, userName, commentsNew));
				
				String text = StyledTextSerializationHelper.serializeStyledText(sb.toString(), list.toArray(new StyleRangeEx[list.size()]));
				
				task.setProperty(rejectDescriptor, text);
				break;
			case OPENTASK:
				ObjectFormUtils.openEditObjectForm(task);
				break;
			default:
				//snooze action
				Scheduler.getInstance().schedule(new ScheduleAssignTask(task), 15 * 60, TimeUnit.SECONDS);	
			}
		
			// Only accept and reject set newStatus. Even then, it stays null if no enum value
			// matches the name, which leaves the status unchanged.
			if(newStatus != null){
				//update status
				task.setProperty(taskStatusDescriptor, newStatus);
			
				// The property is always set on the in-memory task; it is persisted only when the
				// constructor was given doStoring = true.
				if(doStoring) {
					task.store();	
				}
			}
		}

		// Runs for every button and for closes that skip the status logic.
		TaskAssignListener.closeDialog(task.getId().toString());
		return super.close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Sets the window caption from the title key.
		newShell.setText(propertyGetter.getBundleProperty(DIALOG_TITLE));
	}


	/**
	 * Scans the attributes of the task class named by TasksOverview.TASK_CLASS_DESCRIPTOR, taken
	 * from the repository of the task's own connection. Returns the first attribute whose name
	 * matches exactly, or null if none does.
	 */
	private IAttributeDescriptor getStatusAttrDescriptor(String attrName) {
		for (IAttributeDescriptor attrDescriptor : task.getConnection().getRepositoryDescriptor().
				             getClassDescriptor(TasksOverview.TASK_CLASS_DESCRIPTOR).getAttributes()) {
			if (attrDescriptor.getName().equals(attrName)) {
				return attrDescriptor;
			}
		}
		
		return null;
	}

	public IEnumValue getStatusValue(String valueText, IAttributeDescriptor descriptor){
		IEnumDescriptor curDescriptor = descriptor.getEnum();
		// Fetches every runtime value of the attribute's enum from the task's object manager. The
		// result is cast to a HashMap, so a different Map type would throw ClassCastException
		// here.
		Map<String, IEnumValue> map = (HashMap<String, IEnumValue>) task.getConnection().getObjectManager().getRuntimeEnumValues(curDescriptor);
		Set<String> keys = map.keySet();
		// The map keys are used only to reach the values. The first value whose name equals
		// valueText, ignoring case, is returned in the map's iteration order, and null is returned
		// when none matches.
		for(String key : keys){
			IEnumValue value = map.get(key);
			if(value.getName().equalsIgnoreCase(valueText)) {
				return value;
			}
		}
		return null; 
	}
	
}
