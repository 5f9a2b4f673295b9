/*
 * Maps an integer contact status code to the SWT image shown for it.
 */
package com.belmemex.workplace.ui.im.impl;

import org.eclipse.swt.graphics.Image;

public interface IContactStatusImageProvider {

	public Image getStatusImageByStatus(int status);
}
