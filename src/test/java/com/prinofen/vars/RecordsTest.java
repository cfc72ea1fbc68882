/*
 * Writes a VarInfo and a RegisterItem to one text stream and reads them back in the same order. It
 * also writes the security files into a temporary working directory and reads the FTP password and
 * the rotated configuration password back through GlobalConfig and Security.
 */
package com.prinofen.vars;

import static org.junit.Assert.*;

import com.prinofen.misc.GlobalConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;

public class RecordsTest
{
	@Test
	public void varInfoAndRegisterItemReadBackWhatTheyWrite() throws Exception
	{
		StringWriter s = new StringWriter();
		PrintWriter w = new PrintWriter(s);
		new VarInfo("Level", "900003", 3, 1, 8, (short)0, (short)2, true, "1", "Tank", "mm", "0.1").writeData(w);
		new RegisterItem("400001", "409999").writeData(w);
		w.flush();

		BufferedReader r = new BufferedReader(new StringReader(s.toString()));
		VarInfo var = new VarInfo();
		assertTrue(var.readData(r));
		RegisterItem reg = new RegisterItem();
		reg.readData(r);
		// The stream is used up after the two records, so a further read reports false rather than
		// throwing.
		assertFalse(var.readData(r));

		assertEquals("Level", var.getName());
		assertEquals("900003", var.getAddress());
		assertEquals(3, var.getSymbolID());
		assertEquals(1, var.getOffset());
		assertEquals(8, var.getDataType());
		assertEquals(2, var.getSymbolType());
		assertTrue(var.isReadOnly());
		assertEquals("Tank", var.getGroup());
		assertEquals("0.1", var.getScale());
		assertEquals("409999", reg.getRangeEnd());
		assertTrue(reg.contains("4", 1, 9999));
		// Reference 0 lies below the range start of 400001, so the check fails.
		assertFalse(reg.contains("4", 0, 1));
	}

	@Test
	public void securityFilesAreReadBack() throws Exception
	{
		File dir = Files.createTempDirectory("security").toFile();
		String userDir = System.getProperty("user.dir");
		// Security and GlobalConfig resolve their files under user.dir, so pointing it at a fresh
		// directory keeps the real files untouched; finally restores it.
		System.setProperty("user.dir", dir.getPath());
		try
		{
			GlobalConfig.setPasswordFile("/password.rde");
			// No password file exists yet, so an empty password is expected.
			assertEquals("", GlobalConfig.getFtpPassword());
			new Security("admin", "webpw", "ftp-Secret", "Config9").writeFile();
			assertEquals("ftp-Secret", GlobalConfig.getFtpPassword());
			GlobalConfig.setPasswordFile("password.rde");    // a plain name in the working directory
			assertEquals("ftp-Secret", GlobalConfig.getFtpPassword());
			GlobalConfig.setPasswordFile("/password.rde");
			// config.pwd stores the configuration password rotated, and RotInput turns it back
			// into the plain form.
			assertEquals("Pbasvt9", new BufferedReader(new FileReader(new File(dir, "config.pwd"))).readLine());
			assertEquals("admin\nwebpw\n", new String(Files.readAllBytes(new File(dir, "userlist.dat").toPath())));
			assertEquals("Config9", Security.RotInput("Pbasvt9"));
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
	}
}
