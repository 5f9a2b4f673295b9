package com.belmemex.workplace.ui.objectnavigator;

/**
 * <code>ISortListener</code> interface
 * Classes implementing this event have the ability to sort entries (by 
 * column, for instance).
 */

interface ISortListener {
	/**
	 * Sorts the viewer entries by some implicit column
	 *
	 * @param id sorting code
	 * @param direction sorting direction
	 */
	public void sort(String id, int direction) ;
}
