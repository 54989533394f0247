/*
 * Builds one read-only stack frame from a JSON frame object of the debugger's backtrace, keeping
 * its function name, its one-based line and the remote script it belongs to. The frame has no
 * variables, registers or character range. Every step, resume, suspend and terminate call and
 * query goes to the owning JSThread, so the frame holds no run state of its own.
 */
package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.debug.core.RemoteSourceFile;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.json.JSONObject;

/**
 * A JavaScript stack frame from the debugger's backtrace.
 */
public class JSFrame extends DebugElement implements IStackFrame {

	private final JSThread thread;
	private final String name;
	private final int lineNumber;
	private final RemoteSourceFile remoteFile;

	public JSFrame(JSThread thread, JSONObject frame) {
		super((DebugTarget) thread.getDebugTarget());
		this.thread = thread;
		JSONObject func = frame.optJSONObject("func");
		// A missing func object and an empty name both become "(anonymous)" on the next line.
		String funcName = func != null ? func.optString("name") : "";
		this.name = funcName.length() > 0 ? funcName : "(anonymous)";
		// the VM counts lines from zero
		this.lineNumber = frame.optInt("line", -1) + 1;
		JSONObject script = frame.optJSONObject("script");
		// A frame with no script object has no remote file, so getName shows "unknown". A script
		// without a name or id keeps null or -1. The file carries the session id, which
		// DebugModelPresentation uses to find that session's debug cache.
		this.remoteFile = script == null ? null
				: new RemoteSourceFile(thread.getSession().getId(), script.optString("name", null), script.optInt("id", -1), false);
	}

	public RemoteSourceFile getRemoteFile() {
		return remoteFile;
	}

	public IThread getThread() {
		return thread;
	}

	public IVariable[] getVariables() throws DebugException {
		return new IVariable[0];
	}

	public boolean hasVariables() throws DebugException {
		return false;
	}

	public int getLineNumber() throws DebugException {
		return lineNumber;
	}

	/**
	 * -1 marks the character range as unknown, so the frame is placed by its line alone.
	 */
	public int getCharStart() throws DebugException {
		return -1;
	}

	public int getCharEnd() throws DebugException {
		return -1;
	}

	public String getName() throws DebugException {
		String source = remoteFile != null ? remoteFile.getName() : "unknown";
		return name + " [" + source + ":" + lineNumber + "]";
	}

	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return new IRegisterGroup[0];
	}

	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	public boolean canStepInto() {
		return thread.canStepInto();
	}

	public boolean canStepOver() {
		return thread.canStepOver();
	}

	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	public boolean isStepping() {
		return thread.isStepping();
	}

	public void stepInto() throws DebugException {
		thread.stepInto();
	}

	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	public boolean canResume() {
		return thread.canResume();
	}

	public boolean canSuspend() {
		return thread.canSuspend();
	}

	public boolean isSuspended() {
		return thread.isSuspended();
	}

	public void resume() throws DebugException {
		thread.resume();
	}

	public void suspend() throws DebugException {
		thread.suspend();
	}

	public boolean canTerminate() {
		return thread.canTerminate();
	}

	public boolean isTerminated() {
		return thread.isTerminated();
	}

	public void terminate() throws DebugException {
		thread.terminate();
	}
}
