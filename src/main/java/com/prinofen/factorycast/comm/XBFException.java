package com.prinofen.factorycast.comm;

/**
 * An error of the xbf driver: its type, and a detail where there is one.
 */
public class XBFException extends FCIOException
{
	public XBFException(String type)
	{
		super(type);
	}

	public XBFException(String type, String detail)
	{
		super(type + ": " + detail);
	}
}
