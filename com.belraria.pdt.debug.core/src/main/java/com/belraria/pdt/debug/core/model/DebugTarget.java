/*
 * Represents a launched app as an Eclipse debug target that has no threads, breakpoints, memory
 * blocks or suspend support, and only tracks whether it has been terminated or disconnected. The
 * constructor fires a CREATE event straight away. Terminate and disconnect each fire a TERMINATE
 * event the first time they are called, and terminate also ends the app's session.
 */
package com.belraria.pdt.debug.core.model;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * A debug target.
 */
public class DebugTarget extends DebugElement implements IDebugTarget {

  private String name;
	private DebugProcess process;
	private ILaunch launch;
	private IDebugSession session;
	private boolean terminated;
	private boolean disconnected;

	 public DebugTarget(String name, ILaunch launch, DebugProcess process, IDebugSession session) throws CoreException {
		 // The inherited target field stays null; getDebugTarget is overridden to return this, so
		 // the inherited getLaunch and getAppId resolve through this object instead.
		 super(null);
		 this.name = name;
		 this.launch = launch;
		 this.process = process;
		 this.session = session;
		 // The CREATE event uses this object as its source, so every field is assigned before it
		 // fires and listeners can read them.
		 started();
	 }

  /**
   * @see IDebugTarget#getName()
   */
  public String getName() throws DebugException {
    return name;
  }

	/**
	 * @see IDebugElement#getDebugTarget()
	 */
	public  IDebugTarget getDebugTarget() {
		// Returning this makes DebugElement.getDebugSession, which casts getDebugTarget(), land on
		// the override below rather than on the null field.
		return this;
	}

	public IDebugSession getDebugSession() {
		return session;
	}

	/**
	 * @see IDebugTarget#getLaunch()
	 */
	public ILaunch getLaunch() {
		return launch;
	}

	/**
	 * @see IDebugTarget#getProcess()
	 */
	public IProcess getProcess() {
		return process;
	}
	
	/**
	 * Notes that this target has started. Fires a CREATION event.
	 */
	private void started() {
  	fireCreationEvent();
	}
	
	/**
	 * Notes that this target has terminated. Fires a TERMINATE event.
	 */
	private void terminated() {
  	fireTerminateEvent();
	}
	
	/**
	 * Notes that this target has disconnected. Fires a TERMINATE event.
	 */
	private void disconnected() {
  	// Disconnecting reports TERMINATE as well, since no separate disconnect event is fired.
  	fireTerminateEvent();
	}
	/**
	 * @see org.eclipse.debug.core.model.IDebugTarget#supportsBreakpoint(org.eclipse.debug.core.model.IBreakpoint)
	 */
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	/*
	 * @see ITerminate#canTerminate()
	 */
	public boolean canTerminate() {
		// The two flags are independent: after disconnect, canTerminate is false while
		// isTerminated still reports false.
		return !terminated && !disconnected;
	}

	/*
	 * @see ITerminate#isTerminated()
	 */
	public boolean isTerminated() {
		return terminated;
	}

	/*
	 * @see ITerminate#terminate()
	 */
	public void terminate() throws DebugException {
		if ( !terminated ) {
			// The flag is set before the event and the session call, so a second call to terminate
			// does nothing, and session.terminate runs at most once per target.
			terminated = true;
			terminated();
			// The session must be non-null here; for a basic session this closes the app and
			// ignores any IOException.
			session.terminate();
		}
	}

	/**
	 * @see ISuspendResume#canResume()
	 */
	public boolean canResume() {
		// Since isSuspended is always false, this always returns false.
		return !isTerminated() && isSuspended();
	}

	/**
	 * @see ISuspendResume#canSuspend()
	 */
	public boolean canSuspend() {
		return false;
	}

	/**
	 * @see ISuspendResume#isSuspended()
	 */
	public boolean isSuspended() {
		return false;
	}

	/**
	 * @see ISuspendResume#resume()
	 */
	public void resume() throws DebugException {
	}

	/**
	 * @see ISuspendResume#suspend()
	 */
	public void suspend() throws DebugException {
	}

	/*
	 * @see IDisconnect#canDisconnect()
	 */
	public boolean canDisconnect() {
		// Because isSuspended is always false, this reduces to neither terminated nor
		// disconnected.
		return !terminated && !disconnected && !isSuspended();
	}

	/*
	 * @see IDisconnect#isDisconnected()
	 */
	public boolean isDisconnected() {
		return disconnected;
	}

	/*
	 * @see IDisconnect#disconnect()
	 */
	public void disconnect() throws DebugException {
		if (!disconnected) {
			disconnected = true;
			disconnected();
		}
	}

	/**
	 * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#supportsStorageRetrieval()
	 */
	public boolean supportsStorageRetrieval() {
		return false;
	}

	/**
	 * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#getMemoryBlock(long,
	 *      long)
	 */
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}
	
	/**
	 * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointAdded(org.eclipse.debug.core.model.IBreakpoint)
	 */
	public void breakpointAdded(IBreakpoint breakpoint) {
	}
	
	/**
	 * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointChanged(org.eclipse.debug.core.model.IBreakpoint,
	 *      org.eclipse.core.resources.IMarkerDelta)
	 */
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}
	
	/**
	 * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint,
	 *      org.eclipse.core.resources.IMarkerDelta)
	 */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	/**
	 * @see org.eclipse.debug.core.model.IThreadManager#getThreads()
	 */
	public IThread[] getThreads() throws DebugException {
		// An empty array is returned instead of null, so callers can loop over it without a check.
		return new IThread[0];
	}

	/**
	 * @see org.eclipse.debug.core.model.IThreadManager#hasThreads()
	 */
	public boolean hasThreads() throws DebugException {
		return false;
	}
}
