/*
 * Plain value object for a discussion item: its text, its user name, and the owning discussion,
 * held both as an id and as an object.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.ObjectId;

public class DiscussItemVO extends AObjectVO {
	
	public String text;
	public String userName;
	
	public ObjectId discussionByDiscussionItems__id;
	public DiscussionVO discussionByDiscussionItems;
}
