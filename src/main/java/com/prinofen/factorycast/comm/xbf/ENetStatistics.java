package com.prinofen.factorycast.comm.xbf;

/**
 * Implemented where a module can report and reset its Ethernet counters.
 */
public interface ENetStatistics
{
	/** returns the Ethernet statistics of the module
	 *
	 */
	ENetStats getNetworkStatistics() throws Exception;

	/**
	 * resets the Ethernet statistics of the module
	 */
	void clearNetworkStatistics() throws Exception;
}
