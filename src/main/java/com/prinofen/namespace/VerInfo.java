package com.prinofen.namespace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * VerInfo holds the version string of a project loaded onto a PLC,
 * made of a description followed by a timestamp or by a set of
 * slash separated identifiers.
 */
public class VerInfo implements Serializable
{
	/**
	 * Jan_1_1984 below is built in the JVM's default time zone, so displayed timestamps shift with
	 * that zone.
	 */
	static final long serialVersionUID = 7083793897468646863L;

	/**
	 * Index of the user name in the version signature.
	 */
	private static final int VER_USER = 0;

	/**
	 * Index of the customer ID in the version signature.
	 */
	private static final int VER_CID = 1;

	/**
	 * Index of the model ID in the version signature.
	 */
	private static final int VER_MID = 2;

	/**
	 * Index of the language ID in the version signature.
	 */
	private static final int VER_LID = 3;

	/**
	 * Index of the desktop ID in the version signature.
	 */
	private static final int VER_DID = 4;

	/**
	 * This is the number of different version descriptors.
	 */
	private static final int N_VER = 5;


	/**
	 * The epoch that timestamps in version strings are relative to.
	 */
	private static final long Jan_1_1984 =
		new GregorianCalendar(1984, java.util.Calendar.JANUARY, 1, 0, 0, 0).
			getTime().getTime();

	/**
	 * The internal representation of the value, which can be decoded.
	 */
	private String value;

	/**
	 * Create an uninitialized object.
	 */
	public VerInfo()
	{
		// An empty value still supports equals and toString. Signature lookups on it fail and use
		// their fallbacks.
		value = new String();
	}

	/**
	 * Create an object based on a version string.
	 * @param data the version string.
	 */
	public VerInfo(String data)
	{
		value = data;
	}

	/**
	 * Create an object from a time and a number of days.
	 * @param description describes what this object represents.
	 * @param plcStartTime a time in milliseconds.
	 * @param nDays a number of days added to the time.
	 */
	public VerInfo(String description, long plcStartTime, int nDays)
	{
		// The long literal keeps the day arithmetic in long. For example, nDays 2 adds 172800000
		// ms.
		value = description + ":" + (plcStartTime + nDays * 86400000L);
	}

	/**
	 * Create an object from the version string returned from the PLC.
	 * @param description describes what this object represents.
	 * @param version the version string returned from the PLC.
	 */
	public VerInfo(String description, String version)
	{
		value = description + ":" + version;
	}

	/**
	 * Create an object from the elements contained in the fields.
	 * @param description describes what this object represents.
	 * @param username Unity username used.
	 * @param id_cust customer ID
	 * @param id_model model ID
	 * @param id_lang language ID
	 * @param id_desk desktop ID
	 */
	public VerInfo(String description, String username,
		int id_cust, int id_model, int id_lang, int id_desk)
	{
		// Produces "description:user/cid/mid/lid/did", matching the VER_ indexes, e.g.
		// "Proj:bob/1/2/3/4".
		value = description + ":" + username + "/" + id_cust + "/" + id_model + "/" + id_lang + "/" + id_desk;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 * @param o the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	public boolean equals(Object o)
	{
		// The comparison ignores case.
		if (o == null) return false;
		VerInfo info = (VerInfo)o;
		return value.equalsIgnoreCase(info.value);
	}


	/**
	 * Compares if two version infos have common symbol version signatures.
	 * The symbol version signature consists of the VER_CID, VER_LID and
	 * VER_DID fields of the version string.
	 * @param info the version info to check.
	 * @return true if all the common symbol version signature
	 *        fields (VER_CID, VER_LID and VER_DID) are the same in
	 *        both version info objects, otherwise false. If any errors
	 *        occur (for example information is absent) the base version
	 *        comparison will be used instead.
	 */
	public boolean symbolVerSame(VerInfo info)
	{
		if (info == null) return false;

		// try getting common content from version string
		try
		{
			String[] s1 = getUnityVersionSignature();
			String[] s2 = info.getUnityVersionSignature();
			// User name and model ID are not compared, so versions that differ only in those count
			// as the same.
			if (s1[VER_CID].equals(s2[VER_CID]) &&
					s1[VER_LID].equals(s2[VER_LID]) &&
					s1[VER_DID].equals(s2[VER_DID]))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			// fall back to whole string comparison if anything wrong
			return equals(info);
		}
	}

	/**
	 * Returns a string representation of the object.
	 * @return a string representation of the object.
	 */
	public String toString()
	{
		return value;
	}

	/**
	 * Returns a display-friendly string representation of the version.
	 * A timestamp is shown as a date and time, a Unity version signature
	 * as its user name. If the string is not recognized, it will be returned
	 * as-is.
	 * @return a string representation of the object.
	 */
	public String toDisplayString()
	{
		// With no ':' present, indexOf gives -1 and i becomes 0, so the whole value is parsed.
		int i = value.indexOf(':') + 1;
		try
		{
			// The stored number counts milliseconds from Jan_1_1984. Adding that constant converts
			// it to the Java epoch.
			long l = Long.parseLong(value.substring(i));
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			return value.substring(0, i) + df.format(new Date(l + Jan_1_1984));
		}
		catch (Exception e) {}

		try
		{
			String s[] = getUnityVersionSignature();
			return value.substring(0, i) + s[0];
		}
		catch (Exception e) {}

		return value;
	}


	/**
	 * Write the state of the object to the PrintWriter.
	 * @param w the print writer to write data to.
	 */
	public void writeData(PrintWriter w)
		throws IOException
	{
		// The leading '|' pairs with readData, which keeps only the first '|'-separated token.
		w.println("|" + value);
	}

	/**
	 * Initialize the data of the object from the state contained in the BufferedReader.
	 * @param r the BufferedReader to read the data from.
	 * @return true if the data was read.
	 */
	public boolean readData(BufferedReader r)
		throws IOException
	{
		String line = r.readLine();
		if (line == null) return false;
		// StringTokenizer skips empty tokens, so the leading '|' disappears. A line made only of
		// '|' returns false, but that line is still consumed.
		StringTokenizer st = new StringTokenizer(line, "|");
		try
		{
			value = st.nextToken();
			return true;
		}
		catch (NoSuchElementException e)
		{
			return false;
		}
	}

	/**
	 * Split the string into tokens.
	 * @return tokens from the string.
	 */
	private String[] getUnityVersionSignature()
	{
		// Text up to the first ':' is dropped. Fewer than five '/' tokens throws
		// NoSuchElementException, which callers catch. Extra tokens are ignored.
		String s = value.substring(value.indexOf(':') + 1);
		StringTokenizer st = new StringTokenizer(s, "/");
		String[] vals = new String[N_VER];
		for (int i = 0; i < vals.length; ++i)
		{
			vals[i] = st.nextToken();
		}
		return vals;
	}
}
