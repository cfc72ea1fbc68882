package com.prinofen.dt;

/**
 * The data types known to the driver, by their numeric id.
 */
public class DT
{
	/** the name of each data type, indexed by its id; "" where there is none */
	public static final String[] typeNames = {
		"", "BOOL", "SINT", "BYTE", "INT", "UINT", "DINT", "UDINT",
		"REAL", "STRING", "TIME", "", "", "", "", "",
		"", "", "", "", "", "", "WORD", "",
		"", "", "%MW", "%M", "%I", "%IW", "%MD", "%MUD",
	};

	/** returns the id itself when the type has a name, else 0 */
	public static short getNumericDataType(short dataType)
	{
		if (dataType > 0 && dataType < typeNames.length && typeNames[dataType].length() > 0)
			return dataType;
		return 0;
	}

	/** returns the number of references one value of the type spans */
	public static int getNumRefs(short dataType)
	{
		switch (dataType)
		{
			case 6:
			case 7:
			case 8:
			case 10:
			case 30:
			case 31:
				return 2;
			default:
				return 1;
		}
	}

	/** returns the name of the type */
	public static String toName(short dataType)
	{
		return typeNames[getNumericDataType(dataType)];
	}
}
