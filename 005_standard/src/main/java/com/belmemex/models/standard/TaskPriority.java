/*
 * Fixed set of task priority values, each a public static constant that its constructor registers
 * in two static maps, by name and by numeric code. The code is what toInt and fromInt exchange,
 * order alone drives compareTo, and equals compares names.
 */
package com.belmemex.models.standard;

import com.belmemex.objectmanager.IEnumValue;

import java.util.HashMap;
import java.util.Map;

public class TaskPriority implements IEnumValue {

	/**
	 * Must stay declared above the constants: static fields initialize in text order, so otherwise
	 * the constructor would put into a null map.
	 */
	private static Map enumvalues = new HashMap();
	
	private static Map codevalues = new HashMap();

	private int code;

	private String value = null;

	private int order = Integer.MAX_VALUE;

	protected TaskPriority(int code, String value, int order) {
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
     * Returns null for a code with no constant, for example fromInt(0).
     */
    public static TaskPriority fromInt(int code) {
        return (TaskPriority) codevalues.get(new Integer(code));
        }

	/**
	 * Sorts by order, not code: low (code 2, order 1) sorts before high (code 1, order 3).
	 */
	public int compareTo(Object other) {
		return new Integer(order).compareTo(
				new Integer(((TaskPriority) other).getOrder()));
	}

	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other instanceof TaskPriority) {
			if (getName().equals(((TaskPriority) other).getName())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static TaskPriority high = new TaskPriority(1, "high", 3);
	public static TaskPriority low = new TaskPriority(2, "low", 1);
	public static TaskPriority normal = new TaskPriority(3, "normal", 2);
	public static TaskPriority veryHigh = new TaskPriority(4, "veryHigh", 4);
	public static TaskPriority veryLow = new TaskPriority(5, "veryLow", 0);
}
