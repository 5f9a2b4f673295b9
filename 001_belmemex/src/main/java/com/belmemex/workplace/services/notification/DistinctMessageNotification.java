/*
 * Local notification bound to this computer's peer id, whose distinct key is its message text, so
 * notifications with equal messages share one key.
 */
package com.belmemex.workplace.services.notification;

import com.belmemex.database.Personal;

public class DistinctMessageNotification extends LocalNotification{
	private static final long serialVersionUID = 1770777460923526673L;

	public DistinctMessageNotification() {
		super(Personal.getComputer().getPeerId());
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.belmemex.workplace.services.notification.Notification#getDistinctKey()
	 */
	@Override
	public String getDistinctKey(){
		return super.getMessage();
	}
}
