/*
 * Address helpers of a driver: the data types an address allows, whether it is direct, runs of
 * consecutive addresses, and a normalized form.
 */
package com.prinofen.factorycast.comm;

/**
 * Address helpers of a driver.
 */
public interface UtilInterface
{
	short[] getDataTypesFromAddress(String addr);

	boolean isDirectAddress(String addr);

	String[] getAddressSeries(String startAddress, short dataType, int count);

	String normalizeAddress(String address);
}
