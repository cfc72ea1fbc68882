/*
 * Passes the symbol name straight to FCIOException, with nothing added.
 */
package com.prinofen.factorycast.comm;

public class NotFoundException extends FCIOException
{
	public NotFoundException(String symbol)
	{
		super(symbol);
	}
}
