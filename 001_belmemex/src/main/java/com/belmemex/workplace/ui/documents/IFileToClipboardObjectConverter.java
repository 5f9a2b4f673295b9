/*
 * Contract for turning a file into an IClipboardObject.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.workplace.ui.actions.clipboard.IClipboardObject;

public interface IFileToClipboardObjectConverter {

	IClipboardObject convertFileToClipboardObject();
}
