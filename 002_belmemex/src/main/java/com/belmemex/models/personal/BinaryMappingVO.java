/*
 * Public-field copy of BinaryMapping's binaryId and seqNum.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;

public class BinaryMappingVO extends AObjectVO {

	public String binaryId;
	public Double seqNum;
}
