/*
 * Checks Address984.parse and Util. Each GetRefRequest is parsed with a null second argument, and
 * the reference type, offset, symbol id, data type and printed form of the result are compared
 * with fixed values. Bad unit ids and addresses must raise InvalidAddressException, and parses on
 * two threads must not disturb each other. Util's type lists, address series and normalization are
 * checked against fixed inputs.
 */
package com.prinofen.factorycast.comm.xbf;

import static org.junit.Assert.*;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.InvalidAddressException;

import org.junit.Test;

public class AddressTest
{
	static Address984 parse(String netAddr, String address, int dataType) throws Exception
	{
		// The transaction id and the quantity are both 1; only the unit, address and type vary
		// between calls.
		return Address984.parse(new GetRefRequest(1, netAddr, address, (short)dataType, (short)1), null);
	}

	@Test
	public void driverTagsCountFromOffsetZero() throws Exception
	{
		// Types 26 to 31 map in order to these six addresses; offset 0 becomes reference number 1,
		// so "10" with type 27 prints as 000011.
		String[] expected = {"400001", "000001", "100001", "300001", "400001", "400001"};
		for (int type = 26; type <= 31; type++)
		{
			Address984 a = parse("1", "0", type);
			assertEquals(expected[type - 26], a.toString());
			assertEquals(type, a.idDataType);
		}
		assertEquals("000011", parse("1", "10", 27).toString());
	}

	@Test
	public void directAddresses() throws Exception
	{
		Address984 a = parse("1", "400010", 0);
		assertEquals(Address984.ref4x, a.idRefType);
		assertEquals(10, a.offset);
		assertEquals(4, a.idDataType);    // the first type of a register

		a = parse("1", "612345", 4);
		assertEquals(Address984.ref6x, a.idRefType);
		assertEquals(12345, a.offset);

		// A nine-digit address splits into a symbol id (2) and an offset (5), and prints back
		// unchanged.
		a = parse("1", "800200005", 5);
		assertEquals(Address984.refMem, a.idRefType);
		assertEquals(2, a.idSymbol);
		assertEquals(5, a.offset);
		assertEquals("800200005", a.toString());

		a = parse("1", "900012", 4);
		assertEquals(Address984.refSym, a.idRefType);
		assertEquals(12, a.idSymbol);
	}

	@Test
	public void badAddressesAreRefused() throws Exception
	{
		// Each pair is a unit id and an address; every one is parsed as type 4.
		String[][] bad = {{"x", "Speed"}, {"256", "400001"}, {"1", "400000"}, {"1", "470000"}};
		for (String[] b : bad)
		{
			try
			{
				parse(b[0], b[1], 4);
				fail(b[1] + " at " + b[0]);
			}
			catch (InvalidAddressException e) {}
		}
	}

	@Test
	public void concurrentRequestsKeepTheirOwnAddresses() throws Exception
	{
		// The other thread parses a different address the whole time, so any of its state reaching
		// this thread's result would break the 400010 check.
		Thread other = new Thread(() -> {
			for (int i = 0; i < 100000; i++)
				try { parse("1", "300007", 4); } catch (Exception e) {}
		});
		other.start();
		for (int i = 0; i < 100000; i++)
			assertEquals("400010", parse("1", "400010", 4).toString());
		other.join();
	}

	@Test
	public void utilTypesSeriesAndNormalize()
	{
		Util util = new Util();
		assertArrayEquals(new short[] {1}, util.getDataTypesFromAddress("000001"));
		assertArrayEquals(new short[] {4, 5, 6, 7, 8, 10}, util.getDataTypesFromAddress("400001"));
		assertArrayEquals(new short[] {5, 26, 29}, util.getDataTypesFromAddress("800000001"));
		assertArrayEquals(new short[] {0}, util.getDataTypesFromAddress("x"));
		assertTrue(util.isDirectAddress("400001"));
		assertFalse(util.isDirectAddress("Speed"));

		// Type 6 spans two references, so the series steps by two; a name is not expanded and
		// comes back alone.
		assertArrayEquals(new String[] {"400001", "400003", "400005"}, util.getAddressSeries("400001", (short)6, 3));
		assertArrayEquals(new String[] {"000001", "000002"}, util.getAddressSeries("01", (short)1, 2));
		assertArrayEquals(new String[] {"Speed"}, util.getAddressSeries("Speed", (short)4, 3));

		assertEquals("400010", util.normalizeAddress("4000010"));
		assertEquals("Speed", util.normalizeAddress("Speed"));
	}
}
