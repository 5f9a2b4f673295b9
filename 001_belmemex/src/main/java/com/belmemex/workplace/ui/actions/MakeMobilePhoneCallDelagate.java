/*
 * Direct-call variant that builds a DIAL_OUT call to the first selected member's mobile phone; the
 * action stays disabled when that number is null or blank.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.phone.BelmemexPhoneCall;
import com.belmemex.workplace.ui.members.Member;

public class MakeMobilePhoneCallDelagate extends MakeDirectCallDelegate {
	public MakeMobilePhoneCallDelagate() {
	}
	
	@Override
	protected BelmemexPhoneCall getCall() {
		User user = ((Member) selectedMembers.toArray()[0]).getUser();
		return new BelmemexPhoneCall(BelmemexPhoneCall.DIAL_OUT, user.getMobilePhone(), true);
	}
	
	@Override
	protected boolean checkMenuItemIsEnabled() {
		// Reached only with a non-empty selection, so the first element exists. A null user also
		// disables the action.
		if (selectedMembers != null) {
			User user = ((Member) selectedMembers.toArray()[0]).getUser();
			if (user != null) {
				String phone = user.getMobilePhone();
				return phone != null && phone.trim().length() > 0;
			}
		}
		return false;
	}
}
