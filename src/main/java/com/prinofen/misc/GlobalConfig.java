package com.prinofen.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

/**
 * Settings shared by the driver and the symbol table loader.
 */
public class GlobalConfig
{
	/**
	 * These are static, so one setting serves every driver and loader in the JVM.
	 */
	private static String ftpUser;
	private static String namespaceFile;
	private static String passwordFile;

	public static void setFtpUser(String user)
	{
		ftpUser = user;
	}

	public static String getFtpUser()
	{
		return ftpUser;
	}

	public static void setNamespaceFile(String file)
	{
		namespaceFile = file;
	}

	public static String getNamespaceFile()
	{
		return namespaceFile;
	}

	/** sets the password file, a name in the working directory */
	public static void setPasswordFile(String file)
	{
		passwordFile = file;
	}

	/** returns the first line of the password file, or "" when it cannot be read */
	public static String getFtpPassword()
	{
		try
		{
			// The name is resolved against user.dir at each call; "/password.rde" still resolves
			// inside that directory.
			BufferedReader r = new BufferedReader(new FileReader(new File(System.getProperty("user.dir"), passwordFile)));
			try
			{
				String line = r.readLine();
				return line == null ? "" : line;
			}
			finally
			{
				r.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, including a name that was never set, gives "", the same as an empty
			// file.
			return "";
		}
	}

	public static String getFtpRoot()
	{
		return "/";
	}

	public static Locale getLocale()
	{
		return Locale.getDefault();
	}
}
