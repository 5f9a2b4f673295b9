/*
 * Serializable summary of a workspace synchronization. It holds the number of deletion packets and
 * the account ids of users to synch. The constructor sets every value and stores the given list
 * reference, and no setters exist.
 */
package com.belmemex.workplace.services.synch;

import java.io.Serializable;
import java.util.List;

class SynchReplicaInfo implements Serializable {

	private static final long serialVersionUID = 521679164165657001L;

	private String mWorkspaceId = null;

	private int mPacketsForDeletionCount = 0;

	/**
	 * The caller's list itself, so later changes made through either reference are visible to
	 * both.
	 */
	private List<String> mUsersToSynchList = null;

	SynchReplicaInfo(String workspaceid, int deleted_packets,
			List<String> users_to_synch_list) {

		mWorkspaceId = workspaceid;
		mPacketsForDeletionCount = deleted_packets;

		mUsersToSynchList = users_to_synch_list;

	}

	public String getWorkspaceId() {
		return mWorkspaceId;
	}

	public int getPacketsForDeletionCount() {
		return mPacketsForDeletionCount;
	}

	public List<String> getUsersToSynchList() {
		return mUsersToSynchList;
	}
}
