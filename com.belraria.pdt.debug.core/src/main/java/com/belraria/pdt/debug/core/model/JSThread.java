/*
 * Models the single JavaScript thread of a RemoteDebugTarget. Callers set its run state through
 * suspended and resumed, which also fire the platform's debug events. Stack frames are fetched
 * lazily with a backtrace request over the RemoteDebugSession and cached until the next resume or
 * suspension. getStackFrames blocks on a latch for up to ten seconds. A step only sends its
 * request, and the listener marks the thread resumed and stepping once the debugger reports
 * success. Resume and termination are passed to the target.
 */
package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.debug.core.DebugUtil;
import com.belraria.webos.tools.internal.debugger.Dispatcher;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JavaScript thread of a remote debug target. Its state is what the target reports;
 * its frames come from the debugger's backtrace.
 */
public class JSThread extends DebugElement implements IThread {

	private static final IBreakpoint[] NO_BREAKPOINTS = new IBreakpoint[0];

	private final RemoteDebugTarget target;
	private volatile boolean suspended;
	private volatile boolean stepping;
	private volatile IBreakpoint[] breakpoints = NO_BREAKPOINTS;
	// the frames of the current suspension; a resume or a new suspension drops them
	private final AtomicReference<IStackFrame[]> frames = new AtomicReference<IStackFrame[]>();

	public JSThread(RemoteDebugTarget target) {
		super(target);
		this.target = target;
	}

	RemoteDebugSession getSession() {
		return (RemoteDebugSession) target.getDebugSession();
	}

	public void setStepping(boolean stepping) {
		this.stepping = stepping;
	}

	/**
	 * Clears the cached frames and the breakpoints of the last stop before firing, so listeners
	 * that ask on the resume event get no frames.
	 */
	public void resumed(int detail) {
		suspended = false;
		frames.set(null);
		breakpoints = NO_BREAKPOINTS;
		fireResumeEvent(detail);
	}

	/**
	 * Drops the frames of any earlier stop, so the next getStackFrames asks the debugger again.
	 * Breakpoints are left as they are; only resumed resets them.
	 */
	public void suspended(int detail) {
		suspended = true;
		frames.set(null);
		fireSuspendEvent(detail);
	}

	/**
	 * The breakpoints must be stored before suspended(detail) fires the event, so listeners see
	 * the breakpoints that were hit.
	 */
	public void suspended(IBreakpoint[] breakpoints, int detail) {
		this.breakpoints = breakpoints;
		suspended(detail);
	}

	/**
	 * The frames of the debugger's backtrace. No lock is held while the debugger answers, as its
	 * answer and its events come on the session's reader thread.
	 */
	public IStackFrame[] getStackFrames() throws DebugException {
		// A running thread has no frames and sends no request.
		if (!suspended) {
			return new IStackFrame[0];
		}
		IStackFrame[] stack = frames.get();
		if (stack == null) {
			// This may block up to ten seconds in request. No answer, a failure or an unsuccessful
			// answer throws DebugException.
			JSONObject response = request(getSession().getBacktraceRequest());
			JSONArray list = response.getJSONObject("body").optJSONArray("frames");
			// A body without a frames array gives an empty stack, not an error.
			stack = new IStackFrame[list == null ? 0 : list.length()];
			for (int i = 0; i < stack.length; i++) {
				stack[i] = new JSFrame(this, list.getJSONObject(i));
			}
			// The first caller to store an array wins. A caller that lost the race still returns
			// the array it built.
			frames.compareAndSet(null, stack);
		}
		return stack;
	}

	private JSONObject request(JSONObject request) throws DebugException {
		// The one-element array lets the listener hand the answer back to this thread. The latch's
		// countDown happens before await returns, so the write is visible here.
		final JSONObject[] response = new JSONObject[1];
		final CountDownLatch done = new CountDownLatch(1);
		try {
			getSession().sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject answer) {
					response[0] = answer;
					done.countDown();
				}

				public void requestFailed(JSONObject request) {
					done.countDown();
				}
			});
			// await gives up after ten seconds and its result is not checked. response then stays
			// null, as it does after requestFailed, and the check below turns both into a
			// DebugException.
			done.await(10, TimeUnit.SECONDS);
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		} catch (InterruptedException e) {
			throw DebugUtil.newDebugException(e);
		}
		if (response[0] == null || !response[0].optBoolean("success")) {
			throw DebugUtil.newDebugException("no answer from the debugger to " + request.optString("command"));
		}
		return response[0];
	}

	public boolean hasStackFrames() throws DebugException {
		return isSuspended();
	}

	public int getPriority() throws DebugException {
		return 0;
	}

	public IStackFrame getTopStackFrame() throws DebugException {
		IStackFrame[] stack = getStackFrames();
		return stack.length > 0 ? stack[0] : null;
	}

	public String getName() throws DebugException {
		return "JavaScript";
	}

	public IBreakpoint[] getBreakpoints() {
		return breakpoints;
	}

	public boolean canResume() {
		// This needs a suspended thread and a live target. A disconnected target counts as
		// terminated.
		return suspended && !isTerminated();
	}

	public boolean canSuspend() {
		// The thread cannot be stopped on request; it stops only when suspended is called.
		return false;
	}

	public boolean isSuspended() {
		return suspended && !isTerminated();
	}

	public void resume() throws DebugException {
		target.resume();
	}

	public void suspend() throws DebugException {
	}

	public boolean canStepInto() {
		return canResume();
	}

	public boolean canStepOver() {
		return canResume();
	}

	public boolean canStepReturn() {
		return canResume();
	}

	public boolean isStepping() {
		return stepping;
	}

	public void stepInto() throws DebugException {
		step("in", DebugEvent.STEP_INTO);
	}

	public void stepOver() throws DebugException {
		step("next", DebugEvent.STEP_OVER);
	}

	public void stepReturn() throws DebugException {
		step("out", DebugEvent.STEP_RETURN);
	}

	/**
	 * Sends the step and returns without waiting. Only a successful answer fires the resume event
	 * with the step detail and then sets stepping, so stepping is still false while that event is
	 * handled. A failed or unsuccessful request leaves the thread suspended.
	 */
	private void step(String action, final int detail) throws DebugException {
		try {
			getSession().sendRequest(getSession().getStepRequest(action), new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					if (response.optBoolean("success")) {
						resumed(detail);
						setStepping(true);
					}
				}

				public void requestFailed(JSONObject request) {
				}
			});
		} catch (IOException e) {
			throw DebugUtil.newDebugException(e);
		}
	}

	public boolean canTerminate() {
		return target.canTerminate();
	}

	public boolean isTerminated() {
		// Disconnection counts as termination, so every can-query built on canResume returns false
		// afterwards.
		return target.isTerminated() || target.isDisconnected();
	}

	public void terminate() throws DebugException {
		target.terminate();
	}
}
