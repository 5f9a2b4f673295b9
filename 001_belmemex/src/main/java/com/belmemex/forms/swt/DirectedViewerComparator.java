package com.belmemex.forms.swt;

import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Viewer comparator implementation that keeps the sort direction for a viewer.
 * A viewer employing such a comparator <em>should</em> use its information to decorate the column on which the sort
 * had been done as well as the direction of sort.
 *
 */
public abstract class DirectedViewerComparator extends ViewerComparator {
	
	/**
	 * Enum for sort direction hint. After sorting, the viewer may [use it to] reflect sort direction.
	 * 
	 *
	 */
	public enum SortDirection {
	  ASCENDING,
	  DESCENDING;
	}
	
	/**
	 * Last sort direction, the default is ASCENDING.
	 * @see SortDirection
	 */
	private SortDirection direction = SortDirection.ASCENDING;

	/**
	 * This class only stores the direction; subclasses such as DirectedTableColumnEntryComparator
	 * apply it.
	 */
	public void setDirection(SortDirection dir) {
		direction = dir;
}

	public SortDirection getDirection() {
		return direction;
	}

}
