package com.belmemex.workplace.ui.actions.clipboard;

/**
 * Kind of clipboard operation, each with a fixed order from one to three.
 */
public enum ClipboardType {
	CUT_TYPE(1), LINK_TYPE(2), COPY_TYPE(3);
	
	private final int order;
	
	public int getOrder() {
		return this.order;
	}
	
	ClipboardType(int order) {
		this.order = order;
	}	
}
