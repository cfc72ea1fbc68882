package com.prinofen.factorycast.comm;

import com.prinofen.namespace.NameSpace;
import com.prinofen.namespace.VarLookupInterface;
import com.prinofen.namespace.VerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The connection of a driver to its device: the socket, the program's version
 * information and the symbol table.
 */
public abstract class ClientHandlerAdaptor
{
	protected ServerHandlerInterface client;
	protected NameSpace varLookup;

	/** the socket's own streams */
	protected InputStream input;
	protected OutputStream output;

	private String address;
	private Socket socket;
	private VerInfo verInfo;

	public ClientHandlerAdaptor(ServerHandlerInterface client, VarLookupInterface varLookup)
	{
		this.client = client;
		this.varLookup = (NameSpace)varLookup;
	}

	protected abstract int getPort();

	/** reads the version information of the device's program, null when it has none */
	protected abstract Object readVerInfo() throws Exception;

	/** opens the connection; unless isGeneric, reads the program's version information */
	public void connect(String address, boolean isGeneric)
		throws Exception
	{
		this.address = address;
		open();
		if (!isGeneric)
			verInfo = (VerInfo)readVerInfo();
	}

	public VerInfo getVerInfo()
	{
		return verInfo;
	}

	/** true when a symbol table is present and made for the device's program */
	public boolean isSymbolTableOK()
	{
		return varLookup != null && varLookup.getVerInfo() != null && varLookup.getVerInfo().symbolVerSame(verInfo);
	}

	/** closes the connection and opens a new one; a failure shows in the next request */
	public void reset()
	{
		try
		{
			socket.close();
			open();
		}
		catch (IOException e)
		{
		}
	}

	private void open()
		throws IOException
	{
		socket = new Socket(address, getPort());
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}
}
