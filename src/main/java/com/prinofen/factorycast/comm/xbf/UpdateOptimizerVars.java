/*
 * Batches variable update requests in arrival order, closing a batch when the next request would
 * push it past 17 registers on CC25 or 13 otherwise.
 */
package com.prinofen.factorycast.comm.xbf;

import java.util.Vector;

class UpdateOptimizerVars extends UpdateOptimizer
{
	private Vector v = new Vector();
	private boolean fCC25;

	UpdateOptimizerVars(boolean fCC25)
	{
		this.fCC25 = fCC25;
	}

	Vector getRaw()
	{
		return v;
	}

	Vector getOptimized()
	{
		int maxSize = fCC25 ? MAX_CC25_REGS_PER_UPDATE : MAX_CC20_REGS_PER_UPDATE;

		Vector batch = new Vector(40);
		Vector finalUpdate = new Vector();

		int rSize = 0;
		for(int i=0; i < v.size(); i++)
		{
			UpdateRequest984 ur = (UpdateRequest984)v.elementAt(i);
			Address984 adrs = ur.addresses[0];

			int readRegs = 1;

			// On CC25 every variable counts as one register, while otherwise the 32-bit types
			// count as two.
			if(!fCC25)   // if we're CC20, look for 32 bit variables
				switch(adrs.idDataType)
				{
					case 6:
					case 7:
					case 8:
					case 10:
					case 30:
					case 31:
					{
						readRegs = 2;
						break;
					}
				}

			// With the limit of 13, six 2-register variables fill 12, so a seventh (12 + 2 = 14)
			// starts a new batch.
			if(rSize + readRegs > maxSize)
			{
				finalUpdate.addElement(merge(batch));
				batch.removeAllElements();
				rSize = 0;
			}
			rSize += readRegs;
			batch.addElement(ur);
		}
		if(batch.size() > 0)
			finalUpdate.addElement(merge(batch));
		return finalUpdate;
	}

	static final int MAX_CC20_REGS_PER_UPDATE = 13;
	static final int MAX_CC25_REGS_PER_UPDATE = 17;
}
