/*
 * Value object holding UnreadMark's objectId as its only public field.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;

public class UnreadMarkVO extends AObjectVO {
	
	public String objectId;
}
