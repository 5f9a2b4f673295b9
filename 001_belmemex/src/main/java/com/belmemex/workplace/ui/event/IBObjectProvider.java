/*
 * Gives access to the `BObject` that the dialog's Open action edits.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.models.base.BObject;

public interface IBObjectProvider {

	public BObject getBObject();
}
