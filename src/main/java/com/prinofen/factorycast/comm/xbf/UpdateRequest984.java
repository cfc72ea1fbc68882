/*
 * Holds GetRefRequests with Address984 values in two arrays; the one-pair constructor wraps its
 * pair in one-element arrays, so index 0 matches.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.UpdateRequest;

/**
 * Requests read together, with their parsed addresses.
 */
class UpdateRequest984 implements UpdateRequest
{
	private GetRefRequest[] requests;
	Address984[] addresses;

	UpdateRequest984(GetRefRequest request, Address984 address)
	{
		this(new GetRefRequest[] {request}, new Address984[] {address});
	}

	UpdateRequest984(GetRefRequest[] requests, Address984[] addresses)
	{
		this.requests = requests;
		this.addresses = addresses;
	}

	GetRefRequest getRequest()
	{
		// Returns only the first request; an empty array makes this throw
		// ArrayIndexOutOfBoundsException.
		return requests[0];
	}

	GetRefRequest[] getRequests()
	{
		return requests;
	}
}
