import com.prinofen.dt.DT;
import com.prinofen.factorycast.comm.FCIOException;
import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.SetRefRequest;
import com.prinofen.factorycast.comm.UpdateRequest;
import com.prinofen.factorycast.comm.xbf.ClientHandler;
import com.prinofen.factorycast.comm.xbf.ENetStatistics;
import com.prinofen.factorycast.comm.xbf.ENetStats;
import com.prinofen.misc.GlobalConfig;
import com.prinofen.namespace.NameSpace;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;

/**
 * Does the part of the FactoryCast server that loads the driver: builds the driver, connects
 * it to the PLC, writes with setRef and shows the statistics in the order given, then reads the
 * read requests as one batch.
 */
public class FactoryCastHost implements ServerHandlerInterface
{
	public void valueChanged(GetRefResponse response)
	{
		System.out.println("request " + response.getXactID() + ": error " + response.getErrorCode() + " " + response.getErrorMessage());
	}

	/**
	 * Arguments are the PLC host, a namespace file or "-", the net address and then requests.
	 * Fewer than four arguments end in usage with exit status 2.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 4)
			usage();
		Class.forName("com.prinofen.factorycast.comm.xbf.ClientHandler");    // the driver's defaults
		FactoryCastHost host = new FactoryCastHost();
		ClientHandler driver;
		// "-" selects the umas driver, which has no symbol table. Otherwise the file name must be
		// set before init, because init fetches that file from the PLC.
		if (args[1].equals("-"))
			driver = new com.prinofen.factorycast.comm.umas.ClientHandler(host);
		else
		{
			GlobalConfig.setNamespaceFile(args[1]);
			NameSpace ns = new NameSpace();
			ns.init(InetAddress.getByName(args[0]));
			driver = new ClientHandler(host, ns);
		}
		driver.connect(args[0], false);
		System.out.println("program " + driver.getVerInfo() + ", symbol table " + (driver.isSymbolTableOK() ? "OK" : "not used"));

		Vector<GetRefRequest> reads = new Vector<GetRefRequest>();
		ENetStatistics stats = (ENetStatistics)driver.getExtension(ENetStatistics.class);
		for (int i = 3; i < args.length; i++)
		{
			// Only the part before "=" is split, so "400001:X:2" gives r = {"400001", "X", "2"}.
			String[] r = args[i].split("=", 2)[0].split(":");
			// The type is the name's index in DT.typeNames. A missing or unknown name gives -1,
			// and together with index 0 it is refused below by type < 1.
			short type = (short)(r.length > 1 ? Arrays.asList(DT.typeNames).indexOf(r[1]) : -1);
			try
			{
				// stats and clear are matched on the whole argument before the type check, since
				// they carry no type.
				if (args[i].equals("stats"))
				{
					ENetStats s = stats.getNetworkStatistics();
					System.out.println("stats: MAC " + Arrays.toString(s.macAddress) + " IP " + Arrays.toString(s.ipAddress)
						+ " received " + s.rcvInterrupts + " sent " + s.xmtInterrupts);
				}
				else if (args[i].equals("clear"))
					stats.clearNetworkStatistics();
				else if (r.length > 3 || type < 1)
					usage();
				else if (args[i].contains("="))
				{
					// The transaction ID is the argument's index, which ties each answer back to
					// its text.
					int error = driver.setRef(new SetRefRequest(i, args[2], r[0], type, values(type, args[i].split("=", 2)[1]))).getErrorCode();
					System.out.println(args[i] + (error == 0 ? " written" : ": error " + error));
				}
				else
					reads.addElement(new GetRefRequest(i, args[2], r[0], type, Short.parseShort(r.length > 2 ? r[2] : "1")));
			}
			catch (NumberFormatException e)
			{
				// usage exits the program, so writes made by earlier arguments stay done and no
				// read is sent.
				usage();
			}
			catch (FCIOException e)
			{
				// A request the driver refuses is printed and the remaining arguments still run.
				System.out.println(args[i] + ": " + e);
			}
		}

		// Reads go out only after every write and stats request, grouped by the driver.
		Vector updates = driver.createRequests(reads.toArray(new GetRefRequest[0]));
		for (int i = 0; i < updates.size(); i++)
		{
			GetRefResponse[] responses = driver.getRefs((UpdateRequest)updates.elementAt(i));
			for (int j = 0; j < responses.length; j++)
			{
				GetRefResponse r = responses[j];
				String text = "";
				// A response without values prints an empty text.
				for (int k = 0; r.getValues() != null && k < Array.getLength(r.getValues()); k++)
					text += (k > 0 ? "," : "") + Array.get(r.getValues(), k);
				// getXactID is the index into args, so each line shows the request as it was
				// typed.
				System.out.println(args[r.getXactID()] + (r.getErrorCode() == 0 ? " = " + text : ": error " + r.getErrorCode()));
			}
		}
	}

	/** the values of a write, in the array kind of their type; a STRING's are its characters */
	static Object values(short type, String text)
	{
		// Type 9 skips the comma split, so a comma stays part of the text.
		if (type == 9)
			return text.getBytes();
		String[] v = text.split(",");
		// An empty response for v.length values supplies an array of the right component type.
		Object values = new GetRefResponse(0, (short)v.length, type).getValues();
		Class c = values.getClass().getComponentType();
		// Integers are parsed as long and then narrowed, so "65535" written as a short wraps to
		// -1.
		for (int i = 0; i < v.length; i++)
			Array.set(values, i, c == boolean.class ? (Object)(v[i].equals("1") || v[i].equalsIgnoreCase("true"))
				: c == float.class ? (Object)Float.valueOf(v[i])
				: c == byte.class ? (Object)(byte)Long.parseLong(v[i])
				: c == short.class ? (Object)(short)Long.parseLong(v[i])
				: c == int.class ? (Object)(int)Long.parseLong(v[i]) : (Object)Long.valueOf(v[i]));
		return values;
	}

	static void usage()
	{
		System.err.println("usage: FactoryCastHost PLC-HOST NAMESPACE-FILE|- NET-ADDR REQUEST...\n"
			+ "  REQUEST: ADDRESS:TYPE[:COUNT] (read), ADDRESS:TYPE=V1[,V2...] (write), stats or clear\n"
			+ "  TYPE: " + String.join(" ", DT.typeNames).trim().replaceAll(" +", " "));
		System.exit(2);
	}
}
