package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.debug.core.IDebugConstants;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Base class for debug elements described in
 * <code>IDebugElement</code>.
 */
public class DebugElement extends PlatformObject implements IDebugElement {
	/**
	 * Null for DebugTarget itself, which overrides getDebugTarget to return itself.
	 */
	protected DebugTarget target;

	/**
	 * Constructor for <code>DebugElement</code>.
	 * 
	 * @param target
	 *            the target of this element
	 */
	public DebugElement(DebugTarget target) {
		this.target = target;
	}

  public IDebugSession getDebugSession() {
    // Throws ClassCastException if the target is not a DebugTarget.
    return ((DebugTarget) getDebugTarget()).getDebugSession();
  }

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier
	 */
	public String getModelIdentifier() {
		return IDebugConstants.DEBUG_MODEL_ID;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getDebugTarget()
	 */
	public IDebugTarget getDebugTarget() {
		return target;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getLaunch
	 */
	public ILaunch getLaunch() {
		return getDebugTarget().getLaunch();
	}

	/**
	 * @see IAdaptable#getAdapter(Class)
	 */
	public Object getAdapter(Class adapter) {
		// Adapting to IDebugElement yields this element. Other types fall through to the
		// platform's adapter lookup.
		if (adapter == IDebugElement.class) {
			return this;
		}
		return super.getAdapter(adapter);
	}

	public String getAppId() {
		// Null when there is no launch, no configuration, or the attribute cannot be read. Read
		// failures are logged.
		ILaunch launch = getLaunch();
		if (launch != null) {
			ILaunchConfiguration config = launch.getLaunchConfiguration();
			if (config != null) {
				try {
					return config.getAttribute(IDebugConstants.ATTR_APP_ID, (String)null);
				} catch (CoreException e) {
					CorePlugin.errorHandler().log(e);
				}					
			}
		}
		return null;
	}


	/**
	 * Notification the specified debug event has occurred.
	 * 
	 * @param event
	 *            the debug event that occured
	 */
	protected void fireEvent(DebugEvent event) {
		// Each call fires a set holding exactly one event.
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] {event});
	}

	/**
	 * Fires a <code>CREATE</code> event for this element.
	 */
	protected void fireCreationEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}

	/**
	 * Fires a <code>CHANGE</code> event for this element with the given detail
	 * code.
	 * 
	 * @param detail
	 *            event detail code
	 */
	protected void fireChangeEvent(int detail) {
		fireEvent(new DebugEvent(this, DebugEvent.CHANGE, detail));
	}

	/**
	 * Fires a <code>RESUME</code> event for this element with the given detail
	 * code.
	 * 
	 * @param detail
	 *            event detail code
	 */
	public void fireResumeEvent(int detail) {
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, detail));
	}

	/**
	 * Fires a <code>SUSPEND</code> event for this element with the given
	 * detail code.
	 * 
	 * @param detail
	 *            event detail code
	 */
	public void fireSuspendEvent(int detail) {
		fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
	}

	/**
	 * Fires a <code>TERMINATE</code> event for this element.
	 */
	protected void fireTerminateEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
	}


}
