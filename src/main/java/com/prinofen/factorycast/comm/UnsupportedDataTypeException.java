/*
 * An FCIOException whose message, when given, is the data type string passed in.
 */
package com.prinofen.factorycast.comm;

public class UnsupportedDataTypeException extends FCIOException
{
	public UnsupportedDataTypeException()
	{
	}

	public UnsupportedDataTypeException(String dataType)
	{
		super(dataType);
	}
}
