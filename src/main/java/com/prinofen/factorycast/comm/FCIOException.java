package com.prinofen.factorycast.comm;

/**
 * A request that the driver cannot carry out.
 */
public class FCIOException extends Exception
{
	public FCIOException()
	{
	}

	/**
	 * The host prints this message after the request text and the class name.
	 */
	public FCIOException(String message)
	{
		super(message);
	}
}
