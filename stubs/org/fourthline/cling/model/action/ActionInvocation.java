/*
 * Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation: one call of a UPnP
 * action, as handed to the callbacks of a Browse. It wraps the jUPnP invocation that was run.
 */
package org.fourthline.cling.model.action;

public class ActionInvocation {

	private final org.jupnp.model.action.ActionInvocation<?> invocation;

	public ActionInvocation(final org.jupnp.model.action.ActionInvocation<?> invocation) {
		this.invocation = invocation;
	}

	@Override
	public String toString() {
		return String.valueOf(invocation);
	}
}
