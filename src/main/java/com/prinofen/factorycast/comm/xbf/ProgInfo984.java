/*
 * Holds program version information read from a device reply. The name, timestamp and checksum go
 * to VerInfo, and the whole reply is kept as the cookie, whose length marks CC25.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.namespace.VerInfo;

/** information returned from end device */
class ProgInfo984 extends VerInfo
{
  static final int COOKIE_LEN_CC20 = 39;
  static final int COOKIE_LEN_CC25 = 15;

  byte[] cookie;

  ProgInfo984(String progName, long timeStamp, int checkSum, byte[] cookie)
  {
    super(progName, timeStamp, checkSum);
    this.cookie = cookie;
  }



  final boolean isCC25()
  {
    // Only a cookie of exactly 15 bytes counts as CC25.
    if (cookie.length == COOKIE_LEN_CC25)
      return true;
    else
      return false;
  }

  /** reads the zero terminated program name, then time stamp and checksum from the last 6 bytes */
  static final ProgInfo984 parse(byte[] data)
  {
    int i;
    // The data must contain a zero byte, which ends the name.
    for (i=0; data[i] != 0; i++);
    String progName = new String(data, 0, i);
    int idx = data.length - 6;

    final long MASK = 0xFF;
    // The timestamp is a little-endian 32-bit value at data.length - 6, and the checksum is the
    // little-endian 16-bit value in the last two bytes.
    long timeStamp = ((data[idx + 3] & MASK) << 24) | ((data[idx + 2] & MASK) << 16) |
                          ((data[idx + 1] & MASK) << 8) | (data[idx] & MASK);

    int checkSum = ((data[idx + 5] & 0xFF) << 8) | (data[idx + 4] & 0xFF);

    return new ProgInfo984(progName, timeStamp, checkSum, data);
  }
}
