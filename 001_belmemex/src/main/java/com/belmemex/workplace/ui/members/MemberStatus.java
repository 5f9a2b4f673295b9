package com.belmemex.workplace.ui.members;

import com.belmemex.workplace.ui.ImageFactory;

import org.eclipse.swt.graphics.Image;

public enum MemberStatus {
	/*
	 * STATUS_ACTIVE - Active in the selected workroom
	 * STATUS_ACTIVE_BUSY - Active in the selected workroom but has a 'Busy' status set.
	 * STATUS_ONLINE - Active somewhere else
	 * STATUS_ONLINE_BUSY - Active somewhere else but has a 'Busy' status set.
	 * STATUS_OFFLINE - Offline
	 * STATUS_PENDING - Pending
	 */
	
	STATUS_ACTIVE(1),
	STATUS_ACTIVE_BUSY(2),
	STATUS_ONLINE(3),
	STATUS_ONLINE_BUSY(4),
	STATUS_OFFLINE(5),
	STATUS_PENDING(6);

	private final int order;

	/**
	 * Order runs 1 to 6 in declaration order, from active in the selected workroom to pending.
	 * Reordering constants without renumbering changes the ranking.
	 */
	MemberStatus(int order) {
		this.order = order;
	}

	public int order() {
		return order;
	}
	
	public Image getImage(){
		switch (this) {
		case STATUS_ACTIVE:
			return ImageFactory.getImage("status_active.gif");
		case STATUS_ACTIVE_BUSY:
			return ImageFactory.getImage("status_active_busy.gif");
		case STATUS_ONLINE:
			return ImageFactory.getImage("status_online.gif");
		case STATUS_ONLINE_BUSY:
			return ImageFactory.getImage("status_online_busy.gif");
		case STATUS_OFFLINE:
			return ImageFactory.getImage("status_offline.gif");
		// Pending is the only constant that reaches the default branch.
		default:
			return ImageFactory.getImage("status_pending.gif");
		}
	}
}
