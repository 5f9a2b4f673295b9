/*
 * Read side of postpone state: flag, minute count and start time.
 */
package com.belmemex.workplace.ui.event;

import java.util.Date;

public interface IPostponable {

	public boolean isPostponed();

	public int getPostponeMinutes();

	public Date getPostponeStartTime();

}
