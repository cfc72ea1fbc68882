/*
 * Acts as a Modbus TCP client to a PLC, turning reference and variable reads and writes into MBAP
 * frames and decoding the replies into typed value arrays. Every exchange follows one path:
 * PackRequestHeader resets the shared request buffer and writes the header, the caller appends its
 * PDU fields, and ProcessXact sends the frame, reads the reply into respData and maps an error
 * reply to a code in one of three ranges. Plain references go through GetRefs984, SetRef984 and
 * SetByteRef984. Symbolic variables go through GetVars984 and SetVar984, which need the program
 * cookie from readVerInfo and a valid symbol table. createRequests groups reads so that getRefs
 * can fetch each group as one batch.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.dt.DT;
import com.prinofen.factorycast.DatatypeEditor;
import com.prinofen.factorycast.comm.AlarmObject;
import com.prinofen.factorycast.comm.ClientHandlerAdaptor;
import com.prinofen.factorycast.comm.DiagnosticBufferHandlerInterface;
import com.prinofen.factorycast.comm.FCIOException;
import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.InvalidSymbolTableException;
import com.prinofen.factorycast.comm.N_mmi;
import com.prinofen.factorycast.comm.Request;
import com.prinofen.factorycast.comm.ResultReadNextError;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.SetRefRequest;
import com.prinofen.factorycast.comm.SetRefResponse;
import com.prinofen.factorycast.comm.SubscriptionList;
import com.prinofen.factorycast.comm.UnsupportedDataTypeException;
import com.prinofen.factorycast.comm.UpdateRequest;
import com.prinofen.factorycast.comm.UtilInterface;
import com.prinofen.misc.GlobalConfig;
import com.prinofen.namespace.NameSpace;
import com.prinofen.namespace.VarLookupInterface;
import com.prinofen.namespace.VerInfo;

import java.io.IOException;
import java.util.Vector;

/*--- The Subscription/Unsubscription interface is not implemented,
 * as this driver doesn't support Event lists.
 */
