/*
 * Connects the Eclipse debug model to a remote JavaScript VM through a session that sends JSON
 * requests and delivers JSON events and responses. The constructor registers this target with the
 * session, creates the single JSThread, starts the session and pushes the workspace's enabled
 * breakpoints to the VM. Breakpoint manager callbacks become set, change or clear requests, and
 * their asynchronous responses fill bpMap and reconcile the thread's suspended state through
 * updateVMState. VM break and exception events suspend the thread, and session termination
 * unregisters every listener and fires terminate events. Eclipse line numbers are one-based and VM
 * line numbers zero-based, so each direction shifts by one and leaves -1 unchanged.
 */
package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.debug.core.Activator;
import com.belraria.pdt.debug.core.DebugUtil;
import com.belraria.pdt.debug.core.IDebugConstants;
import com.belraria.pdt.debug.core.SourceUtil;
import com.belraria.webos.tools.internal.debugger.AppDebugSession;
import com.belraria.webos.tools.internal.debugger.Dispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDebugTarget extends DebugTarget implements Dispatcher.EventListener, AppDebugSession.SessionListener {

	private String name;
	private ILaunch launch;
	private RemoteDebugProcess process;
	private RemoteDebugSession session;
	private JSThread thread;
    /**
     * Maps each Eclipse breakpoint to the id the VM assigned it; entries appear only when a
     * set-breakpoint or list-breakpoints response arrives, so a breakpoint whose set request is
     * still pending is not yet present.
     */
    private Map<IBreakpoint, Integer> bpMap = new HashMap<IBreakpoint, Integer>();
	/**
	 * Set once by disconnect(); together with terminated it gates canTerminate and canDisconnect
	 * and stops a second request from being sent.
	 */
	private boolean disconnected;
	private boolean terminated;

	public RemoteDebugTarget(String name, ILaunch launch, RemoteDebugProcess process, RemoteDebugSession session)
			throws CoreException {
		super(name, launch, process, session);

        this.name = name;
		this.launch = launch;
		this.process = process;
		this.session = session;

		// Listeners are registered and the thread is created before session.start() so that any
		// event or response arriving right after the start finds a thread to suspend or resume.
		session.addEventListener(this);
		session.addSessionListener(this);

		thread = new JSThread(this);

		session.start();

		started();

	    // Registered only after started() has installed existing breakpoints by direct calls;
	    // later additions and edits arrive through this listener.
	    DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
	}

	public String getName() throws DebugException {
		return name;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	public IDebugSession getDebugSession() {
		return session;
	}

	@Override
	public ILaunch getLaunch() {
		return super.getLaunch();
	}

	@Override
	public IProcess getProcess() {
		return process;
	}

	/**
	 * Creation must be announced before breakpoints are sent, since their responses may already
	 * fire thread state events.
	 */
	private void started() {
		fireCreationEvent();
		prepareBreakpoints();
	}

	/**
	 * Each state change first clears stepping, so any step in progress counts as finished whatever
	 * the cause.
	 */
	private void resumed(int detail) {
		thread.setStepping(false);
		thread.resumed(detail);
	}

	private void suspended(int detail) {
		thread.setStepping(false);
		thread.suspended(detail);
	}

	private void suspended(IBreakpoint[] breakpoints, int detail) {
		thread.setStepping(false);
		thread.suspended(breakpoints, detail);
	}

	/**
	 * Detaches from the session and the breakpoint manager before firing terminate events, thread
	 * first and then target, so no late event reaches a target already reported as ended.
	 */
	private void disconnected() {
		thread.setStepping(false);

		session.removeEventListener(this);
		session.removeSessionListener(this);

	    DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);

		thread.fireTerminateEvent();
		fireTerminateEvent();
	}

	protected void cleanupDebugState() {
	}

	public boolean canTerminate() {
		return !terminated && !disconnected;
	}

	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * The flag is set before the request so repeated calls send nothing, and sessionTerminated
	 * later finds it already set.
	 */
	public void terminate() throws DebugException {
		if (!terminated) {
			terminated = true;
			session.terminate();
		}
	}

	public boolean canResume() {
		return !isTerminated() && isSuspended();
	}

	/**
	 * Only sends the continue request; the thread is marked resumed when a successful response
	 * arrives.
	 */
	public void resume() throws DebugException {
		sendContinueRequest();
	}

	/**
	 * Suspending a running VM is not offered, so suspend() below does nothing.
	 */
	public boolean canSuspend() {
		return false;
	}

	public boolean isSuspended() {
		return thread.isSuspended();
	}

	public void suspend() throws DebugException {
	}

	/**
	 * Disconnecting is allowed only while the VM is running, not while it is suspended.
	 */
	public boolean canDisconnect() {
		return !terminated && !disconnected && !isSuspended();
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	public void disconnect() throws DebugException {
		if (!disconnected) {
			disconnected = true;
			session.disconnect();
		}
	}

	public boolean hasThreads() throws DebugException {
		return true;
	}

	/**
	 * The VM is modelled as exactly one thread, so hasThreads is always true.
	 */
	public IThread[] getThreads() throws DebugException {
		return new IThread[] { thread };
	}

	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		if (breakpoint.getModelIdentifier().equals(IDebugConstants.DEBUG_MODEL_ID)) {
			return true;
		}
		return false;
	}

	private void prepareBreakpoints() {
		installDeferredBreakpoints();
	}

	/**
	 * Asks the manager for every breakpoint of this debug model and sends only those without a VM
	 * id yet, so breakpoints already known to the VM are not set twice.
	 */
	private void installDeferredBreakpoints() {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(
				IDebugConstants.DEBUG_MODEL_ID);
		for (IBreakpoint breakpoint : breakpoints) {
			if (!bpMap.containsKey(breakpoint)) {
			    breakpointAdded(breakpoint);
			}
		}
	}

    public void breakpointAdded(IBreakpoint breakpoint) {
        if (supportsBreakpoint(breakpoint)) {
            try {
                if (!breakpoint.isEnabled()) {
                    return;
                }
                JSBreakpoint jsBreakpoint = (JSBreakpoint) breakpoint;

                final String sourcePath = jsBreakpoint.getSourcePath();
                int lineNumber = jsBreakpoint.getLineNumber();
                if (sourcePath != null && lineNumber != -1) {
                    // the VM counts lines from zero
                    lineNumber = lineNumber - 1;
                    sendSetBreakpointRequest(sourcePath, lineNumber, breakpoint);
                }
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }
        }
    }

    /**
     * A breakpoint the VM already knows gets an enable or disable request; one without an id goes
     * through breakpointAdded, which covers a breakpoint that was disabled when added and is now
     * enabled.
     */
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (supportsBreakpoint(breakpoint)) {
            try {
                Integer breakpointId = bpMap.get(breakpoint);
                if (breakpointId != null) {
                    sendChangeBreakpointRequest(breakpointId, breakpoint.isEnabled());
                } else {
                    breakpointAdded(breakpoint);
                }
            } catch (CoreException e) {
            }
        }
    }

    /**
     * Only breakpoints that received a VM id produce a clear request; the others never reached the
     * VM.
     */
    public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (supportsBreakpoint(breakpoint)) {
            try {
                Integer breakpointId = bpMap.get(breakpoint);
                if (breakpointId != null) {
                    sendClearBreakpointRequest(breakpointId);
                }
            } catch (CoreException e) {
            }
        }
    }

    public boolean supportsStorageRetrieval() {
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}

	/**
	 * Each send method follows the same pattern: the session builds the JSON request, the
	 * listener's callback handles the response asynchronously, a failed request is ignored, and
	 * JSON or IO errors become DebugExceptions.
	 */
	private void sendBreakRequest() throws DebugException {
		try {
			JSONObject request = session.getBreakRequest();
			session.sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					handleBreakResponse(response);
				}

				public void requestFailed(JSONObject request) {
				}
			});
		} catch (JSONException e) {
			throw DebugUtil.newDebugException(e);
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		}
	}

	/**
	 * A successful reply suspends the thread, then the "running" flag is reconciled in case the VM
	 * reports otherwise.
	 */
	private void handleBreakResponse(JSONObject response) {
		try {
			boolean success = response.getBoolean("success");
			if (!success) {
				return;
			}
			suspended(DebugEvent.CLIENT_REQUEST);
			boolean running = response.getBoolean("running");
			updateVMState(running);
		} catch (JSONException e) {
		}
	}

	private void sendContinueRequest() throws DebugException {
		try {
			JSONObject request = session.getContinueRequest();
			session.sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					handleContinueResponse(response);
				}

				public void requestFailed(JSONObject request) {
				}
			});
		} catch (JSONException e) {
			throw DebugUtil.newDebugException(e);
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		}
	}

	/**
	 * Mirrors handleBreakResponse: a successful reply resumes the thread before the "running" flag
	 * is checked.
	 */
	private void handleContinueResponse(JSONObject response) {
		try {
			boolean success = response.getBoolean("success");
			if (!success) {
				return;
			}
			resumed(DebugEvent.CLIENT_REQUEST);
			boolean running = response.getBoolean("running");
			updateVMState(running);
		} catch (JSONException e) {
		}
	}

    @SuppressWarnings("unused")
    private void sendListBreakpointsRequest() throws DebugException {
		try {
			JSONObject request = session.getListBreakpointsRequest();
			session.sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					handleListBreakpointsResponse(response);
					installDeferredBreakpoints();
				}

				public void requestFailed(JSONObject request) {
					installDeferredBreakpoints();
				}
			});
		} catch (JSONException e) {
			throw DebugUtil.newDebugException(e);
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		}
	}

    @SuppressWarnings("unused")
    private void handleListBreakpointsResponse(JSONObject response) {
		try {
			boolean success = response.getBoolean("success");
			if (!success) {
				return;
			}

			JSONObject body = response.getJSONObject("body");
			boolean breakOnAllExceptions = body.getBoolean("breakOnAllExceptions");
			boolean breakOnUncaughtExceptions = body.getBoolean("breakOnUncaughtExceptions");
			int numberOfBreakpoints = body.getInt("numberOfBreakpoints");
			JSONArray breakpointArray = body.optJSONArray("breakpoints");
			if (breakpointArray != null) {
                List<IBreakpoint> breakpointList = new ArrayList<IBreakpoint>();
				for (int i = 0; i < breakpointArray.length(); i++) {
					JSONObject bpInfo = breakpointArray.getJSONObject(i);
					boolean active = bpInfo.getBoolean("active_");
					int line = bpInfo.getInt("line_");
					if (line != -1) {
						line = line + 1;
					}
					int vmBreakpointId = bpInfo.getInt("number_");
					String scriptName = bpInfo.optString("script_name_");
					if (scriptName != null) {
						IBreakpoint[] eclipseBreakpoints = SourceUtil.createBreakpoints(scriptName, line);
						for (IBreakpoint eclipseBreakpoint : eclipseBreakpoints) {
							breakpointList.add(eclipseBreakpoint);
							bpMap.put(eclipseBreakpoint, vmBreakpointId);
						}
					}
				}
				if (!breakpointList.isEmpty()) {
					try {
					    // The listener is detached while these breakpoints are added so the
					    // manager's added callbacks do not send set requests for breakpoints the
					    // VM already has.
					    DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
						DebugPlugin.getDefault().getBreakpointManager().addBreakpoints(
								breakpointList.toArray(new IBreakpoint[breakpointList.size()]));
                        DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
					} catch (CoreException e) {
					}
				}
			}
			boolean running = response.getBoolean("running");
			updateVMState(running);
		} catch (JSONException e) {
		}
	}

    /**
     * The line must already be zero-based; the breakpoint is carried into the callback so the
     * reply's id can be mapped to it.
     */
    private void sendSetBreakpointRequest(String sourcePath, int line, IBreakpoint breakpoint) throws DebugException {
		try {
			JSONObject request = session.getSetBreakpointRequest(sourcePath, line);
			session.sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					handleSetBreakpointResponse(response, breakpoint);
				}

				public void requestFailed(JSONObject request) {
				}
			});
		} catch (JSONException e) {
			throw DebugUtil.newDebugException(e);
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		}
	}

    /**
     * Of the reply's fields, only the VM breakpoint id is stored, keyed by the Eclipse breakpoint
     * that requested it.
     */
    private void handleSetBreakpointResponse(JSONObject response, IBreakpoint breakpoint) {
		try {
			boolean success = response.getBoolean("success");
			if (!success) {
				return;
			}

			JSONObject body = response.getJSONObject("body");
			int vmBreakpointId = body.getInt("breakpoint");
			int line = body.getInt("line");
			if (line != -1) {
				line = line + 1;
			}
			String type = body.getString("type");
			if (type.equals("scriptName")) {
				String scriptName = body.getString("script_name");
			}

			bpMap.put(breakpoint, vmBreakpointId);

			boolean running = response.getBoolean("running");
			updateVMState(running);
		} catch (JSONException e) {
		}
	}

	private void sendClearBreakpointRequest(int breakpointId) throws DebugException {
		try {
			JSONObject request = session.getClearBreakpointRequest(breakpointId);
			session.sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					handleClearBreakpointResponse(response);
				}

				public void requestFailed(JSONObject request) {
				}
			});
		} catch (JSONException e) {
			throw DebugUtil.newDebugException(e);
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		}
	}

	/**
	 * On success the cleared id goes to breakpointCleared, then the VM's running state is
	 * reconciled.
	 */
	private void handleClearBreakpointResponse(JSONObject response) {
		try {
			boolean success = response.getBoolean("success");
			if (!success) {
				return;
			}

			JSONObject body = response.getJSONObject("body");
			int vmBreakpointId = body.getInt("breakpoint");

			breakpointCleared(vmBreakpointId);

			boolean running = response.getBoolean("running");
			updateVMState(running);
		} catch (JSONException e) {
		}
	}

	private void breakpointCleared(int breakpointId) {
	}

    /**
     * Sends the new enabled state for a breakpoint the VM already holds, identified by its VM id.
     */
    private void sendChangeBreakpointRequest(int breakpointId, boolean enabled) throws DebugException {
		try {
			JSONObject request = session.getChangeBreakpointRequest(breakpointId, enabled);
			session.sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					handleChangeBreakpointResponse(response);
				}

				public void requestFailed(JSONObject request) {
				}
			});
		} catch (JSONException e) {
			throw DebugUtil.newDebugException(e);
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		}
	}

    private void handleChangeBreakpointResponse(JSONObject response) {
		try {
			boolean success = response.getBoolean("success");
			if (!success) {
				return;
			}

			JSONObject body = response.getJSONObject("body");
			int breakpointId = body.getInt("breakpoint");

			breakpointChanged(breakpointId);

			boolean running = response.getBoolean("running");
			updateVMState(running);
		} catch (JSONException e) {
		}
	}

	private void breakpointChanged(int breakpointId) {
	}

	/**
	 * Fires a transition only when the VM's running flag disagrees with the thread, so a reply
	 * that matches the current state causes no duplicate event; for example running=true while
	 * suspended resumes the thread.
	 */
	private void updateVMState(boolean running) {
		if (running) {
			if (isSuspended()) {
				resumed(DebugEvent.CLIENT_REQUEST);
			}
		} else {
			if (!isSuspended()) {
				suspended(DebugEvent.CLIENT_REQUEST);
			}
		}
	}

	/**
	 * Dispatches on the "event" field; types other than these three are ignored.
	 */
	public void eventReceived(JSONObject event) {
		try {
			String type = event.getString("event");
			if (type.equals("break")) {
				handleBreakEvent(event);
			} else if (type.equals("exception")) {
				handleExceptionEvent(event);
			} else if (type.equals("scriptCollected")) {
				handleScriptCollectedEvent(event);
			}
		} catch (JSONException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * A "breakpoints" array in the body means a breakpoint was hit, and the Eclipse breakpoints at
	 * that script and one-based line are reported; otherwise the stop is reported as the end of a
	 * step.
	 */
	private void handleBreakEvent(JSONObject event) {
        boolean hitBreakpoint = false;
        List<IBreakpoint> breakpointList = new ArrayList<IBreakpoint>();
		try {
			JSONObject body = event.getJSONObject("body");
			String invocationText = body.getString("invocationText");

			int sourceLine = body.getInt("sourceLine");
			if (sourceLine != -1) {
				sourceLine += 1;
			}
			int sourceColumn = body.getInt("sourceColumn");
			String sourceLineText = body.getString("sourceLineText");
			JSONObject script = body.getJSONObject("script");
			String scriptName = script.getString("name");
			int lineOffset = script.getInt("lineOffset");
			int columnOffset = script.getInt("columnOffset");
			int lineCount = script.getInt("lineCount");
			JSONArray breakpoints = body.optJSONArray("breakpoints");
			if (breakpoints != null) {
				hitBreakpoint = true;
				for (int i = 0; i < breakpoints.length(); i++) {
					int breakpoint = breakpoints.getInt(i);
					System.out.println("bp hit: " + breakpoint);
				}
                IBreakpoint[] eclipseBreakpoints = SourceUtil.getBreakpoints(scriptName, sourceLine);
                for (IBreakpoint eclipseBreakpoint : eclipseBreakpoints) {
                    breakpointList.add(eclipseBreakpoint);
                }
			}
		} catch (JSONException e) {
		}
		if (hitBreakpoint) {
			suspended(breakpointList.toArray(new IBreakpoint[breakpointList.size()]), DebugEvent.BREAKPOINT);
		} else {
			suspended(DebugEvent.STEP_END);
		}
	}

	/**
	 * Always suspends with an unspecified detail, whether or not the body parses.
	 */
	private void handleExceptionEvent(JSONObject event) {
		try {
			JSONObject body = event.getJSONObject("body");
			boolean uncaught = event.getBoolean("uncaught");
			String exception = event.getString("exception");
			int sourceLine = body.getInt("sourceLine");
			if (sourceLine != -1) {
				sourceLine += 1;
			}
			int sourceColumn = body.getInt("sourceColumn");
			String sourceLineText = body.getString("sourceLineText");
			JSONObject script = body.getJSONObject("script");
			String scriptName = script.getString("name");
			int lineOffset = script.getInt("lineOffset");
			int columnOffset = script.getInt("columnOffset");
			int lineCount = script.getInt("lineCount");
		} catch (JSONException e) {
		}
		suspended(DebugEvent.UNSPECIFIED);
	}

	private void handleScriptCollectedEvent(JSONObject event) {
	}

	/**
	 * If neither flag is set, the session ended from the remote side and the target is marked
	 * terminated; cleanup runs in every case.
	 */
	public void sessionTerminated() {
		if (!terminated && !disconnected) {
			terminated = true;
		}

		disconnected();
	}

}
