/*
 * Maps short error keys to English texts as a ListResourceBundle, and get() looks a key up,
 * falling back to the key itself.
 */
package com.prinofen.factorycast.comm;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

public class XBFExceptionMessages extends ListResourceBundle
{
	private static final Object[][] strings = {
		{"MismatchDT", "data type does not match the reference type"},
		{"UnknownType", "unknown reference type"},
		{"IllegalWrite", "reference type cannot be written"},
		{"OffsetAddress", "offset address cannot be written"},
		{"EOFMBAP", "connection closed before the MBAP header"},
		{"IncompleteMBAP", "incomplete MBAP header"},
		{"BadMBAP", "MBAP header out of sequence"},
		{"EOFMBUS", "connection closed before the Modbus response"},
		{"IncompleteMBUS", "incomplete Modbus response"},
	};

	public Object[][] getContents()
	{
		return strings;
	}

	/** returns the text for the key, or the key itself when it is unknown */
	public static String get(String key)
	{
		try
		{
			// A new bundle is built on each call, and getString throws MissingResourceException
			// for a key absent from strings, caught below.
			return new XBFExceptionMessages().getString(key);
		}
		catch (MissingResourceException e)
		{
			// An unknown key comes back unchanged, so get("Timeout") returns "Timeout".
			return key;
		}
	}
}
