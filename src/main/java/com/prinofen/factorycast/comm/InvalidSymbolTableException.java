package com.prinofen.factorycast.comm;

/**
 * No symbol table, or one that does not match the PLC's program.
 */
public class InvalidSymbolTableException extends FCIOException
{
	/**
	 * Thrown for a symbol address when the table does not match the program.
	 */
	public InvalidSymbolTableException()
	{
	}
}
