/*
 * Holds a transaction id and an error code, which stays 0 until setErrorCode sets it.
 */
package com.prinofen.factorycast.comm;

public class SetRefResponse
{
	private int xactID;
	private int errorCode;

	public SetRefResponse(int xactID)
	{
		this.xactID = xactID;
	}

	public int getXactID()
	{
		return xactID;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
