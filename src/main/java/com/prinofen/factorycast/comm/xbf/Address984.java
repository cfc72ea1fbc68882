package com.prinofen.factorycast.comm.xbf;

import com.prinofen.dt.DT;
import com.prinofen.factorycast.comm.FCIOException;
import com.prinofen.factorycast.comm.InvalidAddressException;
import com.prinofen.factorycast.comm.InvalidSymbolTableException;
import com.prinofen.factorycast.comm.NotFoundException;
import com.prinofen.factorycast.comm.Request;
import com.prinofen.namespace.VarLookupInterface;
import com.prinofen.vars.VarInfo;

public class Address984
{
	public static final byte ref0x = 0;
	public static final byte ref1x = 1;
	public static final byte ref3x = 3;
	public static final byte ref4x = 4;
	public static final byte ref6x = 6;
	public static final byte refMem = 8;
	public static final byte refSym = 9; // this is an internal use only reference type

	/**
	 * Each reference type owns a block of this many offsets, so the first digit of a reference is
	 * its type.
	 */
	static final int MAX_OFFSET = 100000;
	/**
	 * A memory segment is reduced modulo this before it becomes part of a memory address.
	 */
	static final int MAX_PAGE = 1000;


	byte idRefType;
	int idSymbol;    // symbol id for refSym, segment for refMem
	int offset;
	short idDataType;


	// the converted address of the last request passed to parse(Request, VarLookupInterface)
	public static String address;

	private Address984(byte refType, int idSymbol, int offset)
	{
		this.idRefType = refType;
		this.idSymbol = idSymbol;
		this.offset = offset;
	}

	public String toString()
	{
		// 1st do total number of offsets within a single segment
		int realOffset = offset % MAX_OFFSET;

		switch(idRefType)
		{
			case ref0x:     // 0x references keep their leading zero
				// Zero-padded to six digits, for example offset 125 gives 1000125, which becomes
				// "000125".
				return String.valueOf(1000000 + realOffset).substring(1);
			case ref6x:
			case ref1x:
			case ref3x:
			case ref4x:
				// The type digit is put in front of the offset, for example 4x offset 125 gives
				// 400125.
				return String.valueOf(idRefType * MAX_OFFSET + realOffset);
			case refMem:
				// use the segment as part of the 0 based address
				int segment = idSymbol % MAX_PAGE;
				// Segment 0 gives 800125 for offset 125, and segment 3 gives 800300125. The
				// largest value, 899999999, still fits in an int.
				return String.valueOf(segment == 0 ? (idRefType * MAX_OFFSET + realOffset) : (idRefType * MAX_OFFSET * MAX_PAGE + segment * MAX_OFFSET + realOffset));
			case refSym:
				// A symbol reference shows its symbol id where the offset would be.
				return String.valueOf(idRefType * MAX_OFFSET + idSymbol % MAX_OFFSET);	// let the offset == idSymbol
			default:
				// Any other reference type has no textual form.
				return "";
		}
	}


	short[] getDataTypes()
	{
		switch(idRefType)
		{
			case ref0x:
				return new short[] {1};
			case ref1x:
				return new short[] {1};
			case ref3x:
			case ref4x:
			case ref6x:
				return new short[] {4, 5, 6, 7, 8, 10};
			case refMem:
				return new short[] {5, 26, 29};
			default:
				return new short[1];  // a single unknown type
		}
	}



	static boolean isDirectAddress(String ref)
	{
		// The first character must be a digit, so a leading sign is refused, and values too long
		// for a long fail to parse.
		if (ref == null || ref.length() == 0 || !Character.isDigit(ref.charAt(0)))
			return false;
		try
		{
			Long.parseLong(ref);
			return true;
		}
		catch(NumberFormatException e) {}
		return false;
	}


	/** example:  '440125' */
	static Address984 parse(String refAddress) throws InvalidAddressException
	{
		try
		{
			// The first digit is the reference type and the rest is the number. For '440125' the
			// type is 4 and the number is 40125.
			byte refType = Byte.parseByte(refAddress.substring(0,1));
			long n = Long.parseLong(refAddress.substring(1));
			if(refType == refSym)
				return new Address984(refType, (int)n, 0);

			else if(refType == refMem)
			{
				// A memory number is split as segment times 100000 plus offset. For example 300125
				// gives segment 3 and offset 125.
				int idSymbol = (int)(n / MAX_OFFSET);
				int offset = (int)(n % MAX_OFFSET);
				return new Address984(refType, idSymbol, offset);
			}
			else
			{
				int offset = (int)n;
				// Offset 0 and offsets above 65535 are refused except for 6x.
				if(refType == ref6x || (offset >= 1 && offset <= 65535))
					return new Address984(refType, 0, offset);
			}
		}
		catch (Exception e) {}
		// Any parse failure ends here, including a one-character input.
		throw new InvalidAddressException(refAddress);
	}

