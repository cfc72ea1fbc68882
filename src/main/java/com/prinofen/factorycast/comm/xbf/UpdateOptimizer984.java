/*
 * Groups 984 update requests into fewer reads for each net address. The list is sorted by offset,
 * then net addresses 0 to 255 are scanned in turn. Each request's size in registers is estimated
 * from its data type. A request larger than 120 registers goes out alone, and the rest are merged
 * into groups that stay contiguous and span at most 120 registers.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.misc.Compare;
import com.prinofen.misc.SortVector;

import java.util.Vector;

class UpdateOptimizer984 extends UpdateOptimizer
{
	private SortVector v = new SortVector(new Update984Compare());

	Vector getRaw()
	{
		return v;
	}

	Vector getOptimized()
	{
		Vector update = new Vector();
		Vector group = new Vector();
		v.sort();

		int rNetAddr = 0, rOffset = 0;
		int preRAddress = 0;
		int preRNetAddr = 0, preROffset = 0;
		short quantity = 0;

		// group the requests of each net address 0~255
		for (int i = 0; i < 256; i++)
		{
			for (int j = 0; j < v.size(); j++)
			{
				UpdateRequest984 ur = (UpdateRequest984)v.elementAt(j);
				Address984 adrs = ur.addresses[0];
				if (Integer.parseInt(ur.getRequest().getNetAddr()) == i)
				{
					// One extra register is counted when a symbol id is set, except for memory
					// references, where idSymbol holds the segment.
					boolean bUseIdx = adrs.idSymbol != 0 && adrs.idRefType != Address984.refMem;
					quantity = ur.getRequest().getQuantity();
					switch (adrs.idDataType)
					{
						case 2:
						case 3:
						case 9:
							if (bUseIdx)
								quantity++;
							// Two items fit per register, rounded up, so 5 items, or 4 plus the
							// index, give 3 registers.
							quantity= (short)((quantity+1) / 2);
							break;

						case 4:
						case 5:
						case 22:
						case 26:
						case 29:
							if (bUseIdx)
								quantity++;
							break;

						case 6:
						case 7:
						case 8:
						case 10:
						case 30:
						case 31:
							// Each item takes two registers, so 10 items need 20, or 21 with the
							// index.
							quantity *= 2;
							if (bUseIdx)
								quantity++;
							break;
					}
					if (quantity > MAX_REGS_PER_UPDATE)
					{
						update.addElement(ur);
					}
					else
					{
						rNetAddr = (byte)Integer.parseInt(ur.getRequest().getNetAddr());
						rOffset = ur.addresses[0].offset;
						if (group.size() == 0)
						{// first request of a new group
							preRNetAddr = rNetAddr;
							preRAddress = rOffset;
							preROffset = rOffset;
						}
						else if ((rOffset - preRAddress) + quantity > MAX_REGS_PER_UPDATE
									|| (rOffset - (preROffset + quantity)) > 0
									|| preRNetAddr != rNetAddr) {
							// A group closes when the span from its first offset plus this size
							// would exceed 120, when this offset lies past the previous offset
							// plus this size (previous 10, size 4, this 15 gives 1 > 0), or when
							// the net address changes.
							update.addElement(merge(group));
							group.removeAllElements();
							preRAddress = rOffset;
						}
						group.addElement(ur);
						preRNetAddr = rNetAddr;
						preROffset = rOffset;
					}
				}
			}
			// Flushes the open group so that it never spans two net addresses.
			if (group.size() > 0)
			{
				update.addElement(merge(group));
				group.removeAllElements();
			}
		}
		return update;
	}

	// -------------------------------------------------------------------------------

	static class Update984Compare implements Compare
	{

		/**
		 * Only the first address's offset is compared, because the outer loop separates net
		 * addresses.
		 */
		public boolean lessThan (Object obj1, Object obj2)
		{
			UpdateRequest984 ur1 = (UpdateRequest984)obj1;
			UpdateRequest984 ur2 = (UpdateRequest984)obj2;

			if(ur1.addresses[0].offset < ur2.addresses[0].offset)
				return true;
			else
				return false;
		}

		public boolean lessThanOrEqual(Object obj1, Object obj2)
		{
			UpdateRequest984 ur1 = (UpdateRequest984)obj1;
			UpdateRequest984 ur2 = (UpdateRequest984)obj2;

			if(ur1.addresses[0].offset <= ur2.addresses[0].offset)
				return true;
			else
				return false;
		}
	}


	static final int MAX_REGS_PER_UPDATE = 120;
}
