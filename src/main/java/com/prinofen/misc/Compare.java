package com.prinofen.misc;

/**
 * Orders the elements of a SortVector.
 */
public interface Compare
{
	boolean lessThan(Object obj1, Object obj2);

	boolean lessThanOrEqual(Object obj1, Object obj2);
}
