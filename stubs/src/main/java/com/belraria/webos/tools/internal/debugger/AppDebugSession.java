/*
 * Stand-in for the webOS SDK library's V8 debugger client of an app on a device: connects
 * to the debugger port of the device (forwarded to this machine), builds the protocol's
 * requests, and reads responses and events on a thread of its own.
 */
package com.belraria.webos.tools.internal.debugger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.belraria.webos.device.DeviceConnection;

public class AppDebugSession {

	public interface SessionListener {
		void sessionTerminated();
	}

	public interface SourceFetchListener {
		void fetchSuccess();

		void fetchFailed();
	}

	private final Socket socket;
	private final Dispatcher dispatcher;
	private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();

	public AppDebugSession(DeviceConnection connection, int port) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), connection.forwardPort(port));
		dispatcher = new Dispatcher(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * Starts reading the debugger's messages.
	 */
	public void start() {
		Thread reader = new Thread("V8 debugger " + socket.getPort()) {
			public void run() {
				try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
					for (JSONObject message; (message = Dispatcher.read(in)) != null;) {
						dispatcher.dispatch(message);
					}
				} catch (IOException e) {
					// the connection is gone
				} finally {
					closeSocket();
					dispatcher.failPending();
					for (SessionListener listener : sessionListeners) {
						listener.sessionTerminated();
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void disconnect() {
		try {
			sendRequest(newRequest("disconnect"), null);
		} catch (IOException e) {
			// closing anyway
		}
		closeSocket();
	}

	private void closeSocket() {
		try {
			socket.close();
		} catch (IOException e) {
			// closed
		}
	}

	public void addEventListener(Dispatcher.EventListener listener) {
		dispatcher.addEventListener(listener);
	}

	public void removeEventListener(Dispatcher.EventListener listener) {
		dispatcher.removeEventListener(listener);
	}

	public void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		sessionListeners.remove(listener);
	}

	public void sendRequest(JSONObject request, Dispatcher.ResponseListener listener) throws IOException {
		dispatcher.send(request, listener);
	}

	protected JSONObject newRequest(String command) {
		return new JSONObject().put("type", "request").put("command", command).put("arguments", new JSONObject());
	}

	public JSONObject getBreakRequest() {
		return newRequest("suspend");
	}

	public JSONObject getContinueRequest() {
		return newRequest("continue");
	}

	/**
	 * @param action "in", "next" or "out"
	 */
	public JSONObject getStepRequest(String action) {
		JSONObject request = newRequest("continue");
		request.getJSONObject("arguments").put("stepaction", action).put("stepcount", 1);
		return request;
	}

	public JSONObject getBacktraceRequest() {
		return newRequest("backtrace");
	}

	public JSONObject getListBreakpointsRequest() {
		return newRequest("listbreakpoints");
	}

	public JSONObject getSetBreakpointRequest(String sourcePath, int line) {
		JSONObject request = newRequest("setbreakpoint");
		request.getJSONObject("arguments").put("type", "script").put("target", sourcePath).put("line", line);
		return request;
	}

	public JSONObject getClearBreakpointRequest(int breakpoint) {
		JSONObject request = newRequest("clearbreakpoint");
		request.getJSONObject("arguments").put("breakpoint", breakpoint);
		return request;
	}

	public JSONObject getChangeBreakpointRequest(int breakpoint, boolean enabled) {
		JSONObject request = newRequest("changebreakpoint");
		request.getJSONObject("arguments").put("breakpoint", breakpoint).put("enabled", enabled);
		return request;
	}

	/**
	 * Fetches the source of a script into a file.
	 */
	public void fetchSourceFile(final File file, int scriptId, final SourceFetchListener listener) {
		JSONObject request = newRequest("scripts");
		request.getJSONObject("arguments").put("ids", new JSONArray().put(scriptId)).put("includeSource", true);
		try {
			sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					JSONArray scripts = response.optJSONArray("body");
					try {
						if (!response.optBoolean("success") || scripts == null || scripts.length() == 0) {
							throw new IOException("no such script");
						}
						file.getParentFile().mkdirs();
						Files.write(file.toPath(), scripts.getJSONObject(0).getString("source").getBytes(StandardCharsets.UTF_8));
						listener.fetchSuccess();
					} catch (IOException e) {
						listener.fetchFailed();
					}
				}

				public void requestFailed(JSONObject request) {
					listener.fetchFailed();
				}
			});
		} catch (IOException e) {
			listener.fetchFailed();
		}
	}
}
