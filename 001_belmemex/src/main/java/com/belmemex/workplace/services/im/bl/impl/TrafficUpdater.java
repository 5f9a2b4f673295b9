/*
 * Progress routine whose filter is fixed at construction; update ignores the info it receives and
 * always returns 0.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;

class TrafficUpdater implements IProgressRoutine {
	private ProgressFilter filter = null;

	TrafficUpdater(int type) {
		this.filter = new ProgressFilter("__TOTAL_TYPE__", 1);
	}

	public ProgressFilter getFilter() {
		return filter;
	}

	public int update(ProgressInfo info) {
		return 0;
	};
}
