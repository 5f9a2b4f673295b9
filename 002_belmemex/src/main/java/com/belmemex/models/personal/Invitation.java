/*
 * Records an invitation as a domainId, peerId, serviceId, targetName and an Integer status, each
 * under its own key in the inherited property store, with the factory asking the connection for
 * the instance.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

public class Invitation extends AObject {

	private static final long serialVersionUID = 5403212459663520406L;

	public static Invitation newInvitationInstance(IConnection connection) {
		return (Invitation)connection.newObjectInstance( Invitation.class);
	}
	
	public String getDomainId() {
		return (String)getProperty("domainId");
	}
	
	public String getPeerId() {
		return (String)getProperty("peerId");
	}

	public String getServiceId() {
		return (String)getProperty("serviceId");
	}
	
	/**
	 * Status is a boxed Integer, so unboxing a null result throws NullPointerException; compare it
	 * with equals instead.
	 */
	public Integer getStatus() {
		return (Integer)getProperty("status");
	}
	
	public String getTargetName() {
		return (String)getProperty("targetName");
	}

	public void setDomainId(String domainId) {
		setProperty("domainId",domainId);
	}

	public void setPeerId(String peerId) {
		setProperty("peerId", peerId);
	}

	public void setServiceId(String serviceId) {
		setProperty("serviceId",serviceId);
	}

	public void setStatus(Integer status) {
		setProperty("status", status);
	}
	
	public void setTargetName(String targetName) {
		setProperty("targetName",targetName);
	}
}
