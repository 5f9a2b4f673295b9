/*
 * Public-field copy of GlobalSpaceOption's globalSpaceId, key and binary value.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.LongBinaryItem;

public class GlobalSpaceOptionVO extends AObjectVO {
	
	public String globalSpaceId;
	public String key;
	public LongBinaryItem value;
}
