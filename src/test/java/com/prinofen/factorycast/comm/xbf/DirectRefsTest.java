/*
 * Runs ClientHandler against a plc server on the loopback address, with no symbol table; the
 * server is started before each test and stopped after it. Values of each direct reference kind
 * are written, read back and compared with the plc's memory arrays. Batch reads through
 * createRequests and getRefs, error reporting, reconnection, the ENetStatistics extension and the
 * umas ClientHandler are covered too. Responses the driver pushes to valueChanged are collected
 * for checking.
 */
package com.prinofen.factorycast.comm.xbf;

import static org.junit.Assert.*;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.SetRefRequest;
import com.prinofen.factorycast.comm.UnsupportedOperationException;
import com.prinofen.factorycast.comm.XBFException;
import com.prinofen.factorycast.comm.XBFExceptionMessages;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plcstub.QuantumStandIn;

public class DirectRefsTest implements ServerHandlerInterface
{
	QuantumStandIn plc;
	ClientHandler driver;
	Vector changed = new Vector();

	public void valueChanged(GetRefResponse response)
	{
		changed.addElement(response);
	}

	@Before
	public void connect() throws Exception
	{
		plc = new QuantumStandIn("127.0.0.1", "");
		plc.start();
		driver = new ClientHandler(this, null);
		// With isGeneric false, connect also reads the program's version information, and that
		// request counts in ethernetStatistics.
		driver.connect("127.0.0.1", false);
	}

	@After
	public void stop() throws Exception
	{
		plc.stop();
	}

	static GetRefRequest req(String address, int dataType, int quantity)
	{
		return new GetRefRequest(1, "1", address, (short)dataType, (short)quantity);
	}

	Object get(String address, int dataType, int quantity) throws Exception
	{
		GetRefResponse r = driver.getRef(req(address, dataType, quantity));
		assertEquals(0, r.getErrorCode());
		return r.getValues();
	}

	void set(String address, int dataType, Object values) throws Exception
	{
		assertEquals(0, driver.setRef(new SetRefRequest(1, "1", address, (short)dataType, values)).getErrorCode());
	}

