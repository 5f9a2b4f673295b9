/*
 * Public-field value object with the same five fields as Invitation's property keys.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;

public class InvitationVO extends AObjectVO {
	
	public String domainId;
	public String peerId;
	public String serviceId;
	public Integer status;
	public String targetName; 
}
