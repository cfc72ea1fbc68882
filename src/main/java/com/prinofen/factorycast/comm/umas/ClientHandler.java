/*
 * A UMAS client handler that reuses the xbf client handler and passes null as its second argument.
 */
package com.prinofen.factorycast.comm.umas;

import com.prinofen.factorycast.comm.ServerHandlerInterface;

public class ClientHandler extends com.prinofen.factorycast.comm.xbf.ClientHandler
{
	public ClientHandler(ServerHandlerInterface svr)
	{
		super(svr, null);
	}
}