	/**
	 * A null values argument means a one-value read and anything else a write; either way an
	 * XBFException with exactly this message must be thrown.
	 */
	void failsWith(String message, String address, int dataType, Object values) throws Exception
	{
		try
		{
			if (values == null)
				driver.getRef(req(address, dataType, 1));
			else
				set(address, dataType, values);
			fail(address);
		}
		catch (XBFException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void valuesAreWrittenAndReadBack() throws Exception
	{
		// Nine bits from 000003 fill coils 2 to 10 of the plc's array, so each array index is one
		// below its reference number.
		boolean[] bits = {true, false, true, true, false, false, false, false, true};
		set("000003", 1, bits);
		assertArrayEquals(bits, (boolean[])get("000003", 1, 9));
		assertTrue(plc.coils[2] && plc.coils[10] && !plc.coils[11]);

		// Each row holds an address, a type id and values; the addresses lie ten apart, which
		// leaves room for the two-register types.
		Object[][] values = {
			{"400001", 4, new short[] {-2, 300}},
			{"400011", 5, new int[] {65535, 7}},
			{"400021", 6, new int[] {-100000, 70000}},
			{"400031", 7, new long[] {4000000000L, 1}},
			{"400041", 8, new float[] {1.5f, -2.25f}},
			{"400051", 10, new long[] {86400000L, 5}},
			{"400061", 9, "abc".getBytes()},
			{"612345", 4, new short[] {11, -12}},
		};
		for (Object[] v : values)
			set((String)v[0], (Integer)v[1], v[2]);
		for (Object[] v : values)
		{
			Object read = get((String)v[0], (Integer)v[1], java.lang.reflect.Array.getLength(v[2]));
			assertTrue((String)v[0], java.util.Objects.deepEquals(v[2], read));
		}
		// 400021 is index 20, so the second DINT, 70000, starts at index 22, and its low word is
		// stored there.
		assertEquals(70000 & 0xFFFF, plc.holdingRegisters[22] & 0xFFFF);  // the low word first
		assertEquals(-12, plc.extended[1][2346]);

		// function 22 keeps the register's other byte
		plc.holdingRegisters[70] = 0x1200;
		plc.holdingRegisters[71] = 0x3400;
		// 0x56 replaces only the low byte of register 70, and 0xAB written as type 3 replaces only
		// the low byte of register 71, which reads back as 0x34AB; unit 5 is passed through to the
		// plc.
		assertEquals(0, driver.setRef(new SetRefRequest(1, "5", "400071", (short)2, new byte[] {0x56})).getErrorCode());
		assertEquals(5, plc.unit);    // a unit behind a gateway
		set("400072", 3, new short[] {0xAB});
		assertEquals(0x1256, plc.holdingRegisters[70]);
		assertArrayEquals(new byte[] {0x56}, (byte[])get("400071", 2, 1));
		assertArrayEquals(new short[] {0x34AB}, (short[])get("400072", 4, 1));

		// an answer split into several TCP segments is read whole
		plc.segmented = true;
		assertArrayEquals(new short[] {-2, 300}, (short[])get("400001", 4, 2));
	}

	@Test
	public void inputsSegmentsAndTagsAreRead() throws Exception
	{
		// Inputs and input registers are also one below their reference number: 300010 reads
		// inputRegisters[9].
		plc.inputs[0] = true;
		plc.inputRegisters[9] = 77;
		plc.segments[2][5] = 0x1234;
		plc.segments[2][6] = -1;
		assertArrayEquals(new boolean[] {true, false}, (boolean[])get("100001", 1, 2));
		assertArrayEquals(new short[] {77}, (short[])get("300010", 4, 1));
		// Type 5 reads without a sign, so -1 comes back as 0xFFFF; in 800200005 the segment is 2
		// and the offset is 5.
		assertArrayEquals(new int[] {0x1234, 0xFFFF}, (int[])get("800200005", 5, 2));

		// the driver's tags count from offset 0
		set("0", 26, new int[] {1234});
		set("0", 27, new boolean[] {true});
		assertEquals(1234, plc.holdingRegisters[0]);
		assertTrue(plc.coils[0]);
		assertArrayEquals(new boolean[] {true}, (boolean[])get("0", 28, 1));
		assertArrayEquals(new int[] {77}, (int[])get("9", 29, 1));
		plc.holdingRegisters[1] = 0x0002;
		plc.holdingRegisters[2] = 0x0001;
		// Type 31 puts register 2 in the high word, giving 0x0001 << 16 | 0x0002 = 0x10002; type
		// 30 gives 0x20001.
		assertArrayEquals(new long[] {0x10002}, (long[])get("1", 31, 1));
		assertArrayEquals(new long[] {0x20001}, (long[])get("1", 30, 1));    // %MD rearranges its bytes
	}

	@Test
	public void batchResponsesHoldTheirOwnValues() throws Exception
	{
		plc.holdingRegisters[0] = 10;
		plc.holdingRegisters[1] = 11;
		plc.holdingRegisters[2] = 12;
		plc.coils[4] = true;
		// With no symbol table, bad becomes an error response pushed to valueChanged and is left
		// out of every group.
		GetRefRequest a = req("400001", 4, 2), b = req("400003", 4, 1), coil = req("000005", 1, 1),
			unit2 = new GetRefRequest(4, "2", "400002", (short)4, (short)1), bad = new GetRefRequest(5, "1", "Level", (short)4, (short)1);
		Vector updates = driver.createRequests(new GetRefRequest[] {a, b, coil, unit2, bad});
		Vector responses = new Vector();
		for (int i = 0; i < updates.size(); i++)
		{
			GetRefResponse[] r = driver.getRefs((UpdateRequest984)updates.elementAt(i));
			for (int j = 0; j < r.length; j++)
				responses.addElement(r[j].getValues());
		}
		// The coil group comes first, then a and b from one read, then unit2; the plc answers unit
		// 2 from the same memory, so unit2 sees 11.
		assertEquals(4, responses.size());
		assertArrayEquals(new boolean[] {true}, (boolean[])responses.elementAt(0));
		assertArrayEquals(new short[] {10, 11}, (short[])responses.elementAt(1));
		assertArrayEquals(new short[] {12}, (short[])responses.elementAt(2));
		assertArrayEquals(new short[] {11}, (short[])responses.elementAt(3));
		assertEquals(1, changed.size());
		assertEquals(5, ((GetRefResponse)changed.elementAt(0)).getXactID());
	}

	@Test
	public void errorsAreReported() throws Exception
	{
		// Inputs and input registers refuse writes, reading a register as BOOL is a type mismatch,
		// and a segment write is unsupported.
		String illegalWrite = "IllegalReferenceType: " + XBFExceptionMessages.get("IllegalWrite");
		failsWith(illegalWrite, "100001", 1, new boolean[] {true});
		failsWith(illegalWrite, "300001", 4, new short[] {1});
		failsWith("IllegalReferenceType: " + XBFExceptionMessages.get("MismatchDT"), "400001", 1, null);
		try
		{
			set("800200005", 5, new int[] {1});
			fail();
		}
		catch (UnsupportedOperationException e) {}

		// Reading three registers from 465535 gives error code 2 in the response, not an
		// exception.
		assertEquals(2, driver.getRef(req("465535", 4, 3)).getErrorCode());

		// After the plc drops its connections the next request throws, and the one after that
		// succeeds again.
		plc.dropConnections();
		try
		{
			driver.getRef(req("400001", 4, 1));
			fail();
		}
		catch (Exception e) {}
		get("400001", 4, 1);
	}

	@Test
	public void ethernetStatistics() throws Exception
	{
		ENetStatistics stats = (ENetStatistics)driver.getExtension(ENetStatistics.class);
		get("400001", 4, 1);
		get("000001", 1, 1);
		ENetStats s = stats.getNetworkStatistics();
		assertArrayEquals(new short[] {0x00, 0x00, 0x54, 0x12, 0x34, 0x56}, s.macAddress);
		assertArrayEquals(new short[] {127, 0, 0, 1}, s.ipAddress);
		assertEquals(1, s.moduleStatus);
		assertEquals(4, s.rcvInterrupts);    // the program info, two reads and this request
		assertEquals(3, s.xmtInterrupts);

		// After clearing, only this request and its answer are counted: one each.
		stats.clearNetworkStatistics();
		s = stats.getNetworkStatistics();
		assertEquals(1, s.rcvInterrupts);
		assertEquals(1, s.xmtInterrupts);

		// Without a MAC address on the plc, the statistics request is unsupported.
		plc.mac = null;
		try
		{
			stats.getNetworkStatistics();
			fail();
		}
		catch (UnsupportedOperationException e) {}
	}

	@Test
	public void umasDriverReadsAndWritesRegisters() throws Exception
	{
		driver = new com.prinofen.factorycast.comm.umas.ClientHandler(this);
		driver.connect("127.0.0.1", false);
		set("400100", 4, new short[] {42, 43});
		assertArrayEquals(new short[] {42, 43}, (short[])get("400100", 4, 2));
	}
}
