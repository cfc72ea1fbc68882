package com.prinofen.factorycast.comm;

/**
 * A request from the server for the values of a reference.
 */
public class Request
{
	private int xactID;
	private String netAddr;
	private String address;
	private short dataType;
	private short quantity;

	public Request(int xactID, String netAddr, String address, short dataType, short quantity)
	{
		this.xactID = xactID;
		this.netAddr = netAddr;
		this.address = address;
		this.dataType = dataType;
		this.quantity = quantity;
	}

	public int getXactID()
	{
		return xactID;
	}

	/** the unit id of the device */
	public String getNetAddr()
	{
		return netAddr;
	}

	public String getAddress()
	{
		return address;
	}

	public short getDatatype()
	{
		return dataType;
	}

	public short getQuantity()
	{
		return quantity;
	}
}
