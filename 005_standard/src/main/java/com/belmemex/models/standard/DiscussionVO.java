/*
 * Value object for a discussion: a subject and its items as a raw collection.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObjectVO;

import java.util.Collection;

public class DiscussionVO extends BObjectVO {
	
	public String subject;
	
	public Collection itemsByDiscussionItems;
}
