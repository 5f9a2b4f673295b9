/*
 * Fixed set of task status values as static constants, each registered on construction in a name
 * map and a code map. Codes serve toInt and fromInt, while order, set apart from the code, drives
 * compareTo, and equals compares names.
 */
package com.belmemex.models.standard;

import com.belmemex.objectmanager.IEnumValue;

import java.util.HashMap;
import java.util.Map;

public class TaskStatus implements IEnumValue {

	/**
	 * Keyed by name; getEnumValues hands out this same map object.
	 */
	private static Map enumvalues = new HashMap();
	
	private static Map codevalues = new HashMap();

	private int code;

	private String value = null;

	private int order = Integer.MAX_VALUE;

	protected TaskStatus(int code, String value, int order) {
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

    public static TaskStatus fromInt(int code) {
        return (TaskStatus) codevalues.get(new Integer(code));
        }

	/**
	 * Order ranks created 0, pending 1, active 2, rejected 3, deferred 4, closed 5, so sorting
	 * yields that sequence whatever the codes are.
	 */
	public int compareTo(Object other) {
		return new Integer(order).compareTo(
				new Integer(((TaskStatus) other).getOrder()));
	}

	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other instanceof TaskStatus) {
			if (getName().equals(((TaskStatus) other).getName())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static TaskStatus active = new TaskStatus(1, "active", 2);
	public static TaskStatus closed = new TaskStatus(2, "closed", 5);
	public static TaskStatus created = new TaskStatus(3, "created", 0);
	public static TaskStatus deferred = new TaskStatus(4, "deferred", 4);
	public static TaskStatus pending = new TaskStatus(5, "pending", 1);
	public static TaskStatus rejected = new TaskStatus(6, "rejected", 3);
}