	/** Converts the Quantum address of a request to a Modbus style reference,
	 * for example a 0x offset to a 6 digit 0x reference and 1x/3x/4x/6x offsets to their prefixed form.
	 * Returns an empty string if the address or net address is not numeric.
	 */
	public static String QuantumToModbus(Request irSrc) {
		int indNum =0;
		String refAdd = irSrc.getAddress().trim();
		String slaveId = irSrc.getNetAddr().trim();

		try {
			indNum = Integer.parseInt( refAdd ) ;
			// Only the check matters here. A non-numeric net address makes the method return an
			// empty string.
			Integer.parseInt( slaveId );    // the net address must be numeric too
			
			// A 0-based offset becomes a 1-based 0x reference, padded by the input length. For
			// example "124" gives "000125".
			if(irSrc.getDatatype() == 27){
				indNum = indNum+1;
				refAdd = String.valueOf(indNum);
				if (irSrc.getAddress().length() == 1) {
					refAdd = new StringBuffer("00000").append(refAdd).toString(); 
				}else if (irSrc.getAddress().length() == 2) {
					refAdd = new StringBuffer("0000").append(refAdd).toString(); 
				}else if (irSrc.getAddress().length() == 3) {
					refAdd = new StringBuffer("000").append(refAdd).toString(); 
				}else if (irSrc.getAddress().length() == 4) {
					refAdd = new StringBuffer("00").append(refAdd).toString(); 
				}else if (irSrc.getAddress().length() == 5) {
					refAdd = new StringBuffer("0").append(refAdd).toString(); 
				}
			}
			else if (irSrc.getDatatype() == 28) {
				// The 1x base is added, so 0 becomes 100001. Other data types keep the trimmed
				// address unchanged.
				indNum = indNum + 100001;
				refAdd = String.valueOf(indNum);
			}
			else if (irSrc.getDatatype() == 29) {
				indNum = indNum + 300001;
				refAdd = String.valueOf(indNum);
			}
			else if (irSrc.getDatatype() == 26) {
				indNum = indNum + 400001;
				refAdd = String.valueOf(indNum);
			}else if (irSrc.getDatatype() == 30 || irSrc.getDatatype() == 31) {
				indNum = indNum + 400001;// keep it same to ref4x
				refAdd = String.valueOf(indNum);
			}
		} catch (Exception e) {
			return "";
		}
		
		return refAdd;
	}

	/** Converts a request's reference address to an xbf reference */
	static Address984 parse(Request req, VarLookupInterface ns) throws FCIOException
	{
		// This also overwrites the shared static field on every call.
		String address = Address984.address = QuantumToModbus(req);
		if(address.length() == 0)
		{	// not numeric: a symbol name, or a bad reference or net address
			address = req.getAddress().trim();
			// A numeric-looking address that failed conversion must not be looked up as a symbol
			// name.
			if(isDirectAddress(address))
				throw new InvalidAddressException(req.getAddress());
		}
		
		int rtuId = -1;
		// A non-numeric net address leaves -1, which the range check below refuses.
		try { rtuId = Integer.parseInt(req.getNetAddr()); } catch (NumberFormatException e) {}
		if(!(rtuId>=0&&rtuId<=255))
			  throw new InvalidAddressException(req.getNetAddr() );

		if (isDirectAddress(address))
		{	// parse the reference

			Address984 ref = parse(address);
			ref.idDataType = req.getDatatype();
			// Data type 0 means none was given, so the first type allowed for the reference is
			// used.
			if(ref.idDataType == 0) ref.idDataType = ref.getDataTypes()[0];    // get the first type
			return ref;
		}
		else if (ns == null)
			throw new InvalidSymbolTableException();
		else
		{
			VarInfo var;

			try
			{
				var = ns.get(address);
            }
            catch(Exception e)
            {
                // Any lookup failure is reported as an FCIOException that carries only its
                // message.
                throw new FCIOException(e.getMessage());
            }
			
			if (var == null)
				throw new NotFoundException(address);
			
			Address984 ref;

			// Symbol type 1 carries its own direct address, and the variable offset replaces the
			// symbol id.
			if (var.getSymbolType() == 1)
			{
				ref = parse(var.getAddress());    // parse it normally first
				ref.idSymbol = var.getOffset();
			}
			else
				ref = new Address984(refSym, (int)var.getSymbolID(), var.getOffset());

			// The variable's data type overrides the one on the request.
			ref.idDataType = DT.getNumericDataType(var.getDataType());
			return ref;
		}
	}
}
