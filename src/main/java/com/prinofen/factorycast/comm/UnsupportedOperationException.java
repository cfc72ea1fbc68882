/*
 * An FCIOException with no message, separate from java.lang's class of the same name.
 */
package com.prinofen.factorycast.comm;

public class UnsupportedOperationException extends FCIOException
{
	public UnsupportedOperationException()
	{
	}
}
