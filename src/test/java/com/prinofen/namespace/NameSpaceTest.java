/*
 * Checks that NameSpace loads symbols, version and access level from a namespace file, and answers
 * read-only queries by address and count. It also checks that VerInfo displays, compares and
 * matches symbol versions.
 */
package com.prinofen.namespace;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.junit.Test;

public class NameSpaceTest
{
	@Test
	public void readsTheNamespaceFile() throws Exception
	{
		NameSpace ns = new NameSpace();
		ns.init(new BufferedReader(new FileReader("stubs/namespace.dat")));
		// The whole version string round-trips through toString unchanged.
		assertEquals("DEMO:1038034567", ns.getVerInfo().toString());
		assertEquals(2, ns.getSymbolCount());
		assertEquals(3, ns.get("Level").getSymbolID());
		assertEquals("400010", ns.get("Speed").getAddress());
		assertNull(ns.get("Flow"));
		assertEquals("DEMO", ns.getConfigName());
		assertEquals(3, ns.getAccessLevel());

		assertFalse(ns.isReadOnly("400010", 1));
		assertFalse(ns.isReadOnly("409999", 1));
		// Two registers from 409999 are expected to pass the writable range's end, while one
		// register fits.
		assertTrue(ns.isReadOnly("409999", 2));
		assertTrue(ns.isReadOnly("300001", 1));
		assertTrue(ns.isReadOnly("%MW10", 1));
		assertTrue(ns.isReadOnly("", 1));
	}

	@Test
	public void unityNamesMapToTheirRegion() throws Exception
	{
		NameSpace ns = new NameSpace();
		// The one range is given in %MW names, yet the assertions also test %MD, bit-suffixed %MW
		// and %SW names against it.
		ns.init(new BufferedReader(new StringReader("|U:1\n0\n1\n|%MW1|%MW100\nU\n0\ntrue\n")));
		assertFalse(ns.isReadOnly("%MW100", 1));
		assertFalse(ns.isReadOnly("%MD10", 2));
		assertFalse(ns.isReadOnly("%MW5.3", 1));
		// The assertions expect a two-word read at %MD100 to be refused but one at %MD10 allowed.
		assertTrue(ns.isReadOnly("%MD100", 2));
		assertTrue(ns.isReadOnly("%SW5", 1));
	}

	@Test
	public void verInfoDisplaysAndCompares()
	{
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		// A time stamp of 0 is expected to display as midnight, 1 January 1984, in the local short
		// date and medium time format.
		assertEquals("DEMO:" + df.format(new GregorianCalendar(1984, 0, 1).getTime()), new VerInfo("DEMO:0").toDisplayString());
		assertEquals("P:user", new VerInfo("P", "user", 1, 2, 3, 4).toDisplayString());
		assertEquals("plain", new VerInfo("plain").toDisplayString());

		// The three-argument form folds the last value in as days: 5 + 1 × 86400000 = 86400005,
		// and the name compares without case.
		assertEquals(new VerInfo("DEMO", 5, 1), new VerInfo("demo:86400005"));
		assertFalse(new VerInfo("DEMO:5").equals(null));

		// Only the third, fifth and sixth numbers have to match, so the name, the user and the
		// fourth number may differ.
		assertTrue(new VerInfo("A", "u1", 1, 2, 3, 4).symbolVerSame(new VerInfo("B", "u2", 1, 9, 3, 4)));
		assertFalse(new VerInfo("A", "u1", 1, 2, 3, 4).symbolVerSame(new VerInfo("A", "u1", 7, 2, 3, 4)));
		assertTrue(new VerInfo("DEMO:5").symbolVerSame(new VerInfo("demo:5")));
		assertFalse(new VerInfo("DEMO:5").symbolVerSame(new VerInfo("DEMO:6")));
		assertFalse(new VerInfo("DEMO:5").symbolVerSame(null));
	}
}
