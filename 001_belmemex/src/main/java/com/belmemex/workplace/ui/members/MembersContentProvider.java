/*
 * Serves the members of one dynamic space to a JFace table as content, labels and colors. Each
 * getElements call rebuilds the member map from every User in the space's connection. It seeds
 * each Member from PresenceService and makes sure the replication peer manager knows each remote
 * peer. Column 0 shows a status image, column 1 a display name and column 2 the tooltip text.
 * Members that MemberRestoreManager reports as dead get a separate image and a red background.
 * isMemberStatusUpdated compares an incoming presence update with the cached member and copies it
 * into PresenceService.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.services.profile.MemberRestoreManager;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.bar.ToolBar;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Supplies the members of a dynamic space to a table viewer, together with their labels, images and colors.
 */


public class MembersContentProvider extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider, IColorProvider {

	/**
	 * Static, so it is loaded once when the class initialises and shared by all instances.
	 */
	private static final Image deadImage = ImageFactory.getImage("status_dead.gif");

	private static Log log = LogService.getLog(MembersContentProvider.class);


	private IDynamicSpaceAdapter dsAdapter;
	/**
	 * Maps account id to Member. It is cleared and refilled on every getElements call.
	 */
	private HashMap members;


	public MembersContentProvider(IDynamicSpaceAdapter sp){
		dsAdapter = sp;
		members = new HashMap();
	}

	/**
	 * Returns true only for a cached id whose status code, message or domain count differs. Domain
	 * contents are not compared: [a,b] against [a,c] counts as unchanged. Unknown ids return false
	 * and leave PresenceService untouched.
	 */
	public boolean isMemberStatusUpdated(AccountStatus s){
		boolean statusUpdate = false;
		String id = s.getAccountId();
		if (members.containsKey(id)){
			Member m = (Member) members.get(id);
			if (m.getAccountStatus()!=s.getStatus())
				statusUpdate = true;
			if (s.getStatusMessage()!=null){
				if(!s.getStatusMessage().equals(m.getStatusMessage()))
					statusUpdate = true;
			} else {
				if (m.getStatusMessage()!= null)
					statusUpdate = true;
			}
			// The counts differ when exactly one side is null or both are non-null with different
			// lengths.
			if ((m.getDomains() == null) != (s.getDomains() == null)
					|| (m.getDomains() != null && m.getDomains().length != s.getDomains().length)){
				statusUpdate =  true;
			}
			
			// The incoming values are written to PresenceService even when nothing changed. The
			// cached Member keeps its old values until the next reload.
			AccountStatus memberStatus = PresenceService.getInstance().getAccountStatus(id);
			memberStatus.setStatus(s.getStatus());
			memberStatus.setDomains(s.getDomains());
			memberStatus.setStatusMessage(s.getStatusMessage());
			
			
		}
		return statusUpdate;

	}




