package com.prinofen.factorycast.comm;

public class SubscriptionList
{
	/** a response that carries no values, only the error of its request */
	public static GetRefResponse createErrorResponse(int xactID, String message, int errorCode)
	{
		GetRefResponse response = new GetRefResponse(xactID, (short)0, (short)0);
		response.setErrorCode(errorCode);
		response.errorMessage = message;
		return response;
	}
}
