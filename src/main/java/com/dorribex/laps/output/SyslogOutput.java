/*
 * Sends log events to a remote syslog collector over UDP as CEF text. The constructor resolves the
 * host once and opens one DatagramSocket that every sendEvent call reuses. If either step fails,
 * the error is only logged and the field stays null, so later sends fail inside sendEvent's catch.
 * sendEvent builds a CEF extension map from the LogModel and sends one datagram per event.
 */
package com.dorribex.laps.output;

import com.dorribex.laps.core.LapsLauncher;
import com.dorribex.laps.db.LogModel;
import com.lespea.cef.CEF;
import com.lespea.cef.Extension;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SyslogOutput {
	static Logger logger = Logger.getLogger(SyslogOutput.class.getName());

	private int port;
	private String ip;

	private InetAddress address;
	private DatagramSocket socket;
	int buffer_size;
	String msg;

	String format;
	String event_format;

	public SyslogOutput(String host, int port) {
		this.port = port;
		ip = host;
		try {
			socket = new DatagramSocket();
			address = InetAddress.getByName(ip);
		} catch (Exception e) {
			logger.error("Syslog output init error", e);
		}
	}

	public void sendEvent(LogModel model) {
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			// Null or empty user, ip and host values are left out of the extension; category is
			// always put, even when null.
			if ((model.user_src != null) && (!model.user_src.isEmpty())) {
				map.put("suser", model.user_src);
			}
			if ((model.user_dst != null) && (!model.user_dst.isEmpty())) {
				map.put("duser", model.user_dst);
			}
			if ((model.source_ip != null) && (!model.source_ip.isEmpty())) {
				map.put("src", model.source_ip);
			}
			map.put("cat", model.category);
			if ((model.computer != null) && !model.computer.isEmpty()) {
				map.put("dhost", model.computer);
			}
			Extension extension = new Extension(map);
			CEF cef = new CEF("WebLAPS", "Laps", LapsLauncher.getVersion(), model.event_type, model.event_type, 0, extension);
			// Prefixes the syslog priority field; getBytes encodes with the platform default
			// charset.
			String out = "<46>" + cef.toString();
			byte[] buffer = out.getBytes();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
			socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
