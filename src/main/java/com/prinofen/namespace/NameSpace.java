package com.prinofen.namespace;

import com.prinofen.ftpsession.FTPSession;
import com.prinofen.ftpsession.FtpSessionException;
import com.prinofen.misc.GlobalConfig;
import com.prinofen.vars.RegisterItem;
import com.prinofen.vars.VarInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * A NameSpace object contains information about the symbols imported
 * from a particular Unity project loaded into a PLC.
 */
public class NameSpace implements VarLookupInterface
{
	/**
	 * The name of the Unity Project used for this symbol information.
	 */
	protected String configName;

	/**
	 * The table of symbols.
	 */
	protected Hashtable vars;

	/**
	 * The table of register ranges.
	 */
	protected Vector regs;

	/**
	 * Information about the version.
	 */
	protected VerInfo info;

	/**
	 * The access level for this symbol table.
	 */
	protected int access;

	/**
	 * Indicates that register names follow Unity conventions.
	 */
	protected boolean fUnity;

	/**
	 * The locale of the system loading this table used for formatting
	 * messages.
	 */
	protected Locale locale;

	/**
	 * Construct a new NameSpace object using the default Locale.
	 */
	public NameSpace()
	{
		// Delegates so that every constructor ends in clear() and the tables start empty rather
		// than null.
		this(GlobalConfig.getLocale());
	}

	/**
	 * Construct a new NameSpace object using the specified locale.
	 *
	 * @param l the locale to format messages with.
	 */
	public NameSpace(Locale l)
	{
		locale = l;
		// After clear(), get() returns null and isReadOnly() returns true for every register until
		// a table is loaded.
		clear();
	}


	/**
	 * Get information about the version of the project loaded on the given host.
	 *
	 * @return information about the version of the project loaded on the given host.
	 */
	public VerInfo getVerInfo()
	{
		return info;
	}

	/**
	 * Returns the access level read with this symbol information.
	 *
	 * @return the access level read with this symbol information.
	 */
	public int getAccessLevel()
	{
		return access;
	}

	/**
	 * Get information about the symbol.
	 *
	 * @param sym the symbol to get information about.
	 * @return information about the symbol.
	 */
	public VarInfo get(String sym)
	{
		return (VarInfo)vars.get(sym);
	}

	/**
	 * Check if the given register is read only
	 *
	 * @param reg the register to check.
	 * @param len the length of the register range.
	 * @return true for invalid register names or registers outside
	 *		every known register range, false otherwise.
	 */
	public boolean isReadOnly(String reg, int len)
	{
		// Splits names such as "%MW100" (area "MW", address 100) or "4100" (area "4", address
		// 100). After '%' the area is one letter when the third character is a digit, otherwise
		// two. Any parse failure counts as read only, including a null, empty or too short name.
		int sym;
		String area;
		int addr;

		try
		{
			// extract area and extract address
			if (reg.charAt(0) == '%')
			{
				sym = 1;
				if (Character.isDigit(reg.charAt(2)))
					area = reg.substring(sym, sym + 1);
				else
					area = reg.substring(sym, sym + 2);

				// see if we can remove the unity data type suffix if present
				if (fUnity)
				{
					// Drops a data type suffix, so "%MW100.2" becomes "%MW100". A dot in first
					// position is left alone.
					int pos = reg.lastIndexOf('.');
					if (pos > 0) reg = reg.substring(0, pos);
				}
			}
			else
			{
				sym = 0;
				area = reg.substring(sym, sym + 1);
			}

			addr = Integer.parseInt(reg.substring(sym + area.length()));

			// logical mapping of names
			if (fUnity) area = normalizeRegion(area);
		}
		catch (Exception e)
		{
			// invalid name is treated as read only
			return true;
		}

		// now check to see if it is in the regs vector
		int n = regs.size();
		// A register is writable once one range holds all of addr..addr+len-1. An empty table
		// makes everything read only.
		for (int i = 0; i < n; ++i)
		{
			if (((RegisterItem)regs.elementAt(i)).contains(area, addr, len))
				return false;
		}
		return true;
	}

	/**
	 * Enumerates the list of symbols.
	 *
	 * @return an Enumeration of the elements of contained in this symbol information
	 */
	public Enumeration getSymbols()
	{
		return vars.elements();
	}

