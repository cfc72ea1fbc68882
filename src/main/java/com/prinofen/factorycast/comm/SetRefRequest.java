package com.prinofen.factorycast.comm;

import java.lang.reflect.Array;

/**
 * Writes values of a data type to an address; the quantity is the number of values.
 */
public class SetRefRequest extends Request
{
	private Object values;

	/** values: an array of the data type's kind (see GetRefResponse) */
	public SetRefRequest(int xactID, String netAddr, String address, short dataType, Object values)
	{
		super(xactID, netAddr, address, dataType, (short)Array.getLength(values));
		this.values = values;
	}

	public Object getValues()
	{
		return values;
	}
}
