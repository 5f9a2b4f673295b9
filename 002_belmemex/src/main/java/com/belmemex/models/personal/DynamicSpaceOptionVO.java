/*
 * Public-field copy of DynamicSpaceOption's dynamicSpaceId, key and binary value.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.LongBinaryItem;

public class DynamicSpaceOptionVO extends AObjectVO {
	
	public String dynamicSpaceId;
	public String key;
	public LongBinaryItem value;
}
