package com.belmemex.workplace.services;

import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.MessageFormat;

public class DynamicSpaceContentChangeNotification extends LocalNotification {

	private static final long serialVersionUID = -2867152423995865288L;

	private String objectId;

	private String dsId;
	
	/**
	 * @param prefix
	 * @param dsId
	 * @param objectId
	 * @param actor
	 * @param action
	 * @param targetGsName
	 */
	public DynamicSpaceContentChangeNotification(String prefix, String dsId, String objectId, String actor, String action, String targetGsName) {
		super(prefix);
		this.objectId = objectId;
		this.dsId = dsId;
		// The resource pattern receives actor, action and target name as arguments {0}, {1} and
		// {2}.
		setMessage(MessageFormat.format(WorkplacePlugin.getResourceString("Notification.content.message"), actor, action, targetGsName));
	}

	public String getObjectId()
	{
		return objectId;
	}
	
	/**
	 * @return the dsId
	 */
	public String getDsId() {
		return dsId;
	}

	/**
	 * <p>
	 * Method, that provides unique key that defines the notification. This key is used in
	 * order to provide
	 * only last notification of the same group appear in the UI. 
	 * </p>
	 * @return Unique key
	 */
	@Override
	public String getDistinctKey() {
		// Keyed on dsId alone, so changes to different objects in one dynamic space replace each
		// other and only the last shows.
		return dsId;
	}

}
