/*
 * Base for batching update requests, where subclasses supply the raw list and the grouping
 * algorithm. This class caches the grouped result until the raw list changes, since each mutator
 * clears the cache and optimize recomputes on its next call. Every method that touches the cache
 * synchronizes on the optimizer.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.GetRefRequest;

import java.util.Vector;

abstract class UpdateOptimizer
{
	private Vector optimized;

	abstract Vector getRaw();
	abstract Vector getOptimized();

	synchronized void addElement(UpdateRequest984 ur)
	{
		getRaw().addElement(ur);
		optimized = null;
	}

	synchronized void removeAllElements()
	{
		getRaw().removeAllElements();
		optimized = null;
	}

	synchronized int size()
	{
		return getRaw().size();
	}

	synchronized Vector optimize()
	{

		if(optimized == null)
		{
			optimized = getOptimized();
		}
		return optimized;
	}


	/** create a new request that has all the requests and addresses from the list. */
	static final UpdateRequest984 merge(Vector v)
	{
		// Only each request's first address is carried over; an empty vector yields null and a
		// single request is returned as is.
		if(v.size() == 1) return (UpdateRequest984)v.elementAt(0);
		if(v.size() > 1)
		{
			GetRefRequest[] reqList = new GetRefRequest[v.size()];
			Address984[] addresses = new Address984[v.size()];
			for(int i=0; i < v.size(); i++)
			{
				UpdateRequest984 ureq = (UpdateRequest984)v.elementAt(i);
				reqList[i] = ureq.getRequest();
				addresses[i] = ureq.addresses[0];
			}
			return new UpdateRequest984(reqList, addresses);
		}
		else
			return null;
	}
}
