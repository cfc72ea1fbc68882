package com.prinofen.vars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A single entry in a table of register ranges.
 */
public class RegisterItem implements Serializable
{
	static final long serialVersionUID = 5343530527916971465L;

	/**
	 * Range bounds such as "%MW0" and "%MW999". The cache below is transient, so it is null after
	 * deserialization and rebuilt on the next contains().
	 */
	private String rangeStart;
	private String rangeEnd;

	/*
	 * fields for optimized range lookups.
	 */
	private transient String region;
	private transient int offsetStart;
	private transient int offsetEnd;


	/**
	 * Construct a new empty register entry.
	 */
	public RegisterItem()
	{
	}

	/**
	 * Construct a new register entry with the given values.
	 *
	 * @param start the start address of the range.
	 * @param end the end address of the range.
	 */
	public RegisterItem(String start, String end)
	{
		rangeStart = start;
		rangeEnd = end;
	}

	/**
	 * Get the start address of the range.
	 *
	 * @return the start address of the range.
	 */
	public String getRangeStart()
	{
  	return rangeStart;
  }

  /**
   * Get the end address of the range.
   *
   * @return the end address of the range.
   */
  public String getRangeEnd()
  {
  	return rangeEnd;
  }

	/**
	 * Set the start address of the range.
	 *
	 * @param s the start address of the range.
	 */
	public synchronized void setRangeStart(String s)
	{
		rangeStart = s;
		// Clearing region forces the range to be parsed again on the next contains().
		region = null;
	}

  /**
   * Set the end address of the range.
   *
   * @param s the end address of the range.
   */
  public synchronized void setRangeEnd(String s)
  {
  	rangeEnd = s;
  	region = null;
  }

  /**
   * Check to see if the given register falls within the range described
   * by this register entry, using a pre-parsed address.
   *
   * @param area the logical area of the register.
   * @param addr the offset from the area start.
   * @param len the length of the register range.
   * @return true if the register range falls inside the range described
   *		by this instance, false otherwise.
   */
  public synchronized boolean contains(String area, int addr, int len)
  {
  	// A range with a missing bound contains nothing.
  	if (rangeStart == null || rangeEnd == null) return false;

		// initialize internal shortcuts if not done already
		if (region == null)
		{
			int areaStart, areaEnd;
			String name;

			// dereference the address
			if (rangeStart.charAt(0) == '%')
			{
				areaStart = 1;
				areaEnd = 2;
				// The same area rule as NameSpace.isReadOnly: two letters unless the third
				// character is a digit.
				if (!Character.isDigit(rangeStart.charAt(areaEnd))) ++areaEnd;
				name = rangeStart.substring(areaStart, areaEnd);
			}
			else
			{
				areaStart = 0;
				areaEnd = 1;
				name = rangeStart.substring(areaStart, areaEnd);
			}

  		// decode the address range
  		offsetStart = Integer.parseInt(rangeStart.substring(areaEnd));
  		// The end bound is cut at the start bound's area length, so both bounds need the same
  		// prefix. "%MW0".."%MW999" gives 0..999, which holds addr 996 with len 4 but not with len
  		// 5. Area names must match exactly.
  		offsetEnd = Integer.parseInt(rangeEnd.substring(areaEnd));
  		region = name;    // set last: a range that fails to parse is parsed again
  	}

  	// do the compare
  	return area.equals(region) &&
  		addr >= offsetStart &&
  		(addr + len - 1) <= offsetEnd;
  }


	public void writeData(PrintWriter w)
		throws IOException
	{
		w.print("|" + rangeStart);
		w.println("|" + rangeEnd);
	}

	public synchronized void readData(BufferedReader r)
		throws IOException
	{
		StringTokenizer st;

		// read the line and tokenize
		st = new StringTokenizer(r.readLine(), "|");

		// get start address of range
		rangeStart = st.nextToken();

		// get end address of range
		rangeEnd = st.nextToken();

		region = null;
	}
}
