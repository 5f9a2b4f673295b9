/*
 * Callbacks through which a discussion page reports opening, activating or closing a discussion,
 * each passing the page and the discussion object.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.models.base.BObject;

public interface IDiscussionPageListener {

	public void openDiscussion(DiscussionPage discussionPage, BObject discussion);
	
	public void activateDiscussion(DiscussionPage discussionPage, BObject checkedDiscussion);

	public void closeDiscussion(DiscussionPage discussionPage, BObject discussion);
}