public class ClientHandler extends ClientHandlerAdaptor
                           implements ENetStatistics,
                                      DiagnosticBufferHandlerInterface
{
	/**
	 * Display names of type codes 26 through 31, taken from DT.typeNames and handed to
	 * DatatypeEditor by the static block below when the class loads.
	 */
	private static final String[] TAGS = {
		DT.typeNames[26],
		DT.typeNames[27],
		DT.typeNames[28],
		DT.typeNames[29],
		DT.typeNames[30],
		DT.typeNames[31],
	};

	static {
		// Driver defaults...
		GlobalConfig.setFtpUser("wddiag");
		GlobalConfig.setPasswordFile("/password.rde");
		GlobalConfig.setNamespaceFile(null);
		// Runs once per class load, after the driver defaults above, so the editor is given the
		// six type names in TAGS before any handler is built.
		DatatypeEditor.setTags(TAGS);
	}

    // MBAP header constants.
    private static final int MBAP_HDRSIZE = 6, MAX_MBP_MSGSIZE = 256,
                              MBAP_PORT = 502;
    // Message buffers.
    private byte request[] = new byte[MBAP_HDRSIZE + MAX_MBP_MSGSIZE],
                 respHdr[] = new byte[MBAP_HDRSIZE],
                 respData[] = new byte[MAX_MBP_MSGSIZE],
                 totalResp[] = new byte[131068];

    // Transaction ID.
    private short xactID;
    /**
     * Write cursor into request. PackRequestHeader resets it to 0 and leaves it at 8, each packer
     * moves it past every byte it stores, and ProcessXact sends exactly msglen bytes. The buffers
     * above and xactID are shared by every exchange of this handler. request holds a 6-byte header
     * plus up to 256 bytes, respData holds one reply PDU of at most 256 bytes, and totalResp
     * gathers the data of several read chunks.
     */
    private int msglen;

    // Error Ranges.
    private static final int MBUS_ERR_BASE = 0,
                             PGM_ERR_BASE = MBUS_ERR_BASE + 256,
                             IEC_ERR_BASE = PGM_ERR_BASE + 256;

    public ClientHandler(ServerHandlerInterface serverInterface,
        VarLookupInterface varLookupInterface) {
		super(serverInterface, varLookupInterface);
	}

    /**
     * Reads the unit ID from the request's network address as a decimal integer and narrows it to
     * a byte, so "255" becomes -1, which is still 0xFF on the wire. A non-numeric address throws
     * NumberFormatException.
     */
    public byte read_unitID(Request request) {
      return (byte)Integer.parseInt(request.getNetAddr());
    }

    public void connect(String address, boolean isGeneric)
        throws Exception {
		// Ignores the caller's isGeneric flag and always connects in non-generic mode.
		super.connect(address, false);
    }

	public Object getExtension(Class clazz) {
		// Matches the requested interface by class name, so only an ENetStatistics request gets
		// this handler back; every other class gets null.
		if (clazz.getName().equals("com.prinofen.factorycast.comm.xbf.ENetStatistics"))
		   return this;
		return null;
	}

	/**
	 * Standard Modbus TCP port.
	 */
	protected int getPort() {	return MBAP_PORT;	}

	protected int getProtocolId()
	{
		// Zero is the Modbus value of the MBAP protocol identifier; PackRequestHeader writes the
		// same zero directly.
		return 0;
	}

	protected Object readVerInfo()
		throws Exception
	{
		// Function 42, dataset 1: the program cookie (name, time stamp, checksum).
		PackRequestHeader((short)4, (byte)42, (byte)-1);
		// The PDU is unit ID, function, this byte count and the dataset ID, which adds up to the
		// length of 4 passed above.
		request[msglen++] = 1;    // bytes that follow
		request[msglen++] = 1;    // Dataset ID
		// Any non-zero code from ProcessXact leads here; transport failures throw instead of
		// returning.
		if (ProcessXact() != 0)
			return null;          // no program: a plain Modbus device
		// respData[2] is the reply's byte count. The cookie is that count less 3 and starts at
		// offset 6, so a count of 13 yields a 10-byte cookie copied from respData[6..15].
		byte[] cookie = new byte[respData[2] - 3];
		System.arraycopy(respData, MBAP_HDRSIZE, cookie, 0, cookie.length);
		// GetVars984 and SetVar984 later cast getVerInfo() to ProgInfo984 to get this cookie and
		// the CC25 flag.
		return ProgInfo984.parse(cookie);
	}

	public UtilInterface getUtil() {
		// Builds a new Util on every call.
		return new Util();
	}

   public SetRefResponse setRef(SetRefRequest setRefRequest)
         throws Exception {
    // Symbols are resolved only while the symbol table is valid; otherwise a null lookup is passed
    // to Address984.parse.
    Address984 address = Address984.parse(
         setRefRequest, isSymbolTableOK() ? varLookup : null);
    SetRefResponse response = new SetRefResponse(setRefRequest.getXactID());
    int errorCode;
    // Symbolic variables use the function-42 variable write, which sends only the first value.
    // Everything else is written by reference with the request's quantity.
    if (address.idRefType == Address984.refSym)
      errorCode = SetVar984(address.idSymbol, address.offset,
                            setRefRequest.getDatatype(), read_unitID(setRefRequest), setRefRequest.getValues());
    else
      errorCode = SetRef984(address.idRefType, address.idSymbol,
                          address.offset, setRefRequest.getQuantity(),
                          setRefRequest.getDatatype(), read_unitID(setRefRequest), setRefRequest.getValues());
    // Zero means success. A non-zero code comes from ProcessXact's error ranges, while address and
    // type problems surface as exceptions instead.
    response.setErrorCode(errorCode);
    return response;
  }

  /**
   * Reads one reference on its own, without the batching done by createRequests and getRefs.
   */
  public GetRefResponse getRef(GetRefRequest getRefRequest) throws Exception {
    return getRef(getRefRequest,
                  Address984.parse(getRefRequest, isSymbolTableOK() ? varLookup : null));
  }

  public Vector createRequests(GetRefRequest[] requests) throws Exception {
    Vector vec = new Vector();
    boolean isCC25 = false;
    VerInfo verInfo = getVerInfo();
    if (verInfo != null && verInfo instanceof ProgInfo984)
    {
    	isCC25 = ((ProgInfo984) verInfo).isCC25();
    }

    // Array of update optimizers.  One for Variables (9999), one for
    // Discrete Outputs (0x), one for Discrete Inputs (1x), one for
    // Input Registers (3x), and one for Holding Registers (4x).
    UpdateOptimizer[] optArr = {new UpdateOptimizerVars(isCC25),
                                new UpdateOptimizer984(), new UpdateOptimizer984(),
                                new UpdateOptimizer984(), new UpdateOptimizer984()};
    // Optimizer index per reference type: 0 for variables, 1 to 4 for 0x, 1x, 3x and 4x, and 9 for
    // any other type, which bypasses optimization.
    int ref;

    // Computed once for the whole batch, so every request sees the same symbol-table state.
    NameSpace nameSpace = isSymbolTableOK() ? varLookup : null;
    for (int i = 0; i < requests.length; i++) {
      // Put up an error response for references that can't be read.
      Address984 address;
      // Any FCIOException from parsing, from the zero-type test or from the bit/word check becomes
      // an error response, code 65536, for that request alone. It is delivered straight to the
      // client, and the loop moves on to the next request.
      try { address = Address984.parse(requests[i], nameSpace);
            if (address.idDataType == 0)
              throw new UnsupportedDataTypeException();
            // Symbolic variables are exempt from the bit/word pairing check.
            if (address.idRefType != Address984.refSym)
              checkRefType(address.idRefType, address.idDataType); }
      catch (FCIOException exception) {
        client.valueChanged(SubscriptionList.createErrorResponse(
            requests[i].getXactID(), exception.getMessage(),
            65536));
        continue;
      }
      UpdateRequest984 updateRequest = new UpdateRequest984(requests[i], address);
      // Split references into groups by Reference Type.
      switch (address.idRefType) {
      case Address984.ref0x: ref = 1; break;    // Discrete Outputs
      case Address984.ref1x: ref = 2; break;    // Discrete Inputs
      case Address984.ref3x: ref = 3; break;    // Input Registers
      case Address984.ref4x: ref = 4; break;    // Holding Registers
      case Address984.refSym: ref = 0; break;    // Variables
      // 6x and memory references have no case, so they end up here.
      default: ref = 9; break;
      }
      // Unoptimized requests are appended as they arrive, so in the returned vector they come
      // before every optimized group.
      if (ref != 9)                               // Known group,
        optArr[ref].addElement(updateRequest);    // Optimize
      else                                        // Other reference types
        vec.addElement(updateRequest);            // are not optimized.
    }

    // Let the update optimizers do their magic.
    for (int i = 0; i < optArr.length; i++) {
      // Groups are emitted in index order: variables, then 0x, 1x, 3x and 4x. Empty optimizers are
      // skipped.
      if (optArr[i].size() > 0) {
        Vector vec2 = optArr[i].optimize();
        for (int j = 0; j < vec2.size(); j++)
          vec.addElement(vec2.elementAt(j));
      }
    }

    // The elements are later passed one at a time to getRefs, which casts each one to
    // UpdateRequest984.
    return vec;
  }
  
  public GetRefResponse[] getRefs(UpdateRequest updateRequest) throws Exception {
      // The cast means only requests built by createRequests or its optimizers are accepted; any
      // other UpdateRequest throws ClassCastException.
      UpdateRequest984 updateRequest984 = (UpdateRequest984)updateRequest;
      GetRefRequest[] requests = updateRequest984.getRequests();
      Address984[] addresses = updateRequest984.addresses;
      GetRefResponse[] responses;
      int errorCode;
      // A single request takes the per-request path and skips the arrays below.
      if (requests.length == 1)
         return new GetRefResponse[] { getRef(requests[0], addresses[0])  };

      responses = new GetRefResponse[requests.length];
      Object[] objArr = new Object[requests.length];
      for (int i = 0; i < responses.length; i++) {
         responses[i] =  new GetRefResponse(requests[i].getXactID(),
                                            requests[i].getQuantity(), addresses[i].idDataType);
         // objArr holds each response's value array for the batch readers to fill.
         objArr[i] = responses[i].getValues();
         
     }
     // Get the values.
     if (addresses[0].idRefType == Address984.refSym)
        errorCode = GetVars984(requests, addresses, objArr);
      else
        errorCode = GetRefs984(requests, addresses, objArr);

      // Squirt 'em in the responses.
      for (int i = 0; i < responses.length; i++)
         responses[i].setErrorCode(errorCode);
      // The batch shares one result: a failure marks every response with the same code.
      return responses;
   }
  
  /**
   * ENetStatistics interface support:
   */

   public synchronized ENetStats getNetworkStatistics() throws Exception {
	// Sub-function 3 fetches the Ethernet counters, and ENetStats decodes them from respData
	// starting at offset 7.
	ethernetDiagnostics((byte)3);
	return new ENetStats(respData, 7);
   }

   public synchronized void clearNetworkStatistics() throws Exception {
	// Sub-function 4 clears the counters. The reply is not examined beyond the error check.
	ethernetDiagnostics((byte)4);
   }

   /** Function 8, sub-function 21 (Ethernet statistics): 3 gets, 4 clears them. */
   private void ethernetDiagnostics(byte code) throws IOException, FCIOException {
	// A PDU length of 6 covers unit ID, function 8 and four data bytes: sub-function 0x0015
	// big-endian, then 0x00 and the caller's code.
	PackRequestHeader((short)6, (byte)8, (byte)-1);
	request[msglen++] = 0x00;
	request[msglen++] = 0x15;
	request[msglen++] = 0x00;
	request[msglen++] = code;
	// Any non-zero code becomes UnsupportedOperationException, so callers never see the Modbus
	// error code.
	if (ProcessXact() != 0)
		throw new com.prinofen.factorycast.comm.UnsupportedOperationException();
   }

  /**
   * DiagnosticBufferHandlerInterface stubs:
   */

  public short logonDiagBuffer(byte[] data, N_mmi nmi) throws Exception {
    // The diagnostic buffer calls do nothing here and return fixed results: 1 for logon and
    // logout, true for the read and acknowledge calls.
    return 1;
  }

  public short logoutDiagBuffer(N_mmi nmi) throws Exception {
    return 1;
  }

  public boolean readNextErrorDiagBuffer(N_mmi nmi, AlarmObject alarm,
                                                 ResultReadNextError resultReadNextError)
        throws Exception {
      return true; }
  
  public boolean ackErrorDiagBuffer(N_mmi nmi, int errNum) throws Exception {
      return true;
  }

  /**
   * Local (helper) functions:
   */

  private GetRefResponse getRef(GetRefRequest getRefRequest,
                                Address984 address)
           throws IOException, FCIOException {
    // Wraps one request in one-element arrays so the batch readers also serve single reads. The
    // response's value type comes from the parsed address.
    GetRefResponse response = new GetRefResponse(getRefRequest.getXactID(),
        getRefRequest.getQuantity(), address.idDataType);
    // Assemble arguments for the batch readers.
    GetRefRequest[] requests = { getRefRequest };
    Address984[] addresses = { address };
    Object[] objArr = { response.getValues() };
    int errorCode;

    // Get the value.
    if (address.idRefType == Address984.refSym)
      errorCode = GetVars984(requests, addresses, objArr);
    else
      errorCode = GetRefs984(requests, addresses, objArr);

    // Squirt 'em in the responses.
    response.setErrorCode(errorCode);

    return response;
  }

  /**
   * The bit spaces 0x and 1x accept only types 1, 27 and 28, and every other reference type
   * rejects those three. For example, a 4x address with type 1, or a 0x address with type 4,
   * throws MismatchDT.
   */
  private static final void checkRefType(
      byte idRefType, short dataType) throws IllegalReferenceTypeException {
      // Bit reference types (0x, 1x) need bit data types and vice versa.
      boolean bit = (idRefType == Address984.ref0x || idRefType == Address984.ref1x);
      if ((bit && (dataType != 1 && dataType != 27 &&
                   dataType != 28)) ||
          (!bit && (dataType == 1 || dataType == 27 ||
                    dataType == 28)))
          throw new IllegalReferenceTypeException("MismatchDT");
  }

  /**
   * Reads symbolic variables in one function-42 transaction. The symbol table must be valid, and
   * getVerInfo must hold a ProgInfo984, or the cast fails.
   */
  private synchronized int GetVars984(GetRefRequest[] getRefRequests,
                                      Address984[] addresses, Object[] objArr)
           throws IOException, FCIOException {
    if (!isSymbolTableOK())
       throw new InvalidSymbolTableException();
    ProgInfo984 progInfo = (ProgInfo984)getVerInfo();
    byte[] cookie = progInfo.cookie;
    int nVars = getRefRequests.length, symValue, addrIndex;
    byte funcCode = 42;

    // Send a read-variables request.
    byte pdulen = (byte)(6 + cookie.length + (nVars * 6));
    // pdulen counts unit ID, function, length byte, dataset ID, cookie, the 2-byte count and 6
    // bytes per variable; a 10-byte cookie and 2 variables give 28. The length byte written next
    // is pdulen - 3, which counts what follows it: 25 in that example.
    PackRequestHeader(pdulen, funcCode, read_unitID(getRefRequests[0]));

    // Pack rest of request (after length and function code).
    request[msglen++] = (byte)(pdulen - 3);

    // Pack Dataset ID.
    request[msglen++] = (byte)(progInfo.isCC25() ? 5 : 2);
    // Dataset 5 is used for CC25 programs and 2 otherwise. The cookie from readVerInfo follows the
    // dataset ID unchanged.
    System.arraycopy(cookie, 0, request, msglen, cookie.length);
    msglen += cookie.length;

    // Pack number of Access Variables in the request.
    request[msglen++] = (byte)nVars;
    // The variable count is little-endian, unlike the big-endian MBAP header.
    request[msglen++] = (byte)(nVars >> 8);

    // Pack Access Variables in the request.
    for (int i = 0; i < nVars; i++) {
      symValue = addresses[i].idSymbol;
      addrIndex = addresses[i].offset;
      // Compute number of bytes to transfer.
      int nBytes;
      // Bytes per variable depend on the type: 1 for the boolean and byte types, 2 for the 16-bit
      // types, 4 for the 32-bit and float types. Type 9 and unknown types throw before anything is
      // sent.
      switch (addresses[i].idDataType) {
      case 1:
      case 2:
      case 3:
      case 27:
      case 28: nBytes = 1; break;
      case 4:
      case 5:
      case 22:
      case 26:
      case 29: nBytes = 2; break;
      case 6:
      case 7:
      case 8:
      case 10:
      case 30:
      case 31: nBytes = 4; break;
      case 9:
        throw new UnsupportedDataTypeException(DT.toName((short)9));
      default:
        throw new UnsupportedDataTypeException();
      }

      // CC25 programs address a variable by its 16-bit size followed by one 32-bit offset, symbol
      // value plus index. Other programs send index, size and symbol as three 16-bit words; symbol
      // 0x1234, index 3 and 2 bytes give 03 00 02 00 34 12.
      if (progInfo.isCC25())
      {
      	int offset = symValue + addrIndex;
         request[msglen++] = (byte)nBytes;
         request[msglen++] = (byte)(nBytes >> 8);
         request[msglen++] = (byte)offset;
         request[msglen++] = (byte)(offset >> 8);
         request[msglen++] = (byte)(offset >> 16);
         request[msglen++] = (byte)(offset >> 24);
      }
      else
      {
         request[msglen++] = (byte)addrIndex;
         request[msglen++] = (byte)(addrIndex >> 8);
         request[msglen++] = (byte)nBytes;
         request[msglen++] = (byte)(nBytes >> 8);
         request[msglen++] = (byte)symValue;
         request[msglen++] = (byte)(symValue >> 8);
      }
    }

    // Process the transaction (note: returns error if non-zero status).
    int error = ProcessXact();
    // On error nothing is parsed, so the value arrays keep whatever they held before.
    if (error != 0)
      return error;

    // Parse values from response (little-endian).
    for (int i = MBAP_HDRSIZE, m = 0; m < nVars; m++) {
      // Values lie back to back from respData[6], each as wide as in the request, and only element
      // 0 of each value array is set. Types 3, 5, 26, 29, 7, 10, 30 and 31 are zero-extended;
      // types 4, 22 and 6 keep their sign. For example, bytes FE FF give -2 as type 4 but 65534 as
      // type 5.
      switch (addresses[m].idDataType) {
      case 1:
      case 27:
      case 28:
        ((boolean[])objArr[m])[0] = respData[i++] != 0;
        break;
      case 2:
        ((byte[])objArr[m])[0] = respData[i++];
        break;
      case 3:
        ((short[])objArr[m])[0] = (short)(respData[i++] & ((1 << Byte.SIZE) - 1));
        break;
      case 4:
      case 22:
        ((short[])objArr[m])[0] =
          (short)((respData[i+1] << (Byte.SIZE)) |        // hi byte
           (respData[i] & ((1 << (Byte.SIZE)) - 1))); // lo byte
        i += 2;
        break;
      case 5:
      case 26:
      case 29:
        ((int[])objArr[m])[0] = ((respData[i+1] & ((1 << Byte.SIZE) - 1))
                               << (Byte.SIZE)) |
                               (respData[i] & ((1 << Byte.SIZE) - 1));
        i+=2;
        break;
      case 6:
        ((int[])objArr[m])[0] =
          (respData[i+3] << (3 * Byte.SIZE)) |
          ((respData[i+2] & ((1 << Byte.SIZE) - 1)) << (2 * Byte.SIZE)) |
          ((respData[i+1] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
          (respData[i] & ((1 << Byte.SIZE) - 1));
        i+=4;
        break;
      case 7:
      case 10:
      case 30:
      case 31:
        ((long[])objArr[m])[0] = ((long)(respData[i+3] & ((1 << Byte.SIZE) - 1)) << (3 * Byte.SIZE)) |
                                 ((long)(respData[i+2] & ((1 << Byte.SIZE) - 1)) << (2 * Byte.SIZE)) |
                                 ((long)(respData[i+1] & ((1 << Byte.SIZE) - 1)) << Byte.SIZE) |
                                 ((long)(respData[i] & ((1 << Byte.SIZE) - 1)));
	i+=4;
	break;
      case 8:
        ((float[])objArr[m])[0] = Float.intBitsToFloat(
          (respData[i+3] << (3 * Byte.SIZE)) |
          ((respData[i+2] & ((1 << Byte.SIZE) - 1)) << (2 * Byte.SIZE)) |
          ((respData[i+1] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
          (respData[i] & ((1 << Byte.SIZE) - 1)));
        i+=4;
        break;
      // Types outside these cases consume no bytes; the size switch above has already refused
      // them.
      default:        break;
      }
    }
    return 0;
  }

  /**
   * Writes one symbolic variable, with dataset 6 for CC25 programs or 3 otherwise. Only element 0
   * of the value array is sent.
   */
  private synchronized int SetVar984(int symValue, int addrIndex, short dataType,
                              byte slave, Object objArr)
           throws IOException, FCIOException {
    if (!isSymbolTableOK())
      throw new InvalidSymbolTableException();

    // Compute number of bytes to transfer.
    int nBytes;
    switch (dataType) {
    case 1:
    case 2:
    case 3:
    case 27:
    case 28: nBytes = 1; break;
    case 4:
    case 5:
    case 22:
    case 26:
    case 29: nBytes = 2; break;
    case 6:
    case 7:
    case 8:
    case 10:
    case 30:
    case 31: nBytes = 4; break;
    case 9:
      throw new UnsupportedDataTypeException(DT.toName((short)9));
    default:
      throw new UnsupportedDataTypeException();
    }

    ProgInfo984 progInfo = (ProgInfo984)getVerInfo();
    byte[] cookie = progInfo.cookie;
    int nVars = 1;
    byte funcCode = 42;

    // Compute length of the PDU for this write-variable transaction.
    byte pdulen = (byte)(1 + (MBAP_HDRSIZE + 5) + cookie.length + (nBytes * nVars));

    // Get room for a write variables request.
    PackRequestHeader(pdulen, funcCode, slave);

    // Pack rest of request (after length and function code).
    request[msglen++] = (byte)(pdulen - 3);

    // Pack Dataset ID.
    request[msglen++] = (byte)(progInfo.isCC25() ? 6 : 3) ;
    // The length above is 1 + (6 + 5) + cookie + value: unit ID, function, length byte, dataset,
    // 2-byte count and 6-byte descriptor make 12. A 10-byte cookie and a 4-byte value give 26,
    // with 23 in the length byte.
    System.arraycopy(cookie, 0, request, msglen, cookie.length);
    msglen += cookie.length;

    // Pack number of Access Variables in the request.
    request[msglen++] = (byte)nVars;
    request[msglen++] = (byte)(nVars >> 8);

    // Pack Access Variables in the request.
    if (progInfo.isCC25())
    {
      // The descriptor layout matches the one GetVars984 sends.
      int offset = symValue + addrIndex;
      request[msglen++] = (byte)nBytes;
      request[msglen++] = (byte)(nBytes >> 8);
      request[msglen++] = (byte)offset;
      request[msglen++] = (byte)(offset >> 8);
      request[msglen++] = (byte)(offset >> 16);
      request[msglen++] = (byte)(offset >> 24);
    }
    else
    {
      request[msglen++] = (byte)addrIndex;
      request[msglen++] = (byte)(addrIndex >> 8);
      request[msglen++] = (byte)nBytes;
      request[msglen++] = (byte)(nBytes >> 8);
      request[msglen++] = (byte)symValue;
      request[msglen++] = (byte)(symValue >> 8);
    }

    // Pack the data values (little-endian).
    int index = 0;
    // Value bytes follow the descriptor little-endian, sized by nBytes. Type 3 sends the low byte
    // of the short, types 5, 26 and 29 the low 16 bits of the int, and types 7, 10, 30 and 31 the
    // low 32 bits of the long.
    switch (dataType) {
    case 1:
    case 27:
    case 28: request[msglen++] = (byte)
                    (((boolean[])objArr)[index++] ? 1 : 0);
              break;

    case 2:
            request[msglen++] = ((byte[])objArr)[index++];
            break;

    case 3:
            request[msglen++] = (byte)((short[])objArr)[index++];
            break;

    case 4:
    case 22:
      {
      short val = ((short[])objArr)[index++];
      request[msglen++] = (byte)val;
      request[msglen++] = (byte)(val >> 8);
      break;
    }
    case 5:
    case 26:
    case 29:
      {
        int val = ((int[])objArr)[index++];
        request[msglen++] = (byte)val;
        request[msglen++] = (byte)(val >> 8);
        }
        break;

    case 6:
      {
        int val = ((int[])objArr)[index++];
        request[msglen++] = (byte)val;
        request[msglen++] = (byte)(val >> Byte.SIZE);
        request[msglen++] = (byte)(val >> (2 * Byte.SIZE));
        request[msglen++] = (byte)(val >> (3 * Byte.SIZE));
        }
        break;

      case 8:
                {
                // A float goes out as its IEEE 754 bit pattern, low byte first.
                int intBits = Float.floatToIntBits(((float[])objArr)[index++]);
                request[msglen++] = (byte)(intBits);
                request[msglen++] = (byte)(intBits >> Byte.SIZE);
                request[msglen++] = (byte)(intBits >> (2 * Byte.SIZE));
                request[msglen++] = (byte)(intBits >> (3 * Byte.SIZE));
                }
                break;
        case 7:
        case 10:
        case 30:
        case 31:
        	{
        	int val = (int)((long[])objArr)[index++];
        	request[msglen++] = (byte)val;
        	request[msglen++] = (byte)(val >> Byte.SIZE);
        	request[msglen++] = (byte)(val >> (2 * Byte.SIZE));
        	request[msglen++] = (byte)(val >> (3 * Byte.SIZE));
      }
        	break;
        default:
        	break;
    }

    // Process transaction, set global errorCode.
    return ProcessXact();
  }

  /**
   * Reads one contiguous run of a single reference type that covers every request in the batch. It
   * fetches the run in chunks the device accepts, collects the data in totalResp and then slices
   * each request's values out of it. addresses[0] must hold the lowest offset, because the run
   * starts there.
   */
  private synchronized int GetRefs984(GetRefRequest[] getRefRequests, Address984[] addresses,
                               Object[] objArr)
           throws IOException, FCIOException {

    // Find the highest register/bit covered by the requests.
    byte idRefType = addresses[0].idRefType;
    int symValue = addresses[0].idSymbol;   // Has symbolic offset?
    int addrIndex = addresses[0].offset;
    // Highest unit offset reached by any request, counted in registers for word spaces and in bits
    // for 0x and 1x.
    int maxOffset = 0;
    for (int r = 0; r < getRefRequests.length; r++) {
      short dataType = addresses[r].idDataType;
      // Each request's data type is checked against the first address's reference type, not
      // against its own.
      checkRefType(idRefType, dataType);
      // Symbolic means a non-zero symbol on a non-memory reference. Such a value carries one extra
      // leading count byte, which widens its span.
      boolean symbolic = (addresses[r].idSymbol != 0
                          && addresses[r].idRefType != Address984.refMem );
      short quantity = getRefRequests[r].getQuantity();

      // Quantity becomes a count of units. Byte and string types pack two per register, rounding
      // up; 16-bit types take one register, 32-bit types two, and bits one each. Type 2 with
      // quantity 5 and a symbol becomes 6 bytes, then 3 registers; type 6 with quantity 3 becomes
      // 6 registers.
      switch (dataType) {
      case 1:
      case 27:
      case 28: break;      // No adjustment.
      case 2:
      case 3:
      case 9:             // Odd rounded up, even rounded down.
         if (symbolic)    // Describes symbolic count byte.
    	   quantity++;
         quantity = (short)((quantity + 1) / 2);  // Compute # of words.
         break;

      case 4:
      case 5:
      case 22:
      case 26:
      case 29:
    	if (symbolic)    // Describes symbolic count byte.
    	  quantity++;
        break;

      case 6:
      case 7:
      case 8:
      case 10:
      case 30:
      case 31:
         quantity *= 2;    // Two registers per value.
         if (symbolic)     // Describes symbolic count byte.
           quantity++;
         break;
      default:
         throw new UnsupportedDataTypeException();
      }
      // For example, offset 100 with 6 units reaches offset 105.
      int newMaxOffset = (addresses[r].offset + quantity) -1;
      if (newMaxOffset > maxOffset)
        maxOffset = newMaxOffset;
    }

    // Compute some function-specific parameters...
    int bankID = 0, spuMax, nBytes, funcCode;
    // minOffset is the wire address of the first unit. 1-based references become 0-based, so 4x
    // offset 1 goes out as 0.
    int minOffset;
    switch (idRefType) {
    case Address984.ref0x:
      nBytes = 6;
      spuMax = 2000;
      funcCode = 1;
      minOffset = addrIndex - 1;
      break;
    case Address984.ref1x:
      nBytes = 6;
      spuMax = 2000;
      funcCode = 2;
      minOffset = addrIndex - 1;
      break;
    case Address984.ref3x:
      nBytes = 6;
      spuMax = 124;
      funcCode = 4;
      minOffset = addrIndex - 1;
      break;
    case Address984.ref4x:
      nBytes = 6;
      spuMax = 124;
      funcCode = 3;
      minOffset = addrIndex - 1;
      break;
    case Address984.ref6x:
      nBytes = 10;
      spuMax = 124;
      funcCode = 20;
      // 6x splits the offset into a file number and a record within that file, so offset 23456
      // gives file 3, record 3456.
      bankID = 1 + (addrIndex / 10000);
      minOffset = (addrIndex % 10000);
      break;
    case Address984.refMem:
      nBytes = 8;
      spuMax = 123;
      funcCode = 126;
      // Memory reads send the offset unchanged and limit a chunk to 123 registers.
      minOffset = addrIndex;
      break;
    default:
      throw new IllegalReferenceTypeException(
              "UnknownType");
    }

    // Compute total requirement; issue commands in spuMax quantities.
    short spuReq = (short)((maxOffset - addrIndex) + 1);
    // spuReq spans from the first address to maxOffset inclusive, so 100 to 105 gives 6. It is
    // fetched in chunks of at most spuMax; 300 holding registers go out as 124, 124 and 52.
    short spuSize;

    // Get the input data in chunks of spuMax or less.
    int dataStart, dataLen, i;
    // i is the write position in totalResp, so each chunk's data lands right after the previous
    // chunk's. A bit chunk of 2000 is exactly 250 bytes, so bit positions stay continuous across
    // chunks.
    for (i = 0; spuReq > 0; ) {
      spuSize = (spuReq > spuMax) ? (short)spuMax : spuReq;
      // The length field is 6 for 0x through 4x (unit, function, address, count), 10 for 6x and 8
      // for memory.
      PackRequestHeader((short)nBytes, (byte)funcCode,
		read_unitID(getRefRequests[0]));

      switch (idRefType) {
         // Standard Modbus read of coils (1) or discrete inputs (2) with big-endian start and
         // count. The reply carries one bit per item, rounded up to whole bytes, after unit,
         // function and byte count.
         case Address984.ref0x:
         case Address984.ref1x:
           request[msglen++] = (byte)(minOffset >> 8);
           request[msglen++] = (byte)minOffset;
           request[msglen++] = (byte)(spuSize >> 8);
           request[msglen++] = (byte)spuSize;

           dataStart = 3;
           dataLen = (spuSize + 7) / 8;
           break;

         // Functions 4 and 3 read input or holding registers. The reply carries two big-endian
         // bytes per register from respData[3].
         case Address984.ref3x:
         case Address984.ref4x:
           request[msglen++] = (byte)(minOffset >> 8);
           request[msglen++] = (byte)minOffset;
           request[msglen++] = (byte)(spuSize >> 8);
           request[msglen++] = (byte)spuSize;

           dataStart = 3;
           dataLen = spuSize * 2;
           break;

         // Function 20 reads file records with one sub-request: byte count 7, reference type 6,
         // file, record and length. The data follows the reply's two length bytes and its
         // reference type, at respData[5].
         case Address984.ref6x:
           request[msglen++] = 7;
           request[msglen++] = 6;
           request[msglen++] = (byte)(bankID >> 8);
           request[msglen++] = (byte)bankID;
   		   request[msglen++] = (byte)(minOffset >> 8);
   		   request[msglen++] = (byte)minOffset;
   		   request[msglen++] = (byte)(spuSize >> 8);
   		   request[msglen++] = (byte)spuSize;

   		   dataStart = 5;
           dataLen = 2 * spuSize;
           break;
 
        // The memory request carries the chunk size and the low byte of symValue, then a
        // big-endian offset. Its data starts at respData[8].
        case Address984.refMem:
           request[msglen++] = 5;
           request[msglen++] = 3;
           request[msglen++] = (byte)spuSize;
           request[msglen++] = (byte)symValue;
           request[msglen++] = (byte)(minOffset >> 8);
           request[msglen++] = (byte)minOffset;

           dataStart = 8;
           dataLen = 2 * spuSize;
           break;
        default:         // Invalid Reference Type...
           dataStart = 0;
           dataLen = 0;
           break;
      }

      // Process the transaction (note: returns error if non-zero status).
      int error = ProcessXact();
      // An error ends the whole read; data from chunks already received is not delivered.
      if (error != 0)
        return error;

      // Copy the data into the receive buffer
      System.arraycopy(respData, dataStart, totalResp, i, dataLen);
      i += dataLen;
      spuReq -= spuSize;
      // Advances the device address so the next chunk continues where this one stopped.
      minOffset += spuSize;
    }

    // Parse the data and munge it into the user's object array(s).
    byte bitMask;
    // addr is the request's distance in units from the start of the run. For bits that is its bit
    // position in totalResp; word spaces double it below to get a byte index.
    for (int r = 0, addr; r < getRefRequests.length; r++) {
      addr = addresses[r].offset - addrIndex;  // Position of the value in totalResp.
      switch (idRefType) {
         case Address984.ref0x:            // Parse bit items.
         case Address984.ref1x:
            // Bits are packed least significant first, so unit 10 is bit 2 of byte 1. The loop
            // steps one bit per value and moves to the next byte every 8 bits.
            int byteNum = addr / 8;
            bitMask = (byte)(1 << (addr % 8));
            boolean[] values = (boolean[])(objArr[r]);

            //  Extract value one bit at a time.
            for (int m = 0; m < values.length; m++) {
		addr++;
		values[m] = (0 != (totalResp[byteNum] & bitMask));
		byteNum = addr / 8;
		bitMask = (byte)(1 << (addr % 8));
            }
            break;
         case Address984.ref3x: // Parse register items.
         case Address984.ref4x:
         case Address984.ref6x:
         case Address984.refMem: {
            // Same symbolic rule as in the span pass. Each register sits in totalResp as high byte
            // then low byte, and a symbolic value is read as a byte stream in the order low0,
            // high0, low1, high1, whose first byte is the count.
            boolean symbolic = (addresses[r].idSymbol != 0 &&
                      addresses[r].idRefType != Address984.refMem);
            addr *= 2;   // Two bytes per register.
            switch (addresses[r].idDataType) {
            // Non-symbolic bytes are taken low byte first from each register, addr+1 and then
            // addr. Symbolic reads skip the count byte and give high0, low1, high1, low2; flip
            // tracks which half comes next.
            case 2: {           // Extract 1 byte at a time.
		boolean flip = symbolic;
		byte[] bArr = (byte[])(objArr[r]);
		for (int m = 0; m < bArr.length; m++) {
	          bArr[m] = totalResp[addr + (flip ? 0 : 1)];
		  flip = !flip;
                  if (!flip)       // After the high byte of a register,
                    addr += 2;     // move to the next one.
		}
		}
		break;
            case 3: {
		boolean flip = symbolic;
		short[] sArr = (short[])(objArr[r]);
		for (int m = 0; m < sArr.length; m++) {
	          sArr[m] = (short)(totalResp[addr + (flip ? 0 : 1)]
                                                   & ((1 << Byte.SIZE) - 1));
		  flip = !flip;
                  if (!flip)       // After the high byte of a register,
                    addr += 2;     // move to the next one.
		}
		}
		break;
            // A non-symbolic 16-bit value is one big-endian register. A symbolic value takes its
            // low byte from the high byte at addr and its high byte from the next register's low
            // byte at addr+3.
            case 4:
            case 22: {
              short[] sArr = (short[])(objArr[r]);
              for (int m = 0; m < sArr.length; m++) {
	        if (symbolic)
                  sArr[m] = (short)((totalResp[addr + 3] << (Byte.SIZE))
                       | (totalResp[addr] & ((1 << Byte.SIZE) - 1)));
                else
                  sArr[m] = (short)((totalResp[addr] << (Byte.SIZE))
                       | (totalResp[addr + 1] & ((1 << Byte.SIZE) - 1)));
	        addr += 2;
              }
              }
              break;
            // Same layouts as above, zero-extended into an int, so a non-symbolic register FF FE
            // reads as 65534 rather than -2.
            case 5:
            case 26:
            case 29:
              {
              int[] iArr = (int[])(objArr[r]);
              for (int m = 0; m < iArr.length; m++) {
	        if (symbolic)
                  iArr[m] = ((totalResp[addr + 3] & ((1 << Byte.SIZE) - 1))
                       << (Byte.SIZE)) | (totalResp[addr] & ((1 << Byte.SIZE) - 1));
                else
                  iArr[m] = ((totalResp[addr] & ((1 << Byte.SIZE) - 1))
                       << (Byte.SIZE)) | (totalResp[addr + 1] & ((1 << Byte.SIZE) - 1));
	        addr += 2;
              }
              }
              break;
            case 6:             // Low register holds the low word.
              {
              // Non-symbolic values use two big-endian registers, low word first, so registers
              // 0x5678 then 0x1234 give 0x12345678. Symbolic values take the bytes at addr,
              // addr+3, addr+2 and addr+5 as the value, low byte first.
              int[] iArr = (int[])(objArr[r]);
              for (int m = 0; m < iArr.length; m++) {
	        if (symbolic)
                  iArr[m] = (totalResp[addr + 5] << (3 * Byte.SIZE)) |
                      ((totalResp[addr + 2] & ((1 << Byte.SIZE) - 1)) << (2 * Byte.SIZE)) |
                      ((totalResp[addr + 3] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
                      (totalResp[addr] & ((1 << Byte.SIZE) - 1));
                else
                  iArr[m] = (totalResp[addr + 2] << (3 * Byte.SIZE)) |
                      ((totalResp[addr + 3] & ((1 << Byte.SIZE) - 1)) << (2 * Byte.SIZE)) |
                      ((totalResp[addr] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
                      (totalResp[addr + 1] & ((1 << Byte.SIZE) - 1));
	        addr += 4;
              }
              }
              break;
            // Same two layouts as type 6, zero-extended into a long.
            case 7:
            case 10:
            case 31:
                   {
                   long[] lArr = (long[])(objArr[r]);
                   for (int m = 0; m < lArr.length; m++) {
                   	if (symbolic)
              	  lArr[m] = ((long)(totalResp[addr + 5] & ((1 << Byte.SIZE) - 1))
                      << (3 * Byte.SIZE)) |
                      ((long)(totalResp[addr + 2] & ((1 << Byte.SIZE) - 1))
                      << (2 * Byte.SIZE)) |
                      ((long)(totalResp[addr + 3] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
                      ((long)(totalResp[addr + 0] & ((1 << Byte.SIZE) - 1)));
                   	  	else
                   	  		lArr[m] = ((long)(totalResp[addr + 2] & ((1 << Byte.SIZE) - 1))
      	                      << (3 * Byte.SIZE)) |
      	                      ((long)(totalResp[addr + 3] & ((1 << Byte.SIZE) - 1))
      	                      << (2 * Byte.SIZE)) |
      	                      ((long)(totalResp[addr + 0] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
      	                      ((long)(totalResp[addr + 1] & ((1 << Byte.SIZE) - 1)));
      	                  addr += 4;
                   	}
                   }
                   break;
                   
            // Same two layouts, with the 32 bits read as a float bit pattern.
            case 8:
                   {
                   float[] fArr = (float[])(objArr[r]);
                   for (int m = 0; m < fArr.length; m++) {
                   	if (symbolic)
              	  fArr[m] =
                    Float.intBitsToFloat((totalResp[addr + 5] << (3 * Byte.SIZE)) |
                      ((totalResp[addr + 2] & ((1 << Byte.SIZE) - 1)) << (2 * Byte.SIZE)) |
                      ((totalResp[addr + 3] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
                      ((totalResp[addr + 0] & ((1 << Byte.SIZE) - 1))));
                   	  	else
                   	  	  fArr[m] = Float.intBitsToFloat(
                   	  		      (totalResp[addr + 2] << (3 * Byte.SIZE)) |
                   	                      ((totalResp[addr + 3] & ((1 << Byte.SIZE) - 1)) << (2 * Byte.SIZE)) |
                   	                      ((totalResp[addr + 0] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
                   	                      ((totalResp[addr + 1] & ((1 << Byte.SIZE) - 1))));
                      addr += 4;
                      }
                }
                break;
            case 9:           // Skip over symbolic part.
              {
              if (symbolic)
                addr++;
              byte[] obj = (byte[])objArr[r];
              // Copies raw bytes in register order without swapping. The caller's array length
              // sets how many bytes are copied, starting at the run's byte index.
              System.arraycopy(totalResp, addr, obj, 0, obj.length);
              }
              break;
            // Decoded like type 7 first, then rearranged.
            case 30:
                   {
                   long[] lArr = (long[])(objArr[r]);
                   for (int m = 0; m < lArr.length; m++) {
                   	if (symbolic)
              	  lArr[m] = ((long)(totalResp[addr + 5] & ((1 << Byte.SIZE) - 1))
                      << (3 * Byte.SIZE)) |
                      ((long)(totalResp[addr + 2] & ((1 << Byte.SIZE) - 1))
                      << (2 * Byte.SIZE)) |
                      ((long)(totalResp[addr + 3] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
                      ((long)(totalResp[addr + 0] & ((1 << Byte.SIZE) - 1)));
                   	  	else
                   	  		lArr[m] = ((long)(totalResp[addr + 2] & ((1 << Byte.SIZE) - 1))
      	                      << (3 * Byte.SIZE)) |
      	                      ((long)(totalResp[addr + 3] & ((1 << Byte.SIZE) - 1))
      	                      << (2 * Byte.SIZE)) |
      	                      ((long)(totalResp[addr + 0] & ((1 << Byte.SIZE) - 1)) << (Byte.SIZE)) |
      	                      ((long)(totalResp[addr + 1] & ((1 << Byte.SIZE) - 1)));
      	                  addr += 4;
                      // Rearrange the value: low byte moves up, high word moves down.
                      long highWord = lArr[m] >> 16;
                      // The result is the low byte moved to bits 16 to 23 plus the upper 16 bits,
                      // and bits 8 to 15 are dropped: 0x12345678 becomes 0x780000 + 0x1234 =
                      // 0x781234.
                      lArr[m] = ((lArr[m] & 0xffL) << 16) + highWord;
                   	}
                   }
                   break;
            default:
              break;
            }
            }
            break;
         default:         // Unknown...
            break;
      }
   }
   // Zero means every chunk succeeded and the values were sliced into the caller's arrays.
   return 0;
}

   /** Set one reference **/
   private synchronized int SetRef984(byte idRefType, int symValue, int addrIndex, short spuReq,
                              short dataType, byte slave, Object objArr)
           throws IOException, FCIOException {
      checkRefType(idRefType, dataType);
      boolean symbolic = (symValue != 0 && idRefType != Address984.refMem);  // Has symbolic offset?
      // A single byte must not overwrite the other half of its register, which is why it uses the
      // mask write.
      if (spuReq == 1 && (dataType == 2 || dataType == 3)) {
         return SetByteRef984(idRefType, symbolic, addrIndex, dataType, slave, objArr);
      }
      if (symbolic)
         throw new UnsupportedAddressException("OffsetAddress");

      // Compute some function-specific parameters...
      int bankID, packSize, funcCode;
      // Functions per writable space: 15 writes coils and 16 writes holding registers, with
      // 1-based addresses shifted to 0-based; 21 writes file records using the same 6x file/record
      // split as GetRefs984. 1x and 3x cannot be written, and memory writes are not supported.
      switch (idRefType) {
        case Address984.ref0x:
          packSize = 800;
          funcCode = 15;
          bankID = 0;
          addrIndex--;
          break;
        case Address984.ref1x:
        case Address984.ref3x:
          throw new IllegalReferenceTypeException("IllegalWrite");
        case Address984.ref4x:
          packSize = 100;
          funcCode = 16;
          bankID = 0;
          addrIndex--;
          break;
        case Address984.ref6x:
          packSize = 120;
          funcCode = 21;
          bankID = 1 + (addrIndex / 10000);
          addrIndex %= 10000;
          break;
        case Address984.refMem:
          throw new com.prinofen.factorycast.comm.UnsupportedOperationException();
        default:
          throw new IllegalReferenceTypeException("UnknownType");
      }

      // Compute total units to transfer; issue commands in packSize units.
      short nUnits;
      // nUnits counts bits for 0x and registers otherwise. Byte and string types pack two per
      // register, rounding up, and 32-bit types need two registers each; 5 bytes give 3 registers
      // and 4 floats give 8.
      switch (dataType) {
        case 1:
        case 4:
        case 5:
        case 22:
        case 26:
        case 27:
        case 28:
        case 29:
           nUnits = spuReq;
           break;
        case 2:
        case 3:
        case 9:
           nUnits = (short)((spuReq + 1) / 2);
           break;
        case 6:
        case 7:
        case 8:
        case 10:
        case 30:
        case 31:
           nUnits = (short)(spuReq * 2);
           break;
        default:
          throw new UnsupportedDataTypeException();
        }

      // objPos is the next unused element of the caller's array and carries over from one chunk to
      // the next.
      int objPos = 0;
      // Send the output data in chunks of packSize or less.
      while (nUnits > 0) {
         // Both register chunk sizes are even, so a chunk never splits a 32-bit value; a 0x chunk
         // is 800 bits, or 100 bytes.
         short spuSize = (nUnits > packSize) ?
                    (short)packSize : nUnits;
         short nBytes;
	    // For 0x and 4x, 7 covers unit, function, address, count and byte count, so 10 coils need
	    // 7 + 2 = 9. For 6x, the byte count is replaced by length, reference type and file number,
	    // giving 10.
	    switch (idRefType) {
	 	   case Address984.ref0x:
	 		 nBytes = (short)(7 + (spuSize + 7) / 8);
	 		 break;
	 	   case Address984.ref4x:
	 		 nBytes = (short)(7 + spuSize * 2);
	 		 break;
		   case Address984.ref6x:
			 nBytes = (short)(10 + spuSize * 2);
			 break;
		   default:
			 nBytes = 0;
			 break;
		}
         PackRequestHeader(nBytes, (byte)funcCode, slave);

    	// Pack rest of request (after length and function code).
		if(idRefType == Address984.ref6x)
		{
		   // The request data length after this byte, reference type 6 and the file number come
		   // before the record address and count, which every space writes below.
		   request[msglen++] = (byte)(nBytes - 3);
		   request[msglen++] =  6;  // (ref type ?)
		   request[msglen++] = (byte)(bankID >> 8);
		   request[msglen++] = (byte)bankID;
		}
    	request[msglen++] = (byte)(addrIndex >> 8);
        request[msglen++] = (byte)addrIndex;
        request[msglen++] = (byte)(spuSize >> 8);
        request[msglen++] = (byte)spuSize;

    	// Pack the data values.
    	int bits;
    	switch (idRefType) {
         case Address984.ref0x: {                     // Bit transfer items
            // Coils pack least significant bit first, 8 per byte, with a partial last byte. 10
            // coils give one whole byte and 2 extra bits, so the byte count is 2.
            request[msglen++] = (byte)(nBytes - 7);   // Byte count
            int nWholeByte = spuSize / 8;
            int nMoreBits  = spuSize % 8;
            boolean[] bArr = (boolean[])objArr;
            for (int m = 0; m < nWholeByte; m++) {
              request[msglen] = 0;
              if (bArr[objPos++])
                request[msglen] |= 1;
              if (bArr[objPos++])
                request[msglen] |= 1 << 1;
              if (bArr[objPos++])
                request[msglen] |= 1 << 2;
              if (bArr[objPos++])
                request[msglen] |= 1 << 3;
              if (bArr[objPos++])
                request[msglen] |= 1 << 4;
              if (bArr[objPos++])
                request[msglen] |= 1 << 5;
              if (bArr[objPos++])
                request[msglen] |= 1 << 6;
              if (bArr[objPos++])
                request[msglen] |= 1 << 7;
              msglen++;
            }
            if (nMoreBits > 0) {
              request[msglen] = 0;
              for (int i = 0; i < nMoreBits; i++) {
                if (bArr[objPos++])
                  request[msglen] |= 1 << i;
              }
              msglen++;
            }
            }
            break;
         case Address984.ref4x:
            request[msglen++] = (byte)(nBytes - 7);   // Byte count
            // fall through
         case Address984.ref6x:
            switch (dataType) {
            // Each register takes two bytes, the first value in the low byte and the second in the
            // high byte; an odd final byte leaves the high byte 0. Bytes a, b, c go out high byte
            // first as registers [b a] and [0 c].
            case 2: {
		byte[] bArr = (byte[])(objArr);
                for (int m = 0; m < spuSize; m++) {
		  request[msglen + 1] =
                          bArr[objPos++];
                  if (objPos < spuReq) {
                    request[msglen] = bArr[objPos++];
                  } else {
                    request[msglen] = 0;
                  }
                  msglen += 2;
		}
                }
               break;
            case 3: {
		short[] sArr = (short[])(objArr);
                for (int m = 0; m < spuSize; m++) {
		  request[msglen + 1] = (byte)sArr[objPos++];
                  if (objPos < spuReq) {
                    request[msglen] = (byte)sArr[objPos++];
                  } else {
                    request[msglen] = 0;
                  }
                  msglen += 2;
		}
                }
               break;
           // 16-bit values go out big-endian; types 5, 26 and 29 send the low 16 bits of the int.
           case 4:
           case 22: {
		short[] sArr = (short[])(objArr);
                for (int m = 0; m < spuSize; m++) {
		  short val = sArr[objPos++];
                  request[msglen++] = (byte)(val >> 8);
                  request[msglen++] = (byte)val;
		}
                }
               break;
            case 5:
            case 26:
            case 29: {
                int[] iArr = (int[])(objArr);
                for (int m = 0; m < spuSize; m++) {
                  bits = iArr[objPos++];
                  request[msglen++] = (byte)(bits >> 8);
                  request[msglen++] = (byte)bits;
                }
              }
              break;
            case 6: {          // Low word first, each word big-endian.
                int[] iArr = (int[])(objArr);
                // spuSize counts registers, so a chunk carries half as many values; 0x12345678 is
                // sent as 56 78 12 34.
                for (int m = 0; m < spuSize / 2; m++) {
                  bits = iArr[objPos++];
                  request[msglen++] = (byte)(bits >> 8);
                  request[msglen++] = (byte)bits;
                  request[msglen++] = (byte)(bits >> 3*Byte.SIZE);
                  request[msglen++] = (byte)(bits >> 2*Byte.SIZE);
                }
              }
              break;
            // Sends the low 32 bits of each long, in the same word order as type 6.
            case 7:
            case 10:
            case 30:
            case 31:
            	{
                  long[] lArr = (long[])(objArr);
                  for (int m = 0; m < spuSize / 2; m++) {
                    bits = (int)lArr[objPos++];
                    request[msglen++] = (byte)(bits >> 8);
                    request[msglen++] = (byte)bits;
                    request[msglen++] = (byte)(bits >> 3*Byte.SIZE);
                    request[msglen++] = (byte)(bits >> 2*Byte.SIZE);
                  }
                }
                break;
            // Sends each float's bit pattern in the same word order as type 6.
            case 8: {
                float[] fArr = (float[])(objArr);
                for (int m = 0; m < spuSize / 2; m++) {
                  bits = Float.floatToIntBits(fArr[objPos++]);
                  request[msglen++] = (byte)(bits >> Byte.SIZE);
                  request[msglen++] = (byte)bits;
                  request[msglen++] = (byte)(bits >> 3*Byte.SIZE);
                  request[msglen++] = (byte)(bits >> 2*Byte.SIZE);
                }
              }
              break;
            case 9: {
		// Strings copy raw bytes, two per register. When the chunk reaches past the caller's
		// spuReq bytes, one byte fewer is copied and the last byte is zeroed, so a 5-byte string
		// fills 3 registers ending in 0.
		int strLen = spuSize * 2;
		byte[] bArr = (byte[])(objArr);

                 if (strLen + objPos > spuReq) {  // remainder?
		   strLen--;
                   System.arraycopy(bArr, objPos, request, msglen, strLen);
                   msglen += spuSize * 2;
		   request[msglen - 1] = 0;
                 } else {
                   System.arraycopy(bArr, objPos, request, msglen, strLen);
                   msglen += spuSize * 2;
                 }
		 objPos += strLen;
                }
               break;
            default:
               break;
            }
            break;
         default:
            break;
      	}
         int error = ProcessXact();
         // A failed chunk stops the write and returns its code; earlier chunks have already been
         // sent.
         if (error != 0)
         return error;

         // Update counters for next block.
         nUnits -= spuSize;
         // Registers and coils both advance by the chunk size, which keeps the device address in
         // step with objPos.
         addrIndex += spuSize;
      }
      return 0;
   }

   /** Set a single byte item **/
   private synchronized int SetByteRef984(byte idRefType, boolean symbolic, int addrIndex,
                                       short dataType, byte slave, Object objArr)
           throws IOException, FCIOException {

      // Verify appropriate reference type.
      if (idRefType != Address984.ref4x)
        throw new IllegalReferenceTypeException("IllegalWrite");

      // Compute some function-specific parameters...
      int funcCode, nBytes, sval, andMask;
      // Function 22 is the Modbus mask write: the register becomes (current AND andMask) OR
      // (orValue AND NOT andMask). nBytes 8 covers unit, function, address, AND mask and OR value.
      funcCode = 22;
         nBytes = 8;
         // Turns the 1-based 4x address into the 0-based wire address.
         addrIndex--;
         sval = 0;
         switch (dataType) {
         case 2:
           sval = ((((byte[])objArr)[0] & ((1 << Byte.SIZE) - 1) ));
           break;
         case 3:
           sval = (((short[])objArr)[0] & ((1 << Byte.SIZE) - 1));
           break;
         default:
           break;
         }
         // A symbolic byte lives in the high half of the register, matching the read path, so the
         // value moves up and the mask keeps the low byte. Otherwise the low byte changes; 0x41
         // non-symbolic sends mask FF00 and value 0041.
         if (symbolic)
           sval = sval << 8;
         // Keep the other byte of the register.
         andMask = symbolic ? 0x00FF : 0xFF00;

      // Get request bytes.
         PackRequestHeader((short)nBytes, (byte)funcCode, slave);

      // Pack rest of request.

      request[msglen++] = (byte)(addrIndex >> 8);
      request[msglen++] = (byte)addrIndex;
      request[msglen++] = (byte)(andMask >> 8);
      request[msglen++] = (byte)andMask;
      request[msglen++] = (byte)(sval >> 8);
      request[msglen++] = (byte)sval;
 
         return ProcessXact();
       }

  /**
   * Starts every request. It increments the transaction ID (a short, so it wraps through negative
   * values), resets msglen, then writes the big-endian MBAP header and the function code. pdulen
   * must count the unit ID, the function code and every data byte the caller appends.
   */
  private void PackRequestHeader(short pdulen, byte funcCode, byte slave) {
    xactID++;
    msglen = 0;
    request[msglen++] = (byte)(xactID >> Byte.SIZE);
    request[msglen++] = (byte)xactID;
    request[msglen++] = 0;      // Protocol ID word
    request[msglen++] = 0;
    request[msglen++] = (byte)(pdulen >> Byte.SIZE);  // PDU length word
    request[msglen++] = (byte)pdulen;    // (sizeof PDU)
    request[msglen++] = slave;

    request[msglen++] = funcCode;
  }

  /**
   * Sends msglen bytes of request and reads one reply: a 6-byte MBAP header, then exactly the
   * length it announces into respData. That puts the unit ID at respData[0] and the function code
   * at respData[1].
   */
  private int ProcessXact() throws IOException, FCIOException {
        // Process transaction.
    try
    {

    	output.write(request, 0, msglen);

        // Read MBAP response header.
        int nactual = input.readNBytes(respHdr, 0, respHdr.length);

        // A short header read ends the exchange: zero bytes is reported as EOF, a partial header
        // as incomplete.
        if (nactual != respHdr.length)
           if (nactual == 0)
           throw new MBAPReadException("EOFMBAP");
           else
           throw new MBAPReadException("IncompleteMBAP");

        // Parse MBAP header; check if we're in sync with the PDU stream.
        short resp_pTID = (short)(respHdr[0] << Byte.SIZE |
        	respHdr[1] & ((1 << Byte.SIZE) - 1));
        // The length field is read unsigned. A reply with another transaction ID, or longer than
        // respData, throws, because the reply stream is then out of step with the requests.
        int len = ((respHdr[4] << Byte.SIZE) |
        	respHdr[5] & ((1 << Byte.SIZE)-1)) & ((1 << 2 * Byte.SIZE) -1);

        if (xactID != resp_pTID)
           throw new MBAPReadException("BadMBAP");

        if (len > respData.length)
           throw new MBAPReadException("BadMBAP");

        // Read the rest of the PDU into response data buffer.
        nactual = input.readNBytes(respData, 0, len);

        if (nactual != len)
           if (nactual == 0)
           throw new MBAPReadException("EOFMBUS");
           else
           throw new MBAPReadException("IncompleteMBUS");

     }
     catch (IOException ioexcept)
     {
         // Any I/O or protocol failure is logged, reset() is called, and the same exception is
         // rethrown, so callers see a throw rather than a code.
         System.out.println("IOException processing Modbus transaction: " +
		ioexcept.getMessage());
         System.out.println("Resetting connection to PLC!");
         reset();
         throw ioexcept;
     }
     catch (FCIOException fcioexcept)
     {
         System.out.println("FCIOException processing Modbus transaction: " +
		fcioexcept.getMessage());
         System.out.println("Resetting connection to PLC!");
         reset();
         throw fcioexcept;
     }

    // Detect error response exception.
    if ((respData[1] & 0x80) != 0)
      return getModbusError(respData[2] & ((1 << Byte.SIZE) - 1));
    else if (respData[1] == 126
      && (respData[3] & 0x80) != 0)
      return getProgramError(respData[4] & ((1 << Byte.SIZE) - 1));
    else if (respData[1] == 42
      && (respData[4] != 0 || respData[5] != 0))
      return getIECError(((respData[5] & ((1 << Byte.SIZE) - 1)) << Byte.SIZE) |
                          (respData[4] & ((1 << Byte.SIZE) - 1)));

    // Reached when none of the error tests above matched. Those tests map a reply to a code: a set
    // high bit in the function code gives the Modbus exception code plus 0. Function 126 with bit
    // 7 of respData[3] gives respData[4] plus 256. Function 42 with a non-zero little-endian word
    // at respData[4..5] gives that word plus 512, so 02 01 gives 770.
    return 0;
  }

  /**
   * The three bases split codes into ranges: Modbus exceptions from 0, program errors from 256 and
   * IEC errors from 512.
   */
  private static final int getModbusError(int exceptionCode) {
    return MBUS_ERR_BASE + exceptionCode;
  }

  private static final int getProgramError(int exceptionCode) {
    return PGM_ERR_BASE + exceptionCode;
  }

  private static final int getIECError(int exceptionCode) {
    return IEC_ERR_BASE + exceptionCode;
  }
}
