/*
 * Sorts chats in a viewer by the creation time of their latest message, newest first. Chats with
 * no latest message, or with no time on it, sort after those that have one, and any non-chat
 * elements compare as equal.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;

import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class HistoryTableComparator extends ViewerComparator
{

	@Override
	public int compare(Viewer viewer, Object e1, Object e2)
	{
		if (!(e1 instanceof ChatVO) || !(e2 instanceof ChatVO))
		{
			return 0;
		}
		ChatVO chat1 = (ChatVO) e1;
		ChatVO chat2 = (ChatVO) e2;

		// The latest message of each chat is fetched from the singleton controller on every
		// comparison.
		IUIController controller = IMGUIController.getInstance();
		MessageVO lastChatMessage1 = controller.getLatestChatMessage(chat1);
		MessageVO lastChatMessage2 = controller.getLatestChatMessage(chat2);

		if (lastChatMessage1 == null && lastChatMessage2 == null)
		{
			return 0;
		}
		else if (lastChatMessage1 == null && lastChatMessage2 != null)
		{
			return 1;
		}
		else if (lastChatMessage1 != null && lastChatMessage2 == null)
		{
			return -1;
		}

		Date createdTime1 = lastChatMessage1.getCreatedTime();
		Date createdTime2 = lastChatMessage2.getCreatedTime();

		if (createdTime1 == null && createdTime2 == null)
		{
			return 0;
		}
		else if (createdTime1 == null && createdTime2 != null)
		{
			return 1;
		}
		else if (createdTime1 != null && createdTime2 == null)
		{
			return -1;
		}
		// The arguments are reversed to get descending order, so a chat last active today sorts
		// before one last active yesterday.
		return createdTime2.compareTo(createdTime1);
	}
}
