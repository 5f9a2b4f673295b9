package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.objectmanager.IObject;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Base object viewer comparator 
 */
public class ObjectViewerComparator extends ViewerComparator {
	
	/**
	 * Sort ascending
	 */
	public final static int SORT_DIRECTION_ASC  = 1;
	
	/**
	 * Sort descending
	 */
	public final static int SORT_DIRECTION_DESC = -1;
	
	/**
	 * Sorting field
	 */
	protected String field;

	/**
	 * Sorting direction
	 */
	protected int direction;

	/**
	 * Constructs comparator
	 * @param field
	 */
	public ObjectViewerComparator(String field) {
		this(field, SORT_DIRECTION_ASC);
	}

	/**
	 * Constructs comparator
	 * @param field
	 * @param direction
	 */
	public ObjectViewerComparator(String field, int direction) {
		this.field = field;
		this.direction = direction;
	}

	/**
	 * Compares objects.
	 * @param itemOne
	 * @param itemTwo
	 * @return result of compare
	 */
	public int compare(Object itemOne, Object itemTwo) {

		int result = 0;

		if (itemOne instanceof IObject && itemTwo instanceof IObject) {
			IObject one = (IObject) itemOne;
			IObject two = (IObject) itemTwo;

			Object oneValue = null;
			Object twoValue = null;

			try {
				// A property that cannot be read is treated as null, so the item sorts with the
				// nulls.
				oneValue = one.getProperty(field);
			} catch (Exception e) {
				// invalid field
			}

			try {
				twoValue = two.getProperty(field);
			} catch (Exception e) {
				// invalid field
			}

			// -2 means both values are non-null. Otherwise nulls come first when ascending.
			result = nullCompare(oneValue, twoValue);
			if (result == -2) {
				if (oneValue instanceof String && twoValue instanceof String) {
					// Lower-case first, then break ties case-sensitively, so "a" and "A" still get
					// a fixed order.
					result = simpleCompare(((String) oneValue).toLowerCase(), ((String) twoValue).toLowerCase());

					// Equal ignoring case: compare case-sensitively
					if (result == 0) {
						result = simpleCompare(oneValue, twoValue);
					}
				} else {
					result = simpleCompare(oneValue, twoValue);
				}
			}
			
			// Only a direction of exactly -1 reverses; any other value sorts ascending.
			if (-1 == direction) {
				result = -result;
			}
			
			if (0 != result){
				return result;
			}

		}
		// Pairs that are not both IObject compare as equal.
		return result;
	}

	/**
	 * Compares two objects using the compareTo type.
	 * @param oneValue
	 * @param twoValue
	 * @return result of compare
	 */
	protected int simpleCompare(Object oneValue, Object twoValue) {
		// try a typed-method
		Method compareTo;
		int res = 0;
		try {
			try {
				// Looks up compareTo by the second value's exact runtime class, then falls back to
				// compareTo(Object). Any failure, such as mismatched types, leaves 0 and the pair
				// counts as equal.
				compareTo = oneValue.getClass().getMethod("compareTo", twoValue.getClass());
			} catch (NoSuchMethodException nsmex) {
				// failed, use a more generic approach
				Object compareToObject = new Object();
				compareTo = oneValue.getClass().getMethod("compareTo", compareToObject.getClass());
			}
			Integer result = (Integer) compareTo.invoke(oneValue, twoValue);
			res = result.intValue();
		} catch (Exception e) {
			// something failed when trying invokation
		}
		return res;
	}

	/**
	 * Compares two objects for null conditions. Sorts the null values to the
	 * top. This isn't fantastic but this would require more thought into how to
	 * compare different types.
	 * 
	 * @param oneValue
	 * @param twoValue
	 * @return whether the objects represent nulls, or -2 if there values are
	 *         non-null
	 */
	protected int nullCompare(Object oneValue, Object twoValue) {
		// REASON: if one object has a propertyId equal to null, then
		// we sort the "other" in higher.
		if (oneValue == null) {
			if (twoValue == null)
				return 0;
			else
				return -1;
		} else {
			if (twoValue == null)
				return 1;
			else
				return -2;
		}
	}

	@Override
	public int compare(Viewer viewer, Object item1, Object item2) {
		return compare(item1, item2);
	}
}