	/**
	 * Gets the number of symbols that are defined.
	 *
	 * @return the number of symbols in a particular Unity Project
	 */
	public int getSymbolCount()
	{
		return vars.size();
	}

	/**
	 * Retrieves the name of the Unity Project used to import the symbols.
	 *
	 * @return the name of the Unity Project used to import the symbols.
	 */
	public String getConfigName()
	{
		return configName;
	}

	public void init(InetAddress host)
		throws IOException
	{
		init(host.getHostName(), GlobalConfig.getFtpUser(), GlobalConfig.getFtpPassword());
	}

	public void init(String host, String user, String pass)
		throws IOException
	{
		try
		{
			// Cleared first, so a failed load never leaves symbols from an earlier load behind.
			clear();

			// open ftp connection
			FTPSession session = new FTPSession(locale, GlobalConfig.getFtpRoot());

			session.connectHost(host);
			try
			{
				session.login(user, pass);
				session.setTransferMode(1);
				BufferedInputStream is = session.getFile(GlobalConfig.getNamespaceFile());
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				try
				{
					init(r);
				}
				finally
				{
					// Runs even when parsing fails, before quit() in the outer finally.
					r.close();
					session.readComplete();
				}
			}
			catch(IOException e)
			{
				// Each failure path resets the tables before rethrowing, so callers never see a
				// partly read table.
				clear();
				throw e;
			}
			catch (FtpSessionException e)
			{
				clear();
				throw e;
			}
			catch (NumberFormatException e)
			{
				// Malformed counts are reported as IOException, so callers only handle one type.
				clear();
				throw new IOException(e.getMessage());
			}
			finally
			{
				// Errors from quit are ignored so they cannot replace the exception already being
				// thrown.
				try { session.quit(); } catch (Exception e) {}
			}
		}
		catch (FtpSessionException e)
		{
			// Covers failures from connectHost as well as those rethrown above.
			throw new IOException(e.getMessage());
		}
	}


	protected void clear()
	{
		vars = new Hashtable();
		regs = new Vector();
		info = null;
		access = 0;
		fUnity = false;
		configName = "";
	}

	/**
	 * The line order is fixed: version, symbol count, symbols, register count, registers, config
	 * name, access level, Unity flag.
	 */
	protected void init(BufferedReader r)
		throws IOException
	{
		int n;
		int i;

		// read version information from file
		info = new VerInfo();
		// A version line that cannot be read leaves info null, and loading goes on.
		if (!info.readData(r))
			info = null;

		// read in symbols
		n = Integer.parseInt(r.readLine());
		for (i = 0; i < n; ++i)
		{
			VarInfo item = new VarInfo();
			item.readData(r);
			// A later symbol with the same name replaces the earlier one.
			vars.put(item.getName(), item);
		}

		//read in the register table
		n = Integer.parseInt(r.readLine());
		for (i = 0; i < n; ++i)
		{
			RegisterItem reg = new RegisterItem();
			reg.readData(r);
			regs.addElement(reg);
		}

		//read the config name
		configName = r.readLine();

		// read the access level permitted to the symbol table
		try
		{
			// The last two lines are optional. If they are missing or malformed, access stays 0
			// and fUnity stays false.
			access = Integer.parseInt(r.readLine());
		}
		catch (Exception e) {}

		// read the Unity flag
		try
		{
		    fUnity = Boolean.valueOf(r.readLine()).booleanValue();
		}
		catch (Exception e) {}
	}

	/**
	 * @param s the area string from a register.
	 * @return the area string mapped to a logical region name.
	 */
	static String normalizeRegion(String s)
	{
			// map the range areas
		if (s.equals("MD") || s.equals("MF") || s.equals("4"))
		{
			// Maps alternate area names onto the names used by the register table, so "%MD10" is
			// checked against MW ranges. Only the requested area is mapped; range strings are
			// compared as written.
			return "MW";
		}
		else if (s.equals("SD") || s.equals("SF"))
		{
			return "SW";
		}
		else if (s.equals("0"))
		{
			return "M";
		}
		else
		{
			return s;
		}
	}
}
