/*
 * Checks ClientHandler.createRequests with no connection and no symbol table, collecting what the
 * driver pushes to valueChanged. Requests come back grouped in UpdateRequest984 objects. Requests
 * that cannot be grouped are not placed in any group; instead each is answered at once through
 * valueChanged with an error response. Variables are also split into several groups once a group
 * is full.
 */
package com.prinofen.factorycast.comm.xbf;

import static org.junit.Assert.*;

import com.prinofen.factorycast.DatatypeEditor;
import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.XBFExceptionMessages;

import java.util.Vector;

import org.junit.Test;

public class CreateRequestsTest implements ServerHandlerInterface
{
	Vector changed = new Vector();

	public void valueChanged(GetRefResponse response)
	{
		changed.addElement(response);
	}

	static GetRefRequest req(int xactID, String netAddr, String address, int dataType, int quantity)
	{
		return new GetRefRequest(xactID, netAddr, address, (short)dataType, (short)quantity);
	}

	static GetRefRequest[] requestsOf(Object update)
	{
		return ((UpdateRequest984)update).getRequests();
	}

	@Test
	public void requestsAreGroupedByTypeNetAndDistance() throws Exception
	{
		GetRefRequest a = req(1, "1", "400001", 4, 2), b = req(2, "1", "400003", 6, 1),
			far = req(3, "1", "400500", 4, 1), otherNet = req(4, "2", "400002", 4, 1),
			coil1 = req(5, "1", "000001", 1, 3), coil2 = req(6, "1", "000002", 1, 1),
			var1 = req(7, "1", "900010", 4, 1), var2 = req(8, "1", "900012", 6, 1),
			badName = req(9, "1", "Speed", 4, 1), badType = req(10, "1", "400001", 1, 1);
		// The input order is shuffled; the groups come out as variables, coils, nearby registers,
		// then 400500 and unit 2 on their own.
		Vector v = new ClientHandler(this, null).createRequests(
			new GetRefRequest[] {far, b, a, otherNet, coil2, coil1, var1, badName, var2, badType});

		assertEquals(5, v.size());
		assertArrayEquals(new GetRefRequest[] {var1, var2}, requestsOf(v.elementAt(0)));
		assertArrayEquals(new GetRefRequest[] {coil1, coil2}, requestsOf(v.elementAt(1)));
		assertArrayEquals(new GetRefRequest[] {a, b}, requestsOf(v.elementAt(2)));
		assertArrayEquals(new GetRefRequest[] {far}, requestsOf(v.elementAt(3)));
		assertArrayEquals(new GetRefRequest[] {otherNet}, requestsOf(v.elementAt(4)));

		// Only the bad name and the bad type are reported; var2 still joins var1 even though it
		// was given after badName.
		assertEquals(2, changed.size());
		GetRefResponse r = (GetRefResponse)changed.elementAt(0);
		assertEquals(9, r.getXactID());
		assertEquals(65536, r.getErrorCode());
		assertNull(r.getErrorMessage());    // no symbol table to look the name up in
		r = (GetRefResponse)changed.elementAt(1);
		assertEquals(10, r.getXactID());
		assertEquals("IllegalReferenceType: " + XBFExceptionMessages.get("MismatchDT"), r.getErrorMessage());
	}

	@Test
	public void varsAreSplitAtTheirLimit() throws Exception
	{
		GetRefRequest[] vars = new GetRefRequest[9];
		for (int i = 0; i < vars.length; i++)
			vars[i] = req(i, "1", String.valueOf(900100 + 4 * i), 6, 1);
		// without a program a DINT takes two registers: 13 a group on a CC20
		Vector v = new ClientHandler(this, null).createRequests(vars);
		// Nine requests split into six and three.
		assertEquals(2, v.size());
		assertEquals(6, requestsOf(v.elementAt(0)).length);
		assertEquals(3, requestsOf(v.elementAt(1)).length);
	}

	@Test
	public void driverOffersItsTags() throws Exception
	{
		// Loading the class makes the driver hand its tag names to DatatypeEditor; these are DT's
		// names for types 26 to 31.
		Class.forName(ClientHandler.class.getName());
		assertArrayEquals(new String[] {"%MW", "%M", "%I", "%IW", "%MD", "%MUD"}, new DatatypeEditor().getTags());
	}
}
