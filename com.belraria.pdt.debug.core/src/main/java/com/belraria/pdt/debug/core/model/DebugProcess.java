package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.debug.core.DebugUtil;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.IStreamsProxy2;

/**
 * The <code>IProcess</code> associated with a launch. It has no streams
 * and only tracks its label and terminated state.
 */
public class DebugProcess extends PlatformObject implements IProcess {

	/**
	 * Only set by terminate() on this object; nothing here polls the device.
	 */
	private boolean terminated; // whether this process has been terminated using
	// this object
	private ILaunch launch;

  private String label;
	

	private IStreamsProxy2 proxy = new IStreamsProxy2() {
	  public void write(String input) throws IOException {}
	  public IStreamMonitor getOutputStreamMonitor() {return null;}
	  public IStreamMonitor getErrorStreamMonitor() {return null;}
	  public void closeInputStream() throws IOException {}
	};
	
	/**
	 * Constructs a <code>DebugProcess</code> for the given launch.
	 * 
	 * @param launch
	 *            the launch this process belongs to
	 * @param label
	 *            label of this process
	 */
	public DebugProcess(ILaunch launch, String label) throws CoreException {
		this.launch = launch;
		this.label = label;
	}

	/**
	 * @see IProcess#getLabel()
	 */
	public String getLabel() {
		return label;
	}

  /**
   * @see IProcess#getLaunch()
   */
  public ILaunch getLaunch() {
    return launch;
  }
	
	/**
	 * @see IProcess#getStreamsProxy()
	 */
	public IStreamsProxy getStreamsProxy() {
		// No streams are ever exposed.
		return null;
	}

	/**
	 * @see ITerminate#canTerminate()
	 */
	public boolean canTerminate() {
		// Becomes false for good after the first terminate() call.
		return !isTerminated();
	}

	/**
	 * @see ITerminate#isTerminated()
	 */
	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * @see ITerminate#terminate()
	 */
	public void terminate() throws DebugException {
		// Idempotent; it only flips the flag and does not stop anything on the device or fire
		// events.
		if (!terminated) {
			terminated = true;
		}
	}

	/**
	 * @see IProcess#setAttribute(String, String)
	 */
	public void setAttribute(String key, String value) {
	}

	/***************************************************************************
	 * @see IProcess#getAttribute(String)
	 */
	public String getAttribute(String key) {
		// Attributes are never stored, so every key reads as null.
		return null;
	}

	/**
	 * @see IProcess#getExitValue()
	 */
	public int getExitValue() throws DebugException {
		// The exit value is always 0 once terminated; asking earlier throws.
		if (isTerminated()) {
			return 0;
		}
		throw DebugUtil.newDebugException("process not terminated"); 
	}

	/**
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		if (adapter.equals(IProcess.class)) {
			return this;
		}
		if (adapter.equals(IDebugTarget.class)) {
			// Linear scan for the launch target that owns this process; null when none does.
			IDebugTarget[] targets = getLaunch().getDebugTargets();
			for (int i = 0; i < targets.length; i++) {
				if (this.equals(targets[i].getProcess())) {
					return targets[i];
				}
			}
			return null;
		}
		if (adapter.equals(ILaunch.class)) {
			return getLaunch();
		}
		if (adapter.equals(ILaunchConfiguration.class)) {
			return getLaunch().getLaunchConfiguration();
		}
		// Any other adapter type is left to PlatformObject.
		return super.getAdapter(adapter);
	}

}
