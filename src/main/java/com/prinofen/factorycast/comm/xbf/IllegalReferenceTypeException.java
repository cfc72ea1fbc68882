/*
 * An XBF exception tagged IllegalReferenceType, where the detail form looks up its text through
 * XBFExceptionMessages.get.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.XBFException;
import com.prinofen.factorycast.comm.XBFExceptionMessages;

class IllegalReferenceTypeException extends XBFException
{
  IllegalReferenceTypeException()
  {
    super("IllegalReferenceType");
  }
  
  IllegalReferenceTypeException(String detail)
  {
    super("IllegalReferenceType", XBFExceptionMessages.get(detail));
  }
}
