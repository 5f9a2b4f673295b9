/*
 * Contract for listing an object's attribute descriptors and a fixed set of attribute names.
 */
package com.belmemex.changelogs.events;

import com.belmemex.repository.runtime.IAttributeDescriptor;

import java.util.List;

public interface IAttributeListProvider {

	public List<IAttributeDescriptor> getAttributes();
	public List<String> getAttributeNames();
}
