/*
 * Supplies the cell text and text colors for the task dashboard table. getColumnText reads the
 * TaskDashboardColumnData stored on the column at the given index and returns the matching
 * ITaskInfoProvider field, so every column must carry that data before rows are labeled.
 * getForeground picks a color through TaskUIUtils. The other callbacks do nothing, or return null
 * or false.
 */
package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.services.BelmemexDateFormatFlavor;
import com.belmemex.workplace.services.BelmemexDateFormatter;
import com.belmemex.workplace.ui.TaskUIUtils;
import com.belmemex.workplace.ui.event.IBObjectProvider;
import com.belmemex.workplace.ui.event.ITaskInfoProvider;

import java.util.Date;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

/**
 * {@link ITableLabelProvider} implementation for the table that shows tasks in
 * the {@link TaskDashboard}
 */
public class TaskDashboardEventLabelProvider implements ITableLabelProvider,
		ITableColorProvider {
	private Table table;

	public TaskDashboardEventLabelProvider(Table table) {
		this.table = table;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Elements that are not ITaskInfoProvider, and columns without TaskDashboardColumnData,
		// get this empty string.
		String text = "";
		if (element instanceof ITaskInfoProvider) {
			ITaskInfoProvider event = (ITaskInfoProvider) element;
			// Which field is shown comes from the enum value stored with setData when the table
			// was built, not from the column index itself, so the column order can change without
			// touching this switch.
			Object columnDataObject = this.table.getColumn(columnIndex)
					.getData();

			if (columnDataObject != null && columnDataObject instanceof TaskDashboardColumnData) {
				TaskDashboardColumnData data = (TaskDashboardColumnData) columnDataObject;
				switch (data) {
				case DUE_DATE:
					text = BelmemexDateFormatter.getFormattedDate(event
							.getEventDueDate(), BelmemexDateFormatFlavor.TASK);
					break;
				case SUBJECT:
					text = event.getEventSubject();
					break;
				case WORKSPACE:
					text = event.getWorkspaceName();
					break;
				case PRIORITY:
					text = event.getPriority();
					break;
				case PROGRESS:
					text = event.getProgressText();
					break;
				default:
					break;
				}
			}
		}

		return text;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// we don't use images
		return null;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		// don't do anything
	}

	@Override
	public void dispose() {
		// don't do anything
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		// don't do anything
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		// An element that is both an IBObjectProvider and an ITaskInfoProvider is colored from its
		// getBObject value; the status-based colors are used only for elements that are just task
		// providers.
		if (element instanceof IBObjectProvider) {
			return TaskUIUtils.getTaskColor(((IBObjectProvider) element)
					.getBObject(), null);
		} else if (element instanceof ITaskInfoProvider) {
			return getColorForTaskInfoProvider((ITaskInfoProvider) element);
		}

		return null;
	}

	/**
	 * Returns the color based on the passed {@link ITaskInfoProvider}'s state.
	 * 
	 * @param taskProvider
	 *            {@link ITaskInfoProvider} instance which holds task
	 *            information and based on which the color will be selected.
	 * @return {@link Color} object configured for this {@link ITaskInfoProvider}
	 *         instance.
	 */
	private Color getColorForTaskInfoProvider(ITaskInfoProvider taskProvider) {
		Color color = null;
		// The checks run in order, so a pending task gets the pending color even at 100% progress.
		// A task at 100% whose due date has passed gets the completed color, not the overdue one.
		// When no check matches, null is returned and the table's default color is used.
		String status = taskProvider.getStatusStringValue();
		if (status.equals("pending")) {
			color = TaskUIUtils.getPendingColor();
		} else if (taskProvider.getProgress() >= 100) {
			color = TaskUIUtils.getCompletedColor();
		} else if (taskProvider.getEventDueDate().before((new Date()))) {
			color = TaskUIUtils.getOverdueColor();
		}

		return color;
	}
}
