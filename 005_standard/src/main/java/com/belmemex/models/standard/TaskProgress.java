/*
 * Fixed set of task progress steps in tenths, each a static constant that its constructor
 * registers under its name and its numeric code. toInt and fromInt map to the code, compareTo uses
 * the separate order, and equals compares names.
 */
package com.belmemex.models.standard;

import com.belmemex.objectmanager.IEnumValue;

import java.util.HashMap;
import java.util.Map;

public class TaskProgress implements IEnumValue {

	/**
	 * Declared before the constants so both maps exist when the constant initializers call the
	 * constructor.
	 */
	private static Map enumvalues = new HashMap();
	
	private static Map codevalues = new HashMap();

	private int code;

	private String value = null;

	private int order = Integer.MAX_VALUE;

	protected TaskProgress(int code, String value, int order) {
		this.code = code;
		this.value = value;
		this.order = order;
		enumvalues.put(value, this);
		codevalues.put(new Integer(code), this);
	}

	public String getName() {
		return value;
	}

    public int getOrder() {
		return order;
	}

	public static Map getEnumValues() {
		return enumvalues;
	}

	public String toString() {
		return value;
	}

	public int toInt() {
		return code;
	}

    /**
     * Returns null for any code outside 1 to 11, for example fromInt(0).
     */
    public static TaskProgress fromInt(int code) {
        return (TaskProgress) codevalues.get(new Integer(code));
        }

	/**
	 * Order follows the percentage, not the code: percent100 has code 3 but order 10, so it sorts
	 * after percent90 with order 9. A non-TaskProgress argument throws ClassCastException.
	 */
	public int compareTo(Object other) {
		return new Integer(order).compareTo(
				new Integer(((TaskProgress) other).getOrder()));
	}

	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other instanceof TaskProgress) {
			if (getName().equals(((TaskProgress) other).getName())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static TaskProgress percent0 = new TaskProgress(1, "percent0", 0);
	public static TaskProgress percent10 = new TaskProgress(2, "percent10", 1);
	public static TaskProgress percent100 = new TaskProgress(3, "percent100", 10);
	public static TaskProgress percent20 = new TaskProgress(4, "percent20", 2);
	public static TaskProgress percent30 = new TaskProgress(5, "percent30", 3);
	public static TaskProgress percent40 = new TaskProgress(6, "percent40", 4);
	public static TaskProgress percent50 = new TaskProgress(7, "percent50", 5);
	public static TaskProgress percent60 = new TaskProgress(8, "percent60", 6);
	public static TaskProgress percent70 = new TaskProgress(9, "percent70", 7);
	public static TaskProgress percent80 = new TaskProgress(10, "percent80", 8);
	public static TaskProgress percent90 = new TaskProgress(11, "percent90", 9);
}
