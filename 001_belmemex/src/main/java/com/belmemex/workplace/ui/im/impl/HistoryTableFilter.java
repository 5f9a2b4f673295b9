/*
 * Viewer filter that keeps only chats for which the singleton controller reports a latest message.
 * It hides any other element and any chat without messages.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class HistoryTableFilter extends ViewerFilter
{
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		if (!(element instanceof ChatVO))
		{
			return false;
		}

		ChatVO chat = (ChatVO) element;
		MessageVO message = IMGUIController.getInstance().getLatestChatMessage(
				chat);
		if (message == null)
		{
			return false;
		}
		return true;
	}
}
