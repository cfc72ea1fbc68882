/*
 * Holds one symbol's description and moves it to and from two formats. writeData and readData use
 * one line of twelve pipe-prefixed fields, and the last four may be absent when reading. Java
 * serialization is also supported, with readObject moving values from two older fields into their
 * newer counterparts. The data type field packs two 16-bit values that the getters split apart.
 */
package com.prinofen.vars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.StringTokenizer;

public class VarInfo implements Serializable
{
	static final long serialVersionUID = 5514404605200016864L;

    private String name;
    private String address;
    private long idSymbol;
    private int offset;
    private int idDataType;
    private short variableType;
    private short symbolType;
    private boolean readOnly;


    /*
     * symbolID and dataType are kept for compatibility with older streams;
     * readObject moves their values into idSymbol and idDataType.
     */
    private int symbolID;
    private short dataType;
    private String networkAddress;
    private String group;
    private String unit;
    private String scale;

    public VarInfo()
    {
    }

    public VarInfo(     String name, String address, long idSymbol,
                        int offset, int idDataType, short variableType,  short symbolType,
						boolean readOnly, String networkAddress, String group, String unit, String scale)
    {
        this.name = name;
        this.address = address;
        this.idSymbol = idSymbol;
        this.offset = offset;
        this.idDataType = idDataType;
        this.variableType = variableType;
		this.symbolType = symbolType;
		this.readOnly = readOnly;

		this.networkAddress = networkAddress;
		this.group = group;
		this.unit = unit;
		this.scale = scale;
    }

    public String getNetworkAddress()
    {
        return this.networkAddress;
	}

    public String getUnit()
    {
        return this.unit;
    }

    public String getScale()
    {
        return this.scale;
    }

    public String getGroup()
    {
        return this.group;
    }

    public String getName()
    {
        return name;
    }

    public String getAddress()
    {
        return this.address;
    }

    public long getSymbolID()
    {
        return idSymbol;
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * The cast keeps the low 16 bits of idDataType, while getMaxStrLen returns the high 16 bits.
     * For idDataType 2097157 (0x200005) these are 5 and 32. A low half of 0x8000 or more comes
     * back negative.
     */
    public short getDataType()
    {
        return (short) idDataType;
    }

    public short getMaxStrLen()
    {
        return (short)(idDataType >> 16);
	}

    public short getVariableType()
    {
        return variableType;
	}

    public short getSymbolType()
    {
        return symbolType;
	}

    public boolean isReadOnly()
    {
        return readOnly;
	}

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
	}

	/**
	 * Fields go out in the order readData takes them back. A null field is written as the text
	 * null, which readData then reads as that string rather than as null.
	 */
	public void writeData(PrintWriter w)
		throws IOException
	{
		w.print("|" + name);
		w.print("|" + address);
		w.print("|" + idSymbol);
		w.print("|" + offset);
		w.print("|" + idDataType);
		w.print("|" + variableType);
		w.print("|" + symbolType);
		w.print("|" + readOnly);
		w.print("|" + networkAddress);
		w.print("|" + group);
		w.print("|" + unit);
		w.println("|" + scale);
	}

	public boolean readData(BufferedReader r)
		throws IOException
	{
		String line = r.readLine();
		// false is returned only at end of stream; a malformed line throws instead.
		if (line == null) return false;
		StringTokenizer st = new StringTokenizer(line, "|");
		// The first eight tokens are required. A missing one throws NoSuchElementException, and
		// non-numeric text in a number field throws NumberFormatException.
		name = st.nextToken();
		address = st.nextToken();
		idSymbol = Long.parseLong(st.nextToken());
		offset = Integer.parseInt(st.nextToken());
		idDataType = Integer.parseInt(st.nextToken());
		variableType = Short.parseShort(st.nextToken());
		symbolType = Short.parseShort(st.nextToken());
		readOnly = Boolean.valueOf(st.nextToken()).booleanValue();

		// optional trailing fields
		try
		{
			// A shorter line leaves the later fields unchanged. With ten tokens, networkAddress
			// and group are set, while unit and scale keep their earlier values, which are null on
			// a new object.
			networkAddress = st.nextToken();
			group = st.nextToken();
			unit = st.nextToken();
			scale = st.nextToken();
        }
        catch (Exception e)
        {
		}

		return true;
	}

	/*
	 * De-serialize the object.  Values found in the older symbolID and
	 * dataType members are moved into idSymbol and idDataType.
	 *
	 * @param in the stream containing the serialized object.
	 * @exception IOException if an I/O error occurs while reading from the stream.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException
	{
		// defaultReadObject fills old and new fields alike. A nonzero old value then replaces the
		// new one and is zeroed, so a stream with symbolID 42 and idSymbol 0 yields idSymbol 42,
		// and a later write carries the value only in the new field.
		try
		{
			// read the stream and assign defaults
			in.defaultReadObject();

			// check for the presence of the older members
			if (symbolID != 0)
			{
				idSymbol = symbolID;
				symbolID = 0;
			}

			if (dataType != 0)
			{
				idDataType = dataType;
				dataType = 0;
			}
		}
		catch (ClassNotFoundException e)
		{
			// The error is only reported on standard error, so the object may be left partly
			// filled.
			System.err.println("ClassNotFoundException reading VarInfo object: " + e.getMessage());
		}
	}
}
