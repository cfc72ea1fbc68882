package com.prinofen.factorycast.comm;

/**
 * The values read for a GetRefRequest, or its error.
 */
public class GetRefResponse
{
	private int xactID;
	private Object values;
	private int errorCode;
	String errorMessage;

	public GetRefResponse(int xactID, short quantity, short dataType)
	{
		this.xactID = xactID;
		switch (dataType)
		{
			case 1:
			case 27:
			case 28:
				values = new boolean[quantity];
				break;
			case 2:
			case 9:
				values = new byte[quantity];
				break;
			case 3:
			case 4:
			case 22:
				values = new short[quantity];
				break;
			case 5:
			case 6:
			case 26:
			case 29:
				values = new int[quantity];
				break;
			case 7:
			case 10:
			case 30:
			case 31:
				values = new long[quantity];
				break;
			case 8:
				values = new float[quantity];
				break;
		}
	}

	public int getXactID()
	{
		return xactID;
	}

	/** the array of values, of the data type's kind; null for an unknown type */
	public Object getValues()
	{
		return values;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