	private void updateMemberList() {
		// The map is cleared first so users no longer in the repository drop out of the table.
		members.clear();
		log.debug("reload member list");

		IConnection con = dsAdapter.getConnection();

		Iterator i = con.getIteratorByOql(con.getRepositoryDescriptor().getClassDescriptor(User.class), null, null);
		while (i.hasNext()) {
			User u = (User) i.next();
			String id = u.getAccountId();
			// Every member takes the current space id as its currentDomain.
			Member m = new Member(dsAdapter.getDynamicSpace().getId(), u);

			AccountStatus status = PresenceService.getInstance().getAccountStatus(id);
			// setAccountStatus runs after setDomains, so the final recalculation sees both values.
			m.setDomains(status.getDomains());
			m.setPeerId(status.getPeerId());
			// isPending returns a Boolean; the null check avoids unboxing null. Pending users get
			// the pending status whatever presence reports.
			if (u.isPending()!=null && u.isPending()){
				m.setStatusMessage(PresenceService.getStatusString(AccountStatus.STATUS_PENDING));
				m.setAccountStatus(AccountStatus.STATUS_PENDING);
				log.debug("User: "+u.getBelmemexName() + " Space: "+ dsAdapter.getName()+ " Status isPending: "+u.isPending());
			} else {
				m.setStatusMessage(status.getStatusMessage());
				m.setAccountStatus(status.getStatus());
			}


			log.debug("add new member to the list with name <" + m.getFullName() + ">");
			// Keyed by account id, so a repeated id replaces the earlier entry.
			members.put(id, m);

			String peerId = u.getLastPeerId();

			// Peer work is skipped for users with no last peer and for this node's own peer.
			String myPeer = RSManager.getReplicationService().getPeerManager().getMyInfo().getId();
			if (peerId != null && !peerId.equals(myPeer)) {
				PeerInfo info = null;
				try{
					info = RSManager.getReplicationService().getPeerManager().getInfo(peerId);

				}catch (Exception e){
					log.debug("Unable to get peer info : "+peerId);
				}
				// When lookup fails or returns null, a new PeerInfo is registered. Failures at
				// either step are only logged.
				if (info == null){
					try{
						info = new PeerInfo(peerId);
						RSManager.getReplicationService().getPeerManager().addPeer(info);
					}catch (Exception e){
						log.debug("Unable to add peer info : "+peerId);
					}

				}
				// Announcing is requested when the peer has no server address and the presence
				// status (not the pending override) is not offline.
				if (info != null && info.getServerAddress() == null && status.getStatus() != AccountStatus.STATUS_OFFLINE){
					if (log.isDebugEnabled())
						log.debug("Announcing to peer to get his PeerInfo; peerId = "+peerId);
					RSManager.getReplicationService()
							.announce(true);
				}


			}


		}
	}

	/*
	 * Gets the contents for an array. It returns the Members in the dsAdapter.
	 * If there are no members, it will return an empty array.
	 */
	public Object[] getElements(Object parent) {
		// The member list is rebuilt from the repository on every call, not cached between
		// refreshes.
		updateMemberList();
		return members.values().toArray();
	}

	public void dispose() {

	}

	/*
	 * Notifies this content provider that the given viewer's input has been switched to a different element.
	 */


	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		// Only the toolbar is refreshed; the member map is rebuilt at the next getElements.
		ToolBar.getInstance().update();
	}
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			Member member = (Member) element;
			User user = member.getUser();
			if (MemberRestoreManager.getInstance().isDead(user, getDsAdapter()))
				return deadImage;
			return member.getStatus().getImage();
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		Member member = (Member) element;
		String value = "";

		// Column 1 joins first and last name, skipping nulls, and trims the result. For example,
		// "Ann" with a null last name gives "Ann".
		switch (columnIndex)  {
		case 1:
			if (member.getUser()!= null){
				if ((member.getUser().getFirstName()!=null) || (member.getUser().getLastName()!=null)){
					value = ((member.getUser().getFirstName()!=null ? member.getUser().getFirstName() : "")+" "
							+(member.getUser().getLastName()!=null ? member.getUser().getLastName() : "")).trim();
				}
			}
			
			// Falls back to getFullName when the joined name is blank or no user is attached.
			if (value.replaceAll(" ", "").equals("")| member.getUser() == null){
				value = member.getFullName();
			}
			
			break;
		// Column 2 shows the tooltip text; any column other than 1 or 2 gets "".
		case 2:
			value = member.getToolTip();
			break;
		}
		return value;

	}

	@Override
	public Color getForeground(Object element) {
		
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		// Non-Member elements and members that are not dead keep the default background.
		if (element instanceof Member) {
			Member member = (Member) element;
			if (MemberRestoreManager.getInstance().isDead(member.getUser(), getDsAdapter()))
				return Display.getDefault().getSystemColor(SWT.COLOR_RED);
		}
		return null;
	}

	public IDynamicSpaceAdapter getDsAdapter() {
		return dsAdapter;
	}

	public void setDsAdapter(IDynamicSpaceAdapter dsAdapter) {
		this.dsAdapter = dsAdapter;
	}
}
