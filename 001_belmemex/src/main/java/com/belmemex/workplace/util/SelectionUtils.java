package com.belmemex.workplace.util;

import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Helpers for viewer selections.
 */
public class SelectionUtils {

	/**
	 * Tells whether all elements of the selection are of one type: business objects of one class
	 * descriptor, or other elements of one Java class. An empty selection has equal types.
	 * 
	 * @param selection the selection to check; null counts as empty
	 * @return true if all elements are of the same type
	 */
	public static boolean haveEqualTypes(IStructuredSelection selection) {
		if (selection == null || selection.size() < 2) {
			return true;
		}
		Iterator iter = selection.iterator();
		Object first = iter.next();
		while (iter.hasNext()) {
			if (!haveEqualType(first, iter.next())) {
				return false;
			}
		}
		return true;
	}

	private static boolean haveEqualType(Object first, Object other) {
		if (first instanceof IObject && other instanceof IObject) {
			IClassDescriptor firstDescriptor = ((IObject) first).getClassDescriptor();
			IClassDescriptor otherDescriptor = ((IObject) other).getClassDescriptor();
			return firstDescriptor == null ? otherDescriptor == null : firstDescriptor.equals(otherDescriptor);
		}
		if (first == null || other == null) {
			return first == other;
		}
		return first.getClass().equals(other.getClass());
	}
}
