/*
 * An XBF exception tagged UnsupportedAddress, where the detail form resolves its text through
 * XBFExceptionMessages.get.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.XBFException;
import com.prinofen.factorycast.comm.XBFExceptionMessages;

class UnsupportedAddressException extends XBFException
{
  UnsupportedAddressException()
  {
    super("UnsupportedAddress");
  }
  
  UnsupportedAddressException(String detail)
  {
    super("UnsupportedAddress", XBFExceptionMessages.get(detail));
  }
}
