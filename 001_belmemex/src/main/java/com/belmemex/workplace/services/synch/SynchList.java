/*
 * Compares two views of one user's modified objects in a workspace to decide what to replicate,
 * delete and add. The constructor records a snapshot, taken from the workspace where it runs, that
 * maps object id to modification time. Because the class is serializable, the snapshot travels
 * with it. The comparison methods later build the same kind of map from the workspace adapter that
 * is local where they run and compare it with the stored snapshot.
 */
package com.belmemex.workplace.services.synch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SynchList implements Serializable {
	private static Log log = LogService.getLog(SynchList.class);

	private static final long serialVersionUID = -5158123038259446645L;

	private String mWorkspaceId = null;

	private String mAskerAccountId = null;

	private String mReceiverAccountId = null;

	private String mReceiverPeerId = null;

	/**
	 * True only when the constructor found both the workspace and the asking account's user.
	 */
	private boolean mIsPrepared = false;

	// filled on constructor

	private Map<ObjectId, Long> mObjectsOnReceiverSide = null;

	SynchList(String workspaceid, String receiverPeerId, String askerAccountId,
			String receiverAccountId) {

		mWorkspaceId = workspaceid;
		mAskerAccountId = askerAccountId;
		mReceiverAccountId = receiverAccountId;
		mReceiverPeerId = receiverPeerId;
		fillReceiverObjectList();
	}

	/**
	 * Clears the given map, then adds each object that has a modifier, is neither a conflict copy
	 * nor a conflict-bin folder, and was modified by the user; a User object the user created also
	 * counts. Each entry's value is the modification time in milliseconds.
	 */
	private void fillObjectsForUser(IDynamicSpaceAdapter da, User user,
			Map<ObjectId, Long> objects) {
		objects.clear();

		// all modifications that user done including deletion
		IConnection con = da.getConnection();

		Iterator iter = con.getIteratorByOql(con.getRepositoryDescriptor()
				.getClassDescriptor(AObject.class), null, null);

		while (iter.hasNext()) {
			AObject obj = (AObject) iter.next();

			// no modifications - no synchronization
			if (obj.getModifiedBy() == null) {
				continue;
			}

			// Discard conflict object
			if (obj instanceof BObject
					&& ((BObject) obj).getConflictObjectId() != null) {
				if (log.isDebugEnabled())
					log.debug("Discard conflict object from synch service "
							+ obj);
				continue;
			}
			
			if ((obj instanceof Folder && ((Folder) obj).isConflictBin())) {
				if (log.isDebugEnabled())
					log.debug("Discard conflict object from synch service "
							+ obj);
				continue;
			}
			
			// A User record is kept when its creator is this user, even if someone else modified
			// it last.
			if (!obj.getModifiedBy().getId().equals(user.getId())
					&& !(obj instanceof User && obj.getCreatedBy() != null && obj
							.getCreatedBy().getId().equals(user.getId())))
				continue;

			long time = obj.getModificationTime().getTime();
			objects.put(obj.getId(), time);
		}

	}

	private void fillReceiverObjectList() {

		IDynamicSpaceAdapter da = SpacesService.getInstance()
				.getDynamicSpaceAdapterById(mWorkspaceId);
		// Without a workspace or user, the object stays unprepared and the map stays null.
		if (da == null) // no workspace - return
			return;

		User user = da.getDynamicSpace().getUserByAccountId(mAskerAccountId);
		if (user == null) // no user - return
			return;

		mObjectsOnReceiverSide = new HashMap<ObjectId, Long>();

		fillObjectsForUser(da, user, mObjectsOnReceiverSide);

		mIsPrepared = true;
	}

	public List<String> getUsersToSynch() {
		IDynamicSpaceAdapter da = SpacesService.getInstance()
				.getDynamicSpaceAdapterById(mWorkspaceId);

		List<String> list = new ArrayList<String>();

		if (da != null) {

			Collection<User> all_users = da.getDynamicSpace().getUsers();

			User asker_user = da.getDynamicSpace().getUserByAccountId(
					mAskerAccountId);

			for (User eachuser : all_users) {
				// Users with no creator cannot be attributed to the asker and are skipped.
				if (eachuser == null || eachuser.getCreatedBy() == null)
					continue;

				// asker is creator of object
				if (eachuser.getCreatedBy().getId()
						.equals(asker_user.getId())) {
					// no such on receiver
					if (!mObjectsOnReceiverSide.containsKey(eachuser.getId())) {

						list.add(eachuser.getAccountId());
					}
				}
			}
		}

		return list;
	}

	public List<ObjectId> getObjectsForDeletion() {
		// get asker dynamic space
		IDynamicSpaceAdapter da = SpacesService.getInstance()
				.getDynamicSpaceAdapterById(mWorkspaceId);

		List<ObjectId> list = new ArrayList<ObjectId>();

		if (da != null) {
			User user = da.getDynamicSpace().getUserByAccountId(
					mAskerAccountId);

			Map<ObjectId, Long> adObjects = new HashMap<ObjectId, Long>();
			fillObjectsForUser(da, user, adObjects);

			Set<ObjectId> receiverobjs = mObjectsOnReceiverSide.keySet();

			for (ObjectId oid : receiverobjs) {
				// if their list doesn't contain local oid means it was deleted

				if (adObjects.containsKey(oid) == false) {
					// check that object exist
					// oid is added or just deleted
					if( da.getConnection().getByObjectId(oid) == null )
						list.add(oid);
				}
			}
		}

		return list;
	}

	public List<ObjectId> getObjectsForReplication() {
		IDynamicSpaceAdapter da = SpacesService.getInstance()
				.getDynamicSpaceAdapterById(mWorkspaceId);
		List<ObjectId> list = new ArrayList<ObjectId>();

		if (da != null) {
			// get User
			User user = da.getDynamicSpace().getUserByAccountId(
					mAskerAccountId);

			// get objects and fill to a map

			Map<ObjectId, Long> adObjects = new HashMap<ObjectId, Long>();
			fillObjectsForUser(da, user, adObjects);

			if (log.isDebugEnabled()) {
				log.debug("Comparing the asking and receiving peers:");
				log.debug("Objects on asking peer side: "
						+ adObjects.toString());
				log.debug("Objects on receiving peer side: "
						+ mObjectsOnReceiverSide.toString());
			}

			for (ObjectId oid : adObjects.keySet()) {
				// An object is listed when the snapshot is older. For example, a local time of 200
				// against a snapshot time of 150 is listed, while equal times of 100 are not. An
				// id missing from the snapshot is always listed as new.
				if (mObjectsOnReceiverSide.containsKey(oid)) {
					long adtime = adObjects.get(oid);

					long ldtime = mObjectsOnReceiverSide.get(oid);

					if (ldtime < adtime) {
						list.add(oid);
					}
				} else {
					// if their doesn't contain local oid means that is new
					list.add(oid);

				}
			}
		}

		return list;
	}

	public boolean isPrepared() {
		return mIsPrepared;
	}

	public String getWorkspaceId() {
		return mWorkspaceId;
	}

	public String getReceiverPeerId() {
		return mReceiverPeerId;
	}

	public String getAskerAccountId() {
		return mAskerAccountId;
	}

	public String getReceiverAccountId() {
		return mReceiverAccountId;
	}
}
