package com.prinofen.factorycast.comm;

/**
 * Implemented by the server that loads the driver.
 */
public interface ServerHandlerInterface
{
	/**
	 * Also called for requests refused while grouping, such as unknown names.
	 */
	void valueChanged(GetRefResponse response);
}
