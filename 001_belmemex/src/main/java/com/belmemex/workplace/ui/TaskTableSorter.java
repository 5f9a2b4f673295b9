/*
 * Orders task objects in a table by one attribute, ascending or descending. compare first uses the
 * attribute as firstCompare reads it. For attributes other than WS_Sort and assignedTo, ties are
 * broken by the value that the class decoration manager of each object's global space shows for
 * the same attribute. Nulls sort first in ascending order, strings compare case-insensitively with
 * a case-sensitive tie-break, and other values compare through a reflective compareTo.
 */
package com.belmemex.workplace.ui;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.SpacesService;

import java.lang.reflect.Method;
import java.util.Comparator;

public class TaskTableSorter implements Comparator {

	public static final int SORT_DIRECTION_ASC = 1;
	public static final int SORT_DIRECTION_DESC = -1;
	public static final String WS_SORT_ATTR = "WS_Sort";
	protected String attr;
	protected int direction;
	/**
	 * Only the assignedTo attribute is read through this helper, so sorting by assignedTo needs
	 * the three-argument constructor with a helper.
	 */
	private BObjectHelper bHelper = null;

	public TaskTableSorter(String attr) {
		this(attr, SORT_DIRECTION_ASC, null);
	}

	public TaskTableSorter(String attr, int direction, BObjectHelper bHelper) {
		this.attr = attr;
		this.direction = direction;
		this.bHelper = bHelper;
	}

	public int compare(Object obj1, Object obj2) {
		int result = 0;
		// Any pair that is not two BObjects counts as equal.
		if ((obj1 instanceof BObject) && (obj2 instanceof BObject)) {
			BObject bObject1 = (BObject) obj1;
			BObject bObject2 = (BObject) obj2;
			result = firstCompare(bObject1, bObject2);
			// The workspace-name and assignee sorts get no second pass, so firstCompare's result,
			// already adjusted for direction, is final.
			if (attr.equals(WS_SORT_ATTR) || attr.equals("assignedTo")) {
				return result;
			}
			if (result == 0) {
				Object object1 = TasksOverview.getDSAdapterByObject(bObject1,	SpacesService.getInstance().getAllDynamicSpaces())
						.getGlobalSpaceAdapter().getClassDecorationManager().getPropertyValue(attr, bObject1);
				Object object2 = TasksOverview.getDSAdapterByObject(bObject2,	SpacesService.getInstance().getAllDynamicSpaces())
						.getGlobalSpaceAdapter().getClassDecorationManager().getPropertyValue(attr, bObject2);
				result = nullCompare(object1, object2);
				if (result == -2) {
					if ((object1 instanceof String) && (object2 instanceof String)) {
						result = simpleCompare(((String) object1).toLowerCase(), ((String) object2).toLowerCase());
						if (result == 0) {
							result = simpleCompare(object1, object2);
						}
					} else {
						result = simpleCompare(object1, object2);
					}
				}
				// Only the tie-break result is flipped here, because firstCompare flips its own.
				// Any direction other than -1 behaves as ascending.
				if (SORT_DIRECTION_DESC == direction) {
					result = -(result);
				}
			}
		}
		return result;
	}

	public int firstCompare(BObject bObj1, BObject bObj2) {
		int result = 0;
		Object object1 = null;
		Object object2 = null;
		if (attr.equals(WS_SORT_ATTR)) {
			object1 = bObj1.getConnection().getDynamicSpace().getName();
			object2 = bObj2.getConnection().getDynamicSpace().getName();
		} else if (attr.equals("assignedTo")) {
			object1 = bHelper.getPropertyValue(bObj1, attr);
			object2 = bHelper.getPropertyValue(bObj2, attr);
		} else {
			try {
				// A property that cannot be read is treated as null, so it sorts before real
				// values in ascending order.
				object1 = bObj1.getProperty(attr);
			} catch (Exception e) {
			}
			try {
				object2 = bObj2.getProperty(attr);
			} catch (Exception e) {
			}
		}
		// nullCompare returns -2 only when both values are non-null. For example, "apple" and
		// "Apple" lower-case to equal strings, so the case-sensitive compareTo decides, and
		// "Apple" comes first because 'A' precedes 'a'.
		result = nullCompare(object1, object2);
		if (result == -2) {
			if ((object1 instanceof String) && (object2 instanceof String)) {
				result = simpleCompare(((String) object1).toLowerCase(),
						((String) object2).toLowerCase());
				if (result == 0) {
					result = simpleCompare(object1, object2);
				}
			} else {
				result = simpleCompare(object1, object2);
			}
		}
		if (SORT_DIRECTION_DESC == direction) {
			result = -(result);
		}
		if (result != 0) {
			return result;
		}
		return result;
	}

	/**
	 * Compare objects by function compareTo
	 * 
	 * @param objectFirst
	 * @param objectSecond
	 * @return compareTo result or 0 if not exist
	 */
	protected int simpleCompare(Object objectFirst, Object objectSecond) {
		Method myMethod;
		int result = 0;
		try {
			try {
				// compareTo is looked up for the exact class of the second value, falling back to
				// compareTo(Object). If neither exists or the call throws, the pair counts as
				// equal.
				myMethod = objectFirst.getClass().getMethod("compareTo", objectSecond.getClass());
			} catch (NoSuchMethodException e) {
				myMethod = objectFirst.getClass().getMethod("compareTo", Object.class);
			}
			result = ((Integer) myMethod.invoke(objectFirst, objectSecond)).intValue();
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	protected int nullCompare(Object objectFirst, Object objectSecond) {
		if (objectFirst == null) {
			if (objectSecond == null) {
				return 0;
			} else {
				return -1;
			}
		} else if (objectSecond == null) {
			return 1;
		}
		return -2;

	}
}
