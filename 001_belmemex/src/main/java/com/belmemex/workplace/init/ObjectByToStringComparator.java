package com.belmemex.workplace.init;

import java.util.Comparator;

/**
 * Comparator that returns relative order of objects by comparing results of 
 * toString() method.
 */
class ObjectByToStringComparator implements Comparator
{
	/*
	 * (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object l, Object r)
	{
		// A null argument throws NullPointerException; distinct objects with equal strings compare
		// as 0.
		return l.toString().compareTo(r.toString());
	}

}
