/*
 * Holds an SWT initial location and size as two mutable Point fields, set through the two-argument
 * constructor or the setters; the no-argument constructor leaves both null.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.swt.graphics.Point;

public class ConactPageBookBean {
	private Point initialSize;
	private Point initialLocation;
	
	public ConactPageBookBean() {
		
	}
	
	public ConactPageBookBean(Point location, Point size) {
		this.initialLocation = location;
		this.initialSize = size;
	}
	
	public Point getInitialSize() {
		return initialSize;
	}
	public void setInitialSize(Point initialSize) {
		this.initialSize = initialSize;
	}
	public Point getInitialLocation() {
		return initialLocation;
	}
	public void setInitialLocation(Point initialLocation) {
		this.initialLocation = initialLocation;
	}
	

}
