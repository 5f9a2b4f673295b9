package com.belmemex.models.standard;

import com.belmemex.models.base.BObjectVO;
import com.belmemex.repository.LongBinaryItem;

/**
 * The size attribute is inherited from BObjectVO.
 */
public class DocumentVO extends BObjectVO {
	
	public LongBinaryItem binary;
	public String name;
}
