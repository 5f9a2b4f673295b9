/*
 * Value object for Computer that holds the linked account both as a nested AccountVO and as its
 * ObjectId.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.ObjectId;

public class ComputerVO extends AObjectVO {

	public Boolean isCurrent;
	public String name;
	public String peerId;
	
	public AccountVO accountByAccountComputers;
	public ObjectId accountByAccountComputers__id;
}
