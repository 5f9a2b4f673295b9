/*
 * Builds and edits string collections: joins arrays into one list in order, turns a collection
 * into a naturally sorted array, and removes a value from a sorted array, such as one returned by
 * getSortedArray.
 */
package com.belmemex.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtils {

	public static <T> List<String> concatArrays(String[] ... arrays) {
		List<String> list = new ArrayList<String>();
		
		for (String[] array: arrays) {
			for (String el: array) {
				list.add(el);
			}
		}
		
		return list;
	}
	
	public static String[] getSortedArray(Collection<String> collection) {
		List<String> list = new ArrayList<String>(collection);
		Collections.sort(list);
		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}
	
	/**
	 * The binary search only works on an ascending array. If the value is absent, the same array
	 * instance comes back. Example: for [a,b,c] and "b", index is 1, so a is copied as is and c
	 * moves down one, giving [a,c].
	 */
	public static String[] remove(String[] array, String value) {
		int index = Arrays.binarySearch(array, value);
		
		if (index < 0) {
			return array;
		}
		
		String[] result = new String[array.length - 1];
		copy(array, result, 0, index, 0);
		copy(array, result, index + 1, array.length, 1);
		return result;
	}
	
	private static void copy(Object[] src, Object[] dest, int srcFrom, int srcTo, int deltaOffset) {
		for (int i = srcFrom; i < srcTo; i++) {
			dest[i - deltaOffset] = src[i];
		}
	}
}
