/*
 * A comparator that gives Strings the reverse of their natural order.
 */
package com.zalvora.fastcamera;

import java.util.Comparator;

class ViewerReverseStringComparator implements Comparator
{
	final CozyImgViewer viewer;
	
	ViewerReverseStringComparator(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@Override
	public int compare(Object object1, Object object2)
	{
		// The comparator is raw: a non-String argument throws ClassCastException.
		return compareDescending((String)object1, (String)object2);
	}
	
	/**
	 * Inverts String.compareTo, e.g. "b" sorts before "a". Sorting with it gives descending order.
	 */
	public int compareDescending(String obj1, String obj2)
	{
		return obj1.compareTo(obj2)* -1; // DESC
	}
}
