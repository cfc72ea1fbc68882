/*
 * Stands in for a Quantum PLC's Ethernet module, for the tests and the README's example.
 * It is not part of the product: it answers Modbus TCP on port 502 of a loopback address and
 * keeps the PLC's memory, which tests may set directly; FTP on port 21 (MockFtpServer) serves
 * the symbol table's namespace file to the user wddiag. Function 42 reads the program's cookie and
 * reads and writes its variables. Function 8 sub-function 21 gives its Ethernet statistics.
 */
package plcstub;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class QuantumStandIn
{
	/** 0x, 1x, 3x and 4x references, 0-based as on the wire */
	public final boolean[] coils = new boolean[65536], inputs = new boolean[65536];
	public final short[] inputRegisters = new short[65536], holdingRegisters = new short[65536];
	/** 6x extended memory: bank (file number) 1 is extended[0] */
	public final short[][] extended = new short[10][10000];
	/** memory segments of function 126 */
	public final short[][] segments = new short[16][65536];
	/** a write to coil n or holding register n also shows in input bit n or input register n */
	public boolean wired;
	/** answers arrive in three TCP segments that split the header and the PDU, as over a slow network */
	public boolean segmented;
	/** the unit id of the last request */
	public int unit;

	/** the program: null for none (function 42 then answers exception 1) */
	public String programName = "DEMO";
	public long timeStamp = 1234567;
	public int checkSum = 12;
	/** a CC20 program addresses a variable by symbol id and index, a CC25 one by byte offset */
	public boolean cc20;
	/** the program's variables: a CC20 symbol id n starts at byte 4 * n */
	public final byte[] variables = new byte[65536];

	/** the Ethernet module's MAC address: null for a device without Ethernet statistics */
	public byte[] mac = {0x00, 0x00, 0x54, 0x12, 0x34, 0x56};
	/** requests received and answers sent since the statistics were cleared */
	private long received, sent;

	private InetAddress host;
	private ServerSocket modbus;
	private Thread acceptor;
	private Vector connections = new Vector();
	private FakeFtpServer ftp = new FakeFtpServer()
	{
		{
			serverSocketFactory = port -> bind(new ServerSocket(), port);
		}
	};
	private UnixFakeFileSystem files = new UnixFakeFileSystem();

	public QuantumStandIn(String host, String ftpPassword) throws IOException
	{
		this.host = InetAddress.getByName(host);
		ftp.addUserAccount(new UserAccount("wddiag", ftpPassword, "/"));
		ftp.setFileSystem(files);
	}

	/** serves a file over FTP */
	public void addFile(String path, String contents)
	{
		files.add(new FileEntry(path, contents));
	}

	private ServerSocket bind(ServerSocket s, int port) throws IOException
	{
		s.setReuseAddress(true);    // a restarted stand-in binds again at once
		s.bind(new InetSocketAddress(host, port));
		return s;
	}

	public void start() throws IOException
	{
		modbus = bind(new ServerSocket(), 502);
		acceptor = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = modbus.accept();
					connections.addElement(s);
					new Thread(() -> serve(s)).start();
				}
			}
			catch (IOException e) {}    // closed by stop()
		});
		acceptor.start();
		ftp.start();
	}

	/** returns when the port is free again */
	public void stop() throws IOException, InterruptedException
	{
		modbus.close();
		acceptor.join();
		dropConnections();
		ftp.stop();
	}

	/** closes every open connection, as a module that restarts does */
	public void dropConnections() throws IOException
	{
		for (int i = 0; i < connections.size(); i++)
			((Socket)connections.elementAt(i)).close();
		connections.removeAllElements();
	}

	private void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[6];
			while (true)
			{
				in.readFully(header);
				byte[] pdu = new byte[word(header, 4)];
				in.readFully(pdu);
				byte[] answer = answer(pdu);
				byte[] frame = new byte[6 + answer.length];
				System.arraycopy(header, 0, frame, 0, 4);    // transaction id echoed
				frame[4] = (byte)(answer.length >> 8);
				frame[5] = (byte)answer.length;
				System.arraycopy(answer, 0, frame, 6, answer.length);
				if (segmented)
				{
					out.write(frame, 0, 3);
					pause();
					out.write(frame, 3, 6);    // the end of the header, the start of the PDU
					pause();
					out.write(frame, 9, frame.length - 9);
				}
				else
					out.write(frame);
				synchronized (this)
				{
					sent++;
				}
			}
		}
		catch (IOException e) {}    // closed by the driver or by dropConnections()
	}

	/** answers a PDU (unit id, function code, data) */
	synchronized byte[] answer(byte[] pdu)
	{
		received++;
		unit = pdu[0] & 0xFF;
		try
		{
			switch (pdu[1])
			{
				case 8:
					return statistics(pdu);
				case 20:
				case 21:
					return extended(pdu);
				case 126:
					return segment(pdu);
				case 42:
					return program(pdu);
				case 1:
				case 2:
				case 3:
				case 4:
				case 15:
				case 16:
				case 22:
					return direct(pdu);
				default:
					return exception(pdu, 1);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return exception(pdu, 2);
		}
	}

	/** 0x, 1x, 3x and 4x: functions 1, 2, 3, 4, 15, 16 and 22 */
	private byte[] direct(byte[] pdu)
	{
		ByteArrayOutputStream a = start(pdu);
		// The count is never checked here; a Modbus server answers exception 3 for more than 2000
		// bits (functions 1, 2), 125 registers (3, 4), 1968 coils (15) or 123 registers (16), or
		// for a byte count that does not match, while this stub serves any count that fits the
		// arrays.
		int addr = word(pdu, 2), count = word(pdu, 4);
		switch (pdu[1])
		{
			case 1:
			case 2:
				a.write((count + 7) / 8);
				for (int i = 0; i < count; i += 8)
				{
					int b = 0;
					for (int j = 0; j < 8 && i + j < count; j++)
						if ((pdu[1] == 1 ? coils : inputs)[addr + i + j])
							b |= 1 << j;
					a.write(b);
				}
				break;
			case 3:
			case 4:
				a.write(count * 2);
				for (int i = 0; i < count; i++)
					writeWord(a, (pdu[1] == 3 ? holdingRegisters : inputRegisters)[addr + i]);
				break;
			case 15:
				for (int i = 0; i < count; i++)
					setCoil(addr + i, (pdu[7 + i / 8] & (1 << (i % 8))) != 0);
				a.write(pdu, 2, 4);
				break;
			case 16:
				for (int i = 0; i < count; i++)
					setHolding(addr + i, word(pdu, 7 + 2 * i));
				a.write(pdu, 2, 4);
				break;
			case 22:
				// count is the AND mask, then the OR mask
				setHolding(addr, (holdingRegisters[addr] & count) | (word(pdu, 6) & ~count));
				a.write(pdu, 2, 6);
				break;
		}
		return a.toByteArray();
	}

	/** 6x: functions 20 and 21, one sub-request of reference type 6, file number (bank), record, length */
	private byte[] extended(byte[] pdu)
	{
		ByteArrayOutputStream a = start(pdu);
		// Only the first sub-request is served; Modbus lets functions 20 and 21 carry several
		// sub-requests in one PDU.
		short[] bank = extended[word(pdu, 4) - 1];
		int record = word(pdu, 6), length = word(pdu, 8);
		if (pdu[3] != 6 || record + length > bank.length)
			return exception(pdu, 2);
		if (pdu[1] == 21)
		{
			for (int i = 0; i < length; i++)
				bank[record + i] = (short)word(pdu, 10 + 2 * i);
			a.write(pdu, 2, pdu.length - 2);
			return a.toByteArray();
		}
		a.write(2 + 2 * length);
		a.write(1 + 2 * length);
		a.write(6);
		for (int i = 0; i < length; i++)
			writeWord(a, bank[record + i]);
		return a.toByteArray();
	}

	/** function 126, request 5, 3: count words of a segment from an offset */
	private byte[] segment(byte[] pdu)
	{
		if (pdu[2] != 5 || pdu[3] != 3)
			return exception(pdu, 1);
		ByteArrayOutputStream a = start(pdu);
		int n = pdu[4] & 0xFF, offset = word(pdu, 6);
		short[] segment = segments[pdu[5] & 0xFF];
		if (offset + n > segment.length)
			return exception(pdu, 2);
		a.write(pdu, 2, 2);
		a.write(0);
		a.write(n);
		a.write(pdu, 6, 2);
		for (int i = 0; i < n; i++)
			writeWord(a, segment[offset + i]);
		return a.toByteArray();
	}

	/** function 42: dataset 1 the cookie, 2 and 5 read, 3 and 6 write variables */
	private byte[] program(byte[] pdu)
	{
		int dataset = pdu[3];
		if (programName == null || (dataset != 1 && dataset != (cc20 ? 2 : 5) && dataset != (cc20 ? 3 : 6)))
			return exception(pdu, 1);
		byte[] cookie = cookie();
		ByteArrayOutputStream a = start(pdu);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int error = 0;
		if (dataset == 1)
			data.write(cookie, 0, cookie.length);
		else if (!java.util.Arrays.equals(cookie, java.util.Arrays.copyOfRange(pdu, 4, 4 + cookie.length)))
			error = 1;    // the program has changed
		else
		{
			int n = littleEndian(pdu, 4 + cookie.length, 2), next = 6 + cookie.length + 6 * n;
			for (int i = 0, v = 6 + cookie.length; i < n; i++, v += 6)
			{
				int nBytes = littleEndian(pdu, cc20 ? v + 2 : v, 2);
				int at = cc20 ? 4 * littleEndian(pdu, v + 4, 2) + nBytes * littleEndian(pdu, v, 2) : littleEndian(pdu, v + 2, 4);
				if (dataset == 3 || dataset == 6)
				{
					System.arraycopy(pdu, next, variables, at, nBytes);
					next += nBytes;
				}
				else
					data.write(variables, at, nBytes);
			}
		}
		a.write(3 + data.size());
		a.write(dataset);
		a.write(error);
		a.write(0);
		a.write(data.toByteArray(), 0, data.size());
		return a.toByteArray();
	}

	/** function 8, sub-function 21: 3 gets the Ethernet statistics, 4 clears them */
	private byte[] statistics(byte[] pdu)
	{
		if (mac == null || word(pdu, 2) != 21 || (pdu[5] != 3 && pdu[5] != 4))
			return exception(pdu, 1);
		ByteArrayOutputStream a = start(pdu);
		a.write(pdu, 2, 4);
		if (pdu[5] == 4)
		{
			received = sent = 0;
			return a.toByteArray();
		}
		a.write(76);
		a.write(mac, 0, 6);
		a.write(1);    // module status, little-endian: running
		a.write(0);
		long[] counters = new long[16];
		counters[0] = received;
		counters[1] = sent;
		for (int i = 0; i < counters.length; i++)
			for (int j = 0; j < 4; j++)
				a.write((int)(counters[i] >> (8 * j)));
		a.write(host.getAddress(), 0, 4);
		return a.toByteArray();
	}

	/** the program name, zero padded, then time stamp and checksum, little-endian */
	private byte[] cookie()
	{
		byte[] cookie = new byte[cc20 ? 39 : 15];
		System.arraycopy(programName.getBytes(), 0, cookie, 0, programName.length());
		for (int i = 0; i < 4; i++)
			cookie[cookie.length - 6 + i] = (byte)(timeStamp >> (8 * i));
		cookie[cookie.length - 2] = (byte)checkSum;
		cookie[cookie.length - 1] = (byte)(checkSum >> 8);
		return cookie;
	}

	/** the version string that a namespace file made for the program names */
	public String version()
	{
		return programName + ":" + (timeStamp + checkSum * 86400000L);
	}

	private void setCoil(int n, boolean value)
	{
		coils[n] = value;
		if (wired)
			inputs[n] = value;
	}

	private void setHolding(int n, int value)
	{
		holdingRegisters[n] = (short)value;
		if (wired)
			inputRegisters[n] = (short)value;
	}

	private static void pause()
	{
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e) {}
	}

	private static ByteArrayOutputStream start(byte[] pdu)
	{
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		a.write(pdu, 0, 2);
		return a;
	}

	private static byte[] exception(byte[] pdu, int code)
	{
		return new byte[] {pdu[0], (byte)(pdu[1] | 0x80), (byte)code};
	}

	private static int word(byte[] b, int i)
	{
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static int littleEndian(byte[] b, int i, int n)
	{
		int value = 0;
		for (int j = n - 1; j >= 0; j--)
			value = (value << 8) | (b[i + j] & 0xFF);
		return value;
	}

	private static void writeWord(ByteArrayOutputStream a, int value)
	{
		a.write(value >> 8);
		a.write(value);
	}

	/**
	 * usage: QuantumStandIn [ADDRESS [PASSWORD [NAMESPACE-FILE]]]: the loopback address to bind
	 * (127.0.0.1), wddiag's FTP password ("") and the namespace file served under its own name
	 * (stubs/namespace.dat)
	 */
	public static void main(String[] args) throws IOException
	{
		QuantumStandIn plc = new QuantumStandIn(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? args[1] : "");
		java.io.File file = new java.io.File(args.length > 2 ? args[2] : "stubs/namespace.dat");
		plc.addFile("/" + file.getName(), new String(java.nio.file.Files.readAllBytes(file.toPath())));
		plc.wired = true;
		plc.start();
		System.out.println("Quantum stand-in on " + plc.host.getHostAddress() + ": Modbus TCP on 502, FTP on 21 serving /" + file.getName());
		System.out.println("Program version: " + plc.version());
	}
}
