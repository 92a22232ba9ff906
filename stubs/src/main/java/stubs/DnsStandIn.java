/*
 * Stand-in for the DNS server that SearchAPI asks (dnsjava, reverse lookups of /search/myip and
 * /search/ip): a UDP responder on 127.0.0.1 answering PTR queries from a table of address -> host
 * name, NXDOMAIN for any other name. The program reaches it with -Ddns.server=127.0.0.1 (dnsjava
 * 2 asks port 53).
 * Run: java -cp <classpath> stubs.DnsStandIn <port> <ip>=<host> ...
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DnsStandIn extends Thread {
	private final DatagramSocket socket;
	private final Map<Name, Name> ptr = new HashMap<Name, Name>();

	public DnsStandIn(int port, Map<String, String> hostsByIp) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		for (Map.Entry<String, String> e : hostsByIp.entrySet())
			ptr.put(ReverseMap.fromAddress(e.getKey()), Name.fromString(e.getValue(), Name.root));
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				Message query = new Message(packet.getData());
				Record question = query.getQuestion();
				Message answer = new Message(query.getHeader().getID());
				answer.getHeader().setFlag(Flags.QR);
				answer.addRecord(question, Section.QUESTION);
				Name host = question.getType() == Type.PTR ? ptr.get(question.getName()) : null;
				if (host != null)
					answer.addRecord(new PTRRecord(question.getName(), DClass.IN, 60, host), Section.ANSWER);
				else
					answer.getHeader().setRcode(Rcode.NXDOMAIN);
				byte[] out = answer.toWire();
				socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> hosts = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
			hosts.put(args[i].split("=")[0], args[i].split("=")[1]);
		new DnsStandIn(Integer.parseInt(args[0]), hosts).join();
	}
}
