/*
 * Loads a NameSpace from the plc given only its host address. The file name comes from
 * GlobalConfig, and the password comes from password.rde in a temporary working directory. After a
 * good load, the symbol count, a lookup, the config name, the access level and the version are
 * checked. A wrong password or a missing file must make init throw IOException and leave the table
 * empty, with no version and 400010 read-only.
 */
package com.prinofen.namespace;

import static org.junit.Assert.*;

import com.prinofen.misc.GlobalConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plcstub.QuantumStandIn;

public class FtpNamespaceTest
{
	QuantumStandIn plc;
	File userDir;
	String savedUserDir = System.getProperty("user.dir");

	/** starts the stand-in serving the sample namespace file; password.rde holds the password */
	@Before
	public void start() throws Exception
	{
		Class.forName("com.prinofen.factorycast.comm.xbf.ClientHandler");    // the driver's defaults
		GlobalConfig.setNamespaceFile("namespace.dat");
		plc = new QuantumStandIn("127.0.0.1", "s3cret");
		plc.addFile("/namespace.dat", new String(Files.readAllBytes(new File("stubs/namespace.dat").toPath())));
		plc.start();
		userDir = Files.createTempDirectory("ftp").toFile();
		// user.dir is replaced so that getFtpPassword, which looks up its file under user.dir,
		// finds the password.rde written below; stop puts the old value back.
		System.setProperty("user.dir", userDir.getPath());
		Files.write(new File(userDir, "password.rde").toPath(), "s3cret\n".getBytes());
	}

	@After
	public void stop() throws Exception
	{
		System.setProperty("user.dir", savedUserDir);
		plc.stop();
	}

	@Test
	public void loadsTheSymbolTable() throws Exception
	{
		NameSpace ns = new NameSpace();
		ns.init(InetAddress.getByName("127.0.0.1"));
		assertEquals(2, ns.getSymbolCount());
		assertEquals("900003", ns.get("Level").getAddress());
		assertEquals("DEMO", ns.getConfigName());
		assertEquals(3, ns.getAccessLevel());
		assertEquals("DEMO:1038034567", ns.getVerInfo().toString());
		assertFalse(ns.isReadOnly("409999", 1));

		// a refusal leaves the table empty
		Files.write(new File(userDir, "password.rde").toPath(), "wrong".getBytes());
		// failsAndEmpties expects init to throw and the table loaded earlier to be gone.
		failsAndEmpties(ns);
		Files.write(new File(userDir, "password.rde").toPath(), "s3cret".getBytes());
		GlobalConfig.setNamespaceFile("missing.dat");
		failsAndEmpties(ns);
	}

	static void failsAndEmpties(NameSpace ns) throws Exception
	{
		try
		{
			ns.init(InetAddress.getByName("127.0.0.1"));
			fail();
		}
		catch (IOException e) {}
		assertEquals(0, ns.getSymbolCount());
		assertNull(ns.getVerInfo());
		assertTrue(ns.isReadOnly("400010", 1));
	}
}
