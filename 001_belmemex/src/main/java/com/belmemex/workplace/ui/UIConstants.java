package com.belmemex.workplace.ui;

/**
 * Shared layout metrics. Fields of an interface are always public, static and final.
 */
public interface UIConstants {
	
	/** The Constant CONTROL_GAP. */
	public static final int CONTROL_GAP = 5;
	
	/** The Constant CONTROLS_GROUP_GAP. */
	public static final int CONTROLS_GROUP_GAP = 11;

	/** The Constant BUTTON_VERTICAL_GAP. */
	public static final int BUTTON_VERTICAL_GAP = 17;

	/** The Constant BUTTON_WIDTH. */
	public static final int BUTTON_WIDTH = 75;

	/** The Constant BUTTON_HEIGHT. */
	public static final int BUTTON_HEIGHT = 23;

	/** The Constant LABEL_HORIZONTAL_GAP. */
	public static final int LABEL_HORIZONTAL_GAP = 20;


	/**
	 * Predefined panel size.
	 */
	public static final int VIEW_PANEL_SIZE = 400; 
	
	/********** Advanced search wizard page control metrics *************/
	public static final int ADVANED_SEARCH_LABEL = 120;
	public static final int ADVANCED_SEARCH_TEXT = 230;	
	
	public static final int ADVANCED_SEARCH_HIDENT = 10;

}
