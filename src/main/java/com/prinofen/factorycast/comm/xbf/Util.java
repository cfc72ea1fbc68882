package com.prinofen.factorycast.comm.xbf;

import com.prinofen.dt.DT;
import com.prinofen.factorycast.comm.UtilInterface;

class Util implements UtilInterface
{
  /** get a data type for common references */
  public short[] getDataTypesFromAddress(String addr)
  {
    try
    {
      Address984 ad = Address984.parse(addr);
      return ad.getDataTypes();
    }
    catch(Exception e)
    {
      // An unparsable address gives one unknown type, 0.
      return new short[1]; // a single unknown type
    }
  }

  /** is this a direct address */
  public boolean isDirectAddress(String addr)
  {
    return Address984.isDirectAddress(addr);
  }

  /** return an array of addresses depending on the number of registers a dataType will create
   * this is used to create a second address window.
   * @param startAddress Begining Address
   * @param dataType the dataType
   * @param count # of sequential addresses to create
   * @return the sequential addresses, or only the start address if it cannot be parsed
   */
   public String[] getAddressSeries(String startAddress, short dataType, int count)
   {
    try
    {
      Address984 addr = Address984.parse(startAddress);   // try to parse the address
      // Step between addresses: the number of references the data type uses.
      int idx = DT.getNumRefs(dataType);
      String[] asRef = new String[count];
      for(int i=0; i < asRef.length; i++)
      {
        asRef[i] = addr.toString();
        // Only the parsed copy moves, and toString wraps at 100000. For example "400010" with a
        // step of 2 and count 3 gives 400010, 400012 and 400014.
        addr.offset += idx;
      }
      return asRef;
    }
    catch(Exception e)
    {
    }
    // On any failure only the start address is returned, whatever the count.
    return new String[]{startAddress};
  }


  /** change the address depending on the vendor.  This will verify that modbus registers are in the correct range etc.
   *
   */
  public String normalizeAddress(String address)
  {
    try
    {
      Address984 addr = Address984.parse(address);   // try to parse the address
      // For example "00001" becomes "000001".
      return addr.toString();
    }
    catch(Exception e)
    {
    }
    // An address that fails to parse, such as a symbol name, is returned unchanged.
    return address;
  }
}
