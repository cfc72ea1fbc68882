package com.prinofen.factorycast.comm;

/**
 * Reads quantity values of a data type from an address.
 */
public class GetRefRequest extends Request
{
	/**
	 * quantity counts values, not registers; a DINT can span two registers.
	 */
	public GetRefRequest(int xactID, String netAddr, String address, short dataType, short quantity)
	{
		super(xactID, netAddr, address, dataType, quantity);
	}
}
