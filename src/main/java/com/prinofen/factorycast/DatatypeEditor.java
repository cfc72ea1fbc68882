package com.prinofen.factorycast;

import java.beans.PropertyEditorSupport;

/**
 * Offers the data type names that the loaded driver supports.
 */
public class DatatypeEditor extends PropertyEditorSupport
{
	private static String[] tags;

	/** sets the data type names offered, done by a driver when it is loaded */
	public static void setTags(String[] t)
	{
		tags = t;
	}

	public String[] getTags()
	{
		return tags;
	}
}
