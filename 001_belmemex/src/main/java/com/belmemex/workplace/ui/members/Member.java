/*
 * Wraps a User together with presence data (account status code, the ids of the spaces where the
 * account is active, peer id, status message) and derives a MemberStatus from them. Calling
 * setAccountStatus or setDomains recomputes the status, so status stays null until one of them has
 * been called. The space the member list is shown for is fixed at construction and decides between
 * the "active" and "online" variants. getToolTip turns the same fields into multi-line text for
 * display.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IStringResourceFactory;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IPeerInfoProvider;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Member implements IPeerInfoProvider {
	private User user;

	/**
	 * Only recalculateStatus writes this field; it keeps its previous value when accountStatus
	 * matches none of the four known codes.
	 */
	private MemberStatus status;
	private int accountStatus;
	/**
	 * Ids of spaces where the account is active; null is treated the same as no spaces.
	 */
	private ObjectId[] domains;
	private ObjectId currentDomain;
	private String peerId;
	private String statusMessage;
	
	
	public MemberStatus getStatus() {
		return status;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	/**
	 * Storing the code and then recomputing keeps status in step with the latest code.
	 */
	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
		recalculateStatus();
	}

	/**
	 * No status is computed here, so getStatus returns null until a setter runs.
	 */
	public Member(ObjectId currentdiomain, User u){
		currentDomain = currentdiomain;
		user = u;
	}

	public String getFullName(){
		return user.getFullName();
	}

	public String getEmail() {
		return user.getEmail();
	}

	public String getOrganization() {
		return user.getOrganization();
	}

	public String getAccountId() {
		return user.getAccountId();
	}
	
	public String getFirstName(){
		return user.getFirstName();
	}

	public String getLastName(){
		return user.getLastName();
	}

	/**
	 * A peer id set explicitly takes priority over the user's last known peer id.
	 */
	@Override
	public String getPeerId() {
		if(peerId == null)
			return user.getLastPeerId();

			return peerId;

	}

	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	public ObjectId[] getDomains() {
		return domains;
	}

	/**
	 * The array is stored as given and status is recomputed against it.
	 */
	public void setDomains(ObjectId[] domains) {
		this.domains = domains;
		recalculateStatus();
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String message) {
		this.statusMessage = message;
	}

	public User getUser() {
		return user;
	}
	
	// account status codes: 0 offline, 1 online, 2 busy, 3 pending
	private void recalculateStatus() {

		// Offline and pending come straight from the code; only online and busy depend on domain
		// membership.
		if (accountStatus == AccountStatus.STATUS_OFFLINE) {
			status = MemberStatus.STATUS_OFFLINE;
		} else if (accountStatus == AccountStatus.STATUS_PENDING) {
			status = MemberStatus.STATUS_PENDING;
		} else {
			// Linear search using equals. A null domains array leaves this false.
			boolean activeInDomain = false;
			if (domains != null) {
				for (int i = 0; i < domains.length; i++)
					if (domains[i].equals(currentDomain)) {
						activeInDomain = true;
						break;
					}
			}

			// Example: an online account whose domains include currentDomain becomes
			// STATUS_ACTIVE; if the domains do not include it, the status is STATUS_ONLINE.
			if (accountStatus == AccountStatus.STATUS_ONLINE) {
				status = activeInDomain ? MemberStatus.STATUS_ACTIVE : MemberStatus.STATUS_ONLINE;
			} else if (accountStatus == AccountStatus.STATUS_BUSY) {
				status = activeInDomain ? MemberStatus.STATUS_ACTIVE_BUSY : MemberStatus.STATUS_ONLINE_BUSY;
			}

		}
	}
	
	public ObjectId getDomainId() {
		return currentDomain;
	}

	/**
	 * Builds newline-separated lines. The status line is always present. The message line appears
	 * only when busy, and the space list only when not offline.
	 */
	public String getToolTip() {
		StringBuffer buffer = new StringBuffer();
		IStringResourceFactory resprovider = Personal.getConnection().getResourceFactory();
		
		// The peer id line is added only when the JVM's user.name property is exactly this value.
		if ("devuser".equals(System.getProperty("user.name"))){
			buffer.append("peer id: ").append(user.getLastPeerId()).append("\n");
		}
		buffer.append(resprovider.getCaption(Account.class, "status")).append(": ")
		.append(PresenceService.getStatusString(accountStatus));
		
		if (accountStatus == AccountStatus.STATUS_BUSY) {
			buffer.append("\n").append(resprovider.getCaption(Account.class, "statusMessage")).append(": ")
			.append(statusMessage);
		}

		// Domain ids with no adapter in SpacesService are skipped, so the list can be shorter than
		// domains.
		if ((accountStatus != AccountStatus.STATUS_OFFLINE) && (domains != null)) {
			Collection<String> dynamicSpaceNames = new ArrayList<String>();
			SpacesService ser = SpacesService.getInstance();
			for (int i = 0; i < domains.length; i++) {
				IDynamicSpaceAdapter adapter = ser.getDynamicSpaceAdapterById(domains[i]
						.toString());
				if (adapter != null)
					dynamicSpaceNames.add(adapter.getDynamicSpace().getName());
			}

			if (dynamicSpaceNames.size() > 0) {
				buffer.append("\n").append(
						WorkplacePlugin.getResourceString("PresenceService.activeIn")).append(
						": ");
				// The flag puts ", " between names but not before the first one. For example,
				// names A and B give "A, B".
				boolean first = true;
				for (Iterator<String> iterator = dynamicSpaceNames.iterator(); iterator
						.hasNext();) {
					if (first) {
						first = false;
					} else
						buffer.append(", ");

					buffer.append(iterator.next());
				}
			}
		}
		
		return buffer.toString();
	}
	
}
