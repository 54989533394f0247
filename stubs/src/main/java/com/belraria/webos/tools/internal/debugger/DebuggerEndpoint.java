/*
 * The webOS device stand-in's JavaScript debugger: a plain loopback endpoint speaking the
 * V8 debugger protocol for the scripts installed under the device's apps folder. It keeps
 * the breakpoints it is given and, while running, stops at the next enabled breakpoint line
 * of those scripts (in the order of script name and line), reporting a break event with
 * that line's text and a one-frame backtrace; with none ahead it stays running.
 * Lines on the wire count from 0.
 */
package com.belraria.webos.tools.internal.debugger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebuggerEndpoint {

	private static final Pattern FUNCTION = Pattern.compile("([\\w.$]+)\\s*=\\s*function|function\\s+([\\w$]+)");

	private final File appsFolder;
	private final ServerSocket server;

	public DebuggerEndpoint(File appsFolder) throws IOException {
		this.appsFolder = appsFolder;
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("webOS device debugger " + server.getLocalPort()) {
			public void run() {
				try {
					while (true) {
						Socket socket = server.accept();
						Thread session = new Thread(() -> serve(socket), getName() + " session");
						session.setDaemon(true);
						session.start();
					}
				} catch (IOException e) {
					// endpoint closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream());
				OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
			out.write("Type: connect\r\nV8-Version: stand-in\r\nProtocol-Version: 1\r\nContent-Length: 0\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			new VM(scripts(), out).run(in);
		} catch (IOException e) {
			// session over
		}
	}

	private List<String[]> scripts() throws IOException {
		List<String[]> scripts = new ArrayList<String[]>();
		if (appsFolder.isDirectory()) {
			List<Path> files;
			try (Stream<Path> walk = Files.walk(appsFolder.toPath())) {
				files = walk.filter(p -> p.toString().endsWith(".js")).sorted().collect(Collectors.toList());
			}
			for (Path file : files) {
				String name = "file:///usr/palm/applications/" + appsFolder.toPath().relativize(file).toString().replace(File.separatorChar, '/');
				scripts.add(new String[] { name, new String(Files.readAllBytes(file), StandardCharsets.UTF_8) });
			}
		}
		return scripts;
	}

	/** One debugger session: the VM's breakpoints and where it stands. */
	private static class VM {
		private final List<String[]> scripts;
		private final OutputStream out;
		private final TreeMap<Integer, Object[]> breakpoints = new TreeMap<Integer, Object[]>();
		private int seq;
		private int nextBreakpoint = 1;
		private boolean running = true;
		private int script = -1;
		private int line = -1;
		private boolean pendingBreak;

		VM(List<String[]> scripts, OutputStream out) {
			this.scripts = scripts;
			this.out = out;
		}

		void run(InputStream in) throws IOException {
			for (JSONObject request; (request = Dispatcher.read(in)) != null;) {
				JSONObject args = request.optJSONObject("arguments");
				if (args == null) {
					args = new JSONObject();
				}
				String command = request.optString("command");
				JSONObject response = new JSONObject().put("type", "response").put("request_seq", request.optInt("seq"))
						.put("command", command).put("success", true);
				Object body = handle(command, args, response);
				send(response.put("body", body).put("running", running));
				if (command.equals("disconnect")) {
					return;
				}
				if (running || pendingBreak) {
					runToBreakpoint();
				}
			}
		}

		private Object handle(String command, JSONObject args, JSONObject response) {
			switch (command) {
			case "continue":
				running = true;
				// In this stub a step request ignores its stepaction and stepcount values: every
				// step moves to the next line of the current script and breaks there. V8 instead
				// follows the execution into, over or out of function calls for in, next and out.
				if (args.has("stepaction") && script >= 0 && line + 1 < lines(script).length) {
					line++;
					running = false;
					pendingBreak = true;
				}
				return new JSONObject();
			case "suspend":
				running = false;
				return new JSONObject();
			case "setbreakpoint":
				int id = nextBreakpoint++;
				breakpoints.put(id, new Object[] { args.optString("target"), args.optInt("line"), Boolean.TRUE });
				return new JSONObject().put("type", "scriptName").put("breakpoint", id)
						.put("script_name", args.optString("target")).put("line", args.optInt("line"));
			case "clearbreakpoint":
			case "changebreakpoint":
				Object[] breakpoint = command.equals("clearbreakpoint") ? breakpoints.remove(args.optInt("breakpoint"))
						: breakpoints.get(args.optInt("breakpoint"));
				if (breakpoint == null) {
					return fail(response, "no breakpoint " + args.optInt("breakpoint"));
				}
				breakpoint[2] = args.optBoolean("enabled", (Boolean) breakpoint[2]);
				return new JSONObject().put("breakpoint", args.optInt("breakpoint"));
			case "listbreakpoints":
				JSONArray list = new JSONArray();
				for (Integer number : breakpoints.keySet()) {
					Object[] b = breakpoints.get(number);
					list.put(new JSONObject().put("number_", number).put("script_name_", b[0]).put("line_", b[1]).put("active_", b[2]));
				}
				return new JSONObject().put("breakpoints", list).put("numberOfBreakpoints", list.length())
						.put("breakOnAllExceptions", false).put("breakOnUncaughtExceptions", false);
			case "backtrace":
				JSONArray frames = new JSONArray();
				if (!running && script >= 0) {
					frames.put(new JSONObject().put("index", 0).put("func", new JSONObject().put("name", function()))
							.put("script", scriptJson(script, false)).put("line", line).put("column", 0)
							.put("sourceLineText", lines(script)[line]));
				}
				return new JSONObject().put("fromFrame", 0).put("toFrame", frames.length()).put("totalFrames", frames.length()).put("frames", frames);
			case "scripts":
				JSONArray result = new JSONArray();
				JSONArray ids = args.optJSONArray("ids");
				for (int i = 0; i < scripts.size(); i++) {
					if (ids == null || ids.toList().contains(i + 1)) {
						result.put(scriptJson(i, args.optBoolean("includeSource")));
					}
				}
				return result;
			case "disconnect":
				running = true;
				return new JSONObject();
			default:
				return fail(response, "unknown command " + command);
			}
		}

		private Object fail(JSONObject response, String message) {
			response.put("success", false).put("message", message);
			return new JSONObject();
		}

		/** Stops at the next enabled breakpoint ahead, or at the line a step reached. */
		private void runToBreakpoint() throws IOException {
			JSONArray hit = new JSONArray();
			if (!pendingBreak) {
				int[] next = null;
				for (Object[] b : breakpoints.values()) {
					int s = indexOf((String) b[0]);
					int l = (Integer) b[1];
					if (Boolean.TRUE.equals(b[2]) && s >= 0 && l < lines(s).length && (s > script || s == script && l > line)
							&& (next == null || s < next[0] || s == next[0] && l < next[1])) {
						next = new int[] { s, l };
					}
				}
				if (next == null) {
					return;
				}
				script = next[0];
				line = next[1];
				for (Integer number : breakpoints.keySet()) {
					Object[] b = breakpoints.get(number);
					if (Boolean.TRUE.equals(b[2]) && indexOf((String) b[0]) == script && (Integer) b[1] == line) {
						hit.put(number);
					}
				}
			}
			pendingBreak = false;
			running = false;
			JSONObject body = new JSONObject().put("invocationText", function()).put("sourceLine", line).put("sourceColumn", 0)
					.put("sourceLineText", lines(script)[line]).put("script", scriptJson(script, false));
			if (hit.length() > 0) {
				body.put("breakpoints", hit);
			}
			send(new JSONObject().put("type", "event").put("event", "break").put("body", body));
		}

		private JSONObject scriptJson(int index, boolean source) {
			JSONObject json = new JSONObject().put("id", index + 1).put("name", scripts.get(index)[0])
					.put("lineOffset", 0).put("columnOffset", 0).put("lineCount", lines(index).length);
			return source ? json.put("source", scripts.get(index)[1]) : json;
		}

		private String function() {
			String[] lines = lines(script);
			for (int l = line; l >= 0; l--) {
				Matcher m = FUNCTION.matcher(lines[l]);
				if (m.find()) {
					return m.group(1) != null ? m.group(1) : m.group(2);
				}
			}
			return "(program)";
		}

		private int indexOf(String name) {
			for (int i = 0; i < scripts.size(); i++) {
				if (scripts.get(i)[0].equals(name)) {
					return i;
				}
			}
			return -1;
		}

		private String[] lines(int index) {
			return scripts.get(index)[1].split("\n", -1);
		}

		private void send(JSONObject message) throws IOException {
			Dispatcher.write(out, message.put("seq", ++seq));
		}
	}
}
