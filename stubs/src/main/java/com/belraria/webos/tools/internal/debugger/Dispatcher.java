/*
 * Stand-in for the webOS SDK library's V8 debugger protocol dispatcher: numbers and sends
 * requests, and hands responses to the listener of their request and events to the event
 * listeners. Messages are JSON framed by a "Content-Length: N" header and an empty line.
 */
package com.belraria.webos.tools.internal.debugger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Dispatcher {

	public interface EventListener {
		void eventReceived(JSONObject event);
	}

	public interface ResponseListener {
		void responseReceived(JSONObject request, JSONObject response);

		void requestFailed(JSONObject request);
	}

	private final OutputStream out;
	private final Map<Integer, Object[]> pending = new HashMap<Integer, Object[]>();
	private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
	private int seq;

	Dispatcher(OutputStream out) {
		this.out = out;
	}

	void addEventListener(EventListener listener) {
		eventListeners.add(listener);
	}

	void removeEventListener(EventListener listener) {
		eventListeners.remove(listener);
	}

	void send(JSONObject request, ResponseListener listener) throws IOException {
		synchronized (pending) {
			request.put("seq", ++seq);
			pending.put(seq, new Object[] { request, listener });
		}
		synchronized (out) {
			write(out, request);
		}
	}

	void dispatch(JSONObject message) {
		if ("response".equals(message.optString("type"))) {
			Object[] request;
			synchronized (pending) {
				request = pending.remove(message.optInt("request_seq"));
			}
			if (request != null && request[1] != null) {
				((ResponseListener) request[1]).responseReceived((JSONObject) request[0], message);
			}
		} else if ("event".equals(message.optString("type"))) {
			for (EventListener listener : eventListeners) {
				listener.eventReceived(message);
			}
		}
	}

	void failPending() {
		Object[][] requests;
		synchronized (pending) {
			requests = pending.values().toArray(new Object[pending.size()][]);
			pending.clear();
		}
		for (Object[] request : requests) {
			if (request[1] != null) {
				((ResponseListener) request[1]).requestFailed((JSONObject) request[0]);
			}
		}
	}

	static void write(OutputStream out, JSONObject message) throws IOException {
		byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
		out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/**
	 * Reads the next message, skipping those with an empty body; null at the end of the stream.
	 */
	static JSONObject read(InputStream in) throws IOException {
		while (true) {
			int length = -1;
			for (String line; (line = readLine(in)) != null && line.length() > 0;) {
				if (line.startsWith("Content-Length:")) {
					length = Integer.parseInt(line.substring("Content-Length:".length()).trim());
				}
			}
			if (length < 0) {
				return null;
			}
			if (length > 0) {
				return new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8));
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c == -1) {
				return null;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.US_ASCII);
	}
}
