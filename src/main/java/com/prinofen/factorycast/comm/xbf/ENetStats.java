/*
 * Holds Ethernet module statistics decoded from a little-endian byte buffer. The package-private
 * constructor walks the buffer with the shared cursor idx. It reads six MAC bytes, a 16-bit
 * status, sixteen unsigned 32-bit counters and four IP bytes, in that fixed order, so the order of
 * the reads is the byte layout and reordering them shifts every later field. The public
 * constructor only allocates empty MAC and IP arrays.
 */
package com.prinofen.factorycast.comm.xbf;

import java.io.Serializable;

public class ENetStats implements Serializable
{
  public short moduleStatus;
  public short[] macAddress;
  public short[] ipAddress;
  public long rcvInterrupts;
  public long xmtInterrupts;
  public long xmtTimeoutErr;
  public long collisionErr;
  public long missedPacketErr;
  public long memoryErr;
  public long restartCount;
  public long rcvFrameErr;
  public long rcvOverflowErr;
  public long rcvCrcErr;
  public long rcvBufferErr;
  public long xmtBufferErr;
  public long xmtSiloUnderflow;
  public long xmtLateCollision;
  public long xmitLostCarrier;
  public long xmitRetries;


  private static final long MASK = 0xFF;

  private byte[] data;
  private int idx;

  public ENetStats()
  {
    this.macAddress = new short[6];
    this.ipAddress = new short[4];
  }

  ENetStats(byte[] data, int skip)
  {
    this.data = data;
    // The first skip bytes are bypassed, and the reads that follow consume 76 bytes, so data must
    // hold at least skip + 76 bytes.
    idx = skip;

    macAddress = new short[] { nextUSHORT(), nextUSHORT(), nextUSHORT(), nextUSHORT(), nextUSHORT(), nextUSHORT() };

    moduleStatus = nextINT();
    rcvInterrupts = nextUDINT();
    xmtInterrupts = nextUDINT();
    xmtTimeoutErr = nextUDINT();
    collisionErr = nextUDINT();
    missedPacketErr = nextUDINT();
    memoryErr = nextUDINT();
    restartCount = nextUDINT();

    rcvFrameErr = nextUDINT();
    rcvOverflowErr = nextUDINT();
    rcvCrcErr = nextUDINT();
    rcvBufferErr = nextUDINT();
    xmtBufferErr = nextUDINT();
    xmtSiloUnderflow = nextUDINT();
    xmtLateCollision = nextUDINT();
    xmitLostCarrier = nextUDINT();
    xmitRetries = nextUDINT();

    ipAddress = new short[] { nextUSHORT(), nextUSHORT(), nextUSHORT(), nextUSHORT() };
  }


  private final short nextUSHORT()
  {
    // The mask keeps the value in 0..255 so bytes above 0x7F are not sign-extended.
    return (short)(data[idx++] & 0xFF);
  }


  private final short nextINT()
  {
    // The low byte comes first and the high byte stays signed, so bytes 0x34, 0x12 give 0x1234 and
    // a high byte of 0xFF gives a negative value.
    short data = (short)((this.data[idx + 1] << 8) | (this.data[idx] & 0xFF));
    idx += 2;
    return data;
  }


  private final long nextUDINT()
  {
    // Each byte is masked before widening, so bytes FF FF FF FF give 4294967295 rather than -1.
    long data = ((long)(this.data[idx + 3] & MASK) << 24) | ((long)(this.data[idx + 2] & MASK) << 16) |
      ((long)(this.data[idx + 1] & MASK) << 8) | (this.data[idx] & MASK);
    idx += 4;
    return data;
  }
}
