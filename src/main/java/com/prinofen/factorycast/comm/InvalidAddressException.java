/*
 * Hands the given address to FCIOException as its sole constructor argument.
 */
package com.prinofen.factorycast.comm;

public class InvalidAddressException extends FCIOException
{
	public InvalidAddressException(String address)
	{
		super(address);
	}
}
