package com.belmemex.repository.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that are written by {@link #store} in the order of their keys, so that a stored
 * resource file stays stable between saves.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public SortedProperties() {
		super();
	}

	/**
	 * Keys in ascending order of their string form.
	 */
	public synchronized Enumeration keys() {
		return Collections.enumeration(sortedMap().keySet());
	}

	/**
	 * Entries in ascending order of their keys; {@link Properties#store} writes in this order.
	 * The returned set is a snapshot.
	 */
	public Set entrySet() {
		return Collections.unmodifiableSet(new LinkedHashSet(sortedMap().entrySet()));
	}

	private synchronized TreeMap sortedMap() {
		TreeMap sorted = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				return String.valueOf(o1).compareTo(String.valueOf(o2));
			}
		});
		for (Map.Entry e : super.entrySet())
			sorted.put(e.getKey(), e.getValue());
		return sorted;
	}
}
