/*
 * Value object holding NotificationData's binary data and key as public fields.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.LongBinaryItem;

public class NotificationDataVO extends AObjectVO {
	
	public LongBinaryItem data;
	public String key;
}
