/*
 * Watches object changes that arrive from elsewhere and, before one is applied, records the stored
 * copy in the dynamic space's conflict bin. processBeforeChanging filters the event, creates the
 * bin through the DSAdapter when it is first needed, fetches the stored object by id, and hands it
 * to the ConflictBinManipulator singleton as a MODIFY or DELETE conflict. For a Document update
 * flagged DIFF whose stored version is older, it also asks SynchService for a replica from the
 * modifier. processAfterChanged does nothing, so all the work runs while the stored object still
 * holds its old state.
 */
package com.belmemex.workplace.ui.conflictbin;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.synch.SynchService;

import java.util.Date;
import java.util.Iterator;

public class ConflictListener implements IObjectChangeListener {

	public enum ConflictType {

		/**
		 * These numbers are written to conflict objects through setConflictType and are matched by
		 * number in getCaption and processBeforeChanging.
		 */
		DELETE(0), MODIFY(1), DIFF(2);

		private int value;

		ConflictType(int value) {
			this.value = value;
		}

		public int getValue()

		{
			return value;
		}

		/**
		 * DIFF and any other value get a fixed caption instead of a Messages key.
		 */
		public String getCaption() {
			switch (value) {
			case 0:
				return Messages.getString("ConflictListener.type.delete");
			case 1:
				return Messages.getString("ConflictListener.type.modify");
			default:
				return "Difference couldn't be applied";
			}
		}
	}

	private static final Log log = LogService.getLog(ConflictListener.class);

	private static final String DISCUSSION_CLASS_NAME = "Discussion"; //$NON-NLS-1$

	private Folder conflictBin;

	/**
	 * Supplies the conflict bin and the connection used for lookups, and creates the bin when none
	 * exists yet.
	 */
	private DSAdapter dsAdapter;

	public ConflictListener(DSAdapter dsAdapter) {
		super();
		this.conflictBin = dsAdapter.getConflictBin();
		this.dsAdapter = dsAdapter;
	}

	public void processAfterChanged(ObjectAfterChangeEvent event) {
		// do nothing
	}

	/**
	 * If a replica of this (remotly) changed bobject is in the database adds it
	 * (as a modify or delete conflict) to the conflict bin. Returns on local
	 * changes. No update on discussion objects is processed.
	 * 
	 * @param event
	 *            the event of the bobject that is changed
	 */
	public void processBeforeChanging(ObjectBeforeChangeEvent event) {
		// Local edits never count as conflicts; only remote changes are examined.
		if (event.isLocallyChanged()) {
			return;
		}

		// action 1: changed by update, action 2: changed by delete
		if ((event.getAction() != 1)
				&& (event.getAction() != 2)) {
			return;
		}

		BObject newObj = (BObject) event.getObject();
		// Updates to discussion objects are skipped, but deleted discussions still go to the bin.
		if (newObj.getClassDescriptor().getName().equals(DISCUSSION_CLASS_NAME)
				&& (event.getAction() == 1)) {
			return;
		}

		if (newObj.getCreatedBy() == null
				|| newObj.getCreatedBy().getBelmemexName() == null) {
			return;
		}
		// The bin is created when first needed. If creation also returns null, the event is
		// dropped.
		if (conflictBin == null) {
			conflictBin = dsAdapter.createConflictBin();
		}
		if (conflictBin == null) {
			return;
		}
		BObject oldObj = getBObjectFromId(newObj.getId());

		if (oldObj != null) // found in database
		{
			if (event.getAction() == 1) {
				log.debug(oldObj.toString() + ": process conflict type:" //$NON-NLS-1$
						+ ConflictType.MODIFY.getCaption());
				// For MODIFY, addObject resets the stored object through the bin's connection,
				// then copies and files it in a background worker, but only if the current account
				// created or last modified it.
				ConflictBinManipulator.getInstance().addObject(oldObj,
						conflictBin, ConflictType.MODIFY);
				Integer conflictType = newObj.getConflictType();
				String objType = oldObj.getClassDescriptor().getName();
				Date oldModDate = oldObj.getModificationTime();
				Date newModDate = newObj.getModificationTime();
				// a newer document whose diff couldn't be applied is requested as a replica
				if ((conflictType != null)
						&& (conflictType == ConflictType.DIFF.value)
						&& (objType.equals("Document"))) {
					// Only a strictly newer incoming modification time triggers the replica
					// request; equal times do not.
					if (oldModDate.before(newModDate)) {
						sync(newObj);
					}
				}
			} else {
				log.debug(oldObj.toString() + ": process conflict type:" //$NON-NLS-1$
						+ ConflictType.DELETE.getCaption());

				ConflictBinManipulator.getInstance().addObject(oldObj,
						conflictBin, ConflictType.DELETE);
			}
		} else {
			log.debug(newObj.toString() + " not found in database"); //$NON-NLS-1$
		}

	}

	private BObject getBObjectFromId(ObjectId id) {
		// Queries by the id string and returns the first match, or null when the object has no
		// stored copy.
		Iterator iterator = dsAdapter.getConnection().getIteratorByOql(BObject.class, "id = $1",
				new Object[] { id.toString() });

		if (iterator.hasNext()) {
			return (BObject) iterator.next();
		} else {
			return null;
		}

	}

	private void sync(BObject object) {
		// A replica is requested only when the connection has a dynamic space and the object has a
		// modifier.
		DynamicSpace ds = object.getConnection().getDynamicSpace();
		if (ds != null) {
			User user = object.getModifiedBy();
			if (user != null) {
				SynchService syncService = SynchService.getInstance();
				syncService.requestReplica(ds.getId().toString(), user, object);
			}
		}

	}
}
