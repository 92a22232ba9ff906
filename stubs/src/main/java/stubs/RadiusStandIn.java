package stubs;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import net.jradius.dictionary.Attr_State;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessChallenge;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.util.RadiusUtils;

/**
 * Stands in for an outside RADIUS server (PAP, UDP on 127.0.0.1) as RadiusProvider uses it: an Access-Request
 * whose User-Password is a current TOTP code of the secret held for the user gets Access-Accept; one without a
 * State whose User-Password is the user's password gets Access-Challenge with a State (challenge-response mode);
 * any other Access-Reject. Packets are parsed and built with jradius. Configuration (properties): radius.secret,
 * user.LOGIN=BASE32SECRET, password.LOGIN=PASSWORD.
 */
public class RadiusStandIn {
	final DatagramSocket socket;
	Thread thread;

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		try (FileReader r = new FileReader(args[1])) {
			conf.load(r);
		}
		start(Integer.parseInt(args[0]), conf);
		System.out.println("RADIUS stand-in on udp 127.0.0.1:" + args[0]);
	}

	RadiusStandIn(DatagramSocket socket) {
		this.socket = socket;
	}

	public static RadiusStandIn start(int port, Properties conf) throws Exception {
		AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
		RadiusStandIn s = new RadiusStandIn(new DatagramSocket(new InetSocketAddress("127.0.0.1", port)));
		s.thread = new Thread(() -> s.serve(conf), "radius-stand-in");
		s.thread.start();
		return s;
	}

	/** Returns once the serving thread has ended, when the port is free again. */
	public void stop() throws InterruptedException {
		socket.close();
		thread.join();
	}

	void serve(Properties conf) {
		String secret = conf.getProperty("radius.secret");
		while (!socket.isClosed()) {
			try {
				DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
				socket.receive(dp);
				RadiusPacket req = PacketFactory.parse(dp, false);
				if (!(req instanceof AccessRequest)) continue;
				String user = String.valueOf(req.getAttributeValue(Attr_UserName.TYPE)).toLowerCase();
				byte[] enc = req.findAttribute(Attr_UserPassword.TYPE).getValue().getBytes();
				String code = new String(RadiusUtils.decodePapPassword(enc, req.getAuthenticator(), secret), StandardCharsets.UTF_8).trim();
				String userSecret = conf.getProperty("user." + user);
				boolean ok = false;
				try {
					ok = userSecret != null && new GoogleAuthenticator().authorize(userSecret, Integer.parseInt(code));
				} catch (NumberFormatException e) {
					ok = false;
				}
				boolean challenge = !ok && req.findAttribute(Attr_State.TYPE) == null && code.equals(conf.getProperty("password." + user));
				RadiusResponse resp = ok ? new AccessAccept() : challenge ? new AccessChallenge() : new AccessReject();
				if (challenge) resp.addAttribute(new Attr_State(Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.US_ASCII)));
				resp.setIdentifier(req.getIdentifier());
				resp.generateAuthenticator(req.getAuthenticator(), secret);
				ByteBuffer bb = ByteBuffer.allocate(4096);
				RadiusFormat.getInstance().packPacket(resp, secret, bb, true);
				socket.send(new DatagramPacket(bb.array(), bb.position(), dp.getSocketAddress()));
			} catch (Exception e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}
}
