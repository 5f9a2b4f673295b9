package com.belmemex.objectmanager;

import com.belmemex.repository.runtime.IClassDescriptor;

/**
 * Exception that is thrown if some related VO was not found.
 *
 */
public class RelatedNotFoundException extends OmRuntimeException {

	public RelatedNotFoundException(){
		super("Related VO wasn't found");
	}
	/**
	 * A null descriptor puts '<null>' in the message instead of failing.
	 */
	public RelatedNotFoundException(IClassDescriptor classDesc) {
		super("Related VO wasn't found: " +
				(classDesc == null ? "<null>" : classDesc.getFullName()));
	}
}
