package com.prinofen.misc;

import java.util.Vector;

/**
 * A Vector that sorts its elements with a Compare.
 */
public class SortVector extends Vector
{
	private Compare compare;

	public SortVector(Compare compare)
	{
		this.compare = compare;
	}

	/** orders the elements ascending; equal elements keep their order */
	public synchronized void sort()
	{
		for (int i = 1; i < size(); i++)
		{
			Object obj = elementAt(i);
			int j = i;
			for (; j > 0 && compare.lessThan(obj, elementAt(j - 1)); j--)
				setElementAt(elementAt(j - 1), j);
			setElementAt(obj, j);
		}
	}
}
