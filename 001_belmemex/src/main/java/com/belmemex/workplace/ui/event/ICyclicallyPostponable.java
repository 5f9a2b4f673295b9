/*
 * Write side of postpone state, which the dialog uses to mark items postponed or dismissed.
 */
package com.belmemex.workplace.ui.event;

import java.util.Date;

public interface ICyclicallyPostponable extends IPostponable {

	public void setPostponed(boolean wasPostponed);

	public void setPostponeMinutes(int minuteCount);

	public void setPostponeStartDate(Date postponeStartDate);

	public void setDismissed(boolean isDismissed);

	public boolean isDismissed();
}
