/*
 * Runs ClientHandler with a NameSpace that ns.init loads from the plc. The plc serves the sample
 * table as namespace.dat, and as other.dat a copy with a different version string. Variables are
 * written and read back one at a time and as one group, with cc20 both off and on. A name is
 * looked up in the table, and a changed program checksum gives an error code. A table made for
 * another program, or a plc without a program name, leaves isSymbolTableOK false.
 */
package com.prinofen.factorycast.comm.xbf;

import static com.prinofen.factorycast.comm.xbf.CreateRequestsTest.req;
import static org.junit.Assert.*;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.InvalidSymbolTableException;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.SetRefRequest;
import com.prinofen.misc.GlobalConfig;
import com.prinofen.namespace.NameSpace;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plcstub.QuantumStandIn;

public class VariablesTest implements ServerHandlerInterface
{
	QuantumStandIn plc;

	/**
	 * No response may be pushed here, since every request must be answered directly.
	 */
	public void valueChanged(GetRefResponse response)
	{
		fail(response.getErrorMessage());
	}

	@Before
	public void start() throws Exception
	{
		plc = new QuantumStandIn("127.0.0.1", "pw");
		String sample = new String(Files.readAllBytes(new File("stubs/namespace.dat").toPath()));
		plc.addFile("/namespace.dat", sample);
		// other.dat differs only in its version string, so its table belongs to another program.
		plc.addFile("/other.dat", sample.replace(plc.version(), "DEMO:1"));
		plc.start();
	}

	@After
	public void stop() throws Exception
	{
		plc.stop();
	}

	ClientHandler connect(String namespaceFile) throws Exception
	{
		GlobalConfig.setNamespaceFile(namespaceFile);
		NameSpace ns = new NameSpace();
		ns.init("127.0.0.1", "wddiag", "pw");
		ClientHandler driver = new ClientHandler(this, ns);
		driver.connect("127.0.0.1", false);
		return driver;
	}

	@Test
	public void variablesAreWrittenAndReadBack() throws Exception
	{
		Object[][] vars = {
			{"900010", 4, new short[] {-1234}},
			{"900012", 5, new int[] {60000}},
			{"900014", 6, new int[] {-70000}},
			{"900018", 8, new float[] {3.5f}},
			{"900022", 2, new byte[] {-5}},
		};
		for (boolean cc20 : new boolean[] {false, true})
		{
			plc.cc20 = cc20;
			ClientHandler driver = connect("namespace.dat");
			assertEquals("DEMO:1038034567", driver.getVerInfo().toString());
			assertTrue(driver.isSymbolTableOK());

			GetRefRequest[] requests = new GetRefRequest[vars.length];
			for (int i = 0; i < vars.length; i++)
			{
				// Writes go to unit 7 and reads to unit 1, and both are checked against the same
				// values.
				SetRefRequest set = new SetRefRequest(i, "7", (String)vars[i][0], (short)(int)(Integer)vars[i][1], vars[i][2]);
				assertEquals(0, driver.setRef(set).getErrorCode());
				assertEquals(7, plc.unit);
				requests[i] = req(i, "1", set.getAddress(), set.getDatatype(), 1);
				assertTrue(Objects.deepEquals(vars[i][2], driver.getRef(requests[i]).getValues()));
			}
			Vector updates = driver.createRequests(requests);
			// All five variables fit in a single group.
			assertEquals(1, updates.size());
			GetRefResponse[] responses = driver.getRefs((UpdateRequest984)updates.elementAt(0));
			for (int i = 0; i < vars.length; i++)
				assertTrue(Objects.deepEquals(vars[i][2], responses[i].getValues()));

			// a symbol name is looked up in the symbol table
			plc.holdingRegisters[9] = 55;
			assertArrayEquals(new short[] {55}, (short[])driver.getRef(req(9, "1", "Speed", 0, 1)).getValues());

			// a program downloaded since the connection answers an error
			plc.checkSum++;
			// While the checksum differs, the read returns error code 512 + 1 instead of values;
			// restoring it lets the next loop connect cleanly.
			assertEquals(512 + 1, driver.getRef(requests[0]).getErrorCode());
			plc.checkSum--;
		}
	}

	@Test
	public void otherProgramsAndPlainDevices() throws Exception
	{
		ClientHandler driver = connect("other.dat");
		assertFalse(driver.isSymbolTableOK());
		try
		{
			// With a mismatched table, a variable address throws InvalidSymbolTableException
			// rather than returning an error code.
			driver.getRef(req(1, "1", "900010", 4, 1));
			fail();
		}
		catch (InvalidSymbolTableException e) {}

		// A plc without a program name gives no version information, yet its direct registers can
		// still be read.
		plc.programName = null;
		driver = connect("namespace.dat");
		assertNull(driver.getVerInfo());
		assertFalse(driver.isSymbolTableOK());
		plc.holdingRegisters[0] = 9;
		assertArrayEquals(new short[] {9}, (short[])driver.getRef(req(1, "1", "400001", 4, 1)).getValues());
	}
}
