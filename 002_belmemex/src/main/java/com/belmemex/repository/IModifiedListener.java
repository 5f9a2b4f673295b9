/*
 * Callback that NamedDescriptor.markModified calls with the changed descriptor.
 */
package com.belmemex.repository;

public interface IModifiedListener {
	void modifiedHandler(NamedDescriptor descriptor);
}
