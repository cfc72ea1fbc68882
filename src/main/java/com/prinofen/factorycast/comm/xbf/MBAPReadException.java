/*
 * An XBF exception tagged MBAPRead, where the detail text is resolved through
 * XBFExceptionMessages.get.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.XBFException;
import com.prinofen.factorycast.comm.XBFExceptionMessages;

class MBAPReadException extends XBFException
{
  MBAPReadException()
  {
    super("MBAPRead");
  }
  
  MBAPReadException(String detail)
  {
    super("MBAPRead", XBFExceptionMessages.get(detail));
  }
}
