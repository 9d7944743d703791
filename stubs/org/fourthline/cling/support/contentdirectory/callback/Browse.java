/*
 * Stand-in for Cling's org.fourthline.cling.support.contentdirectory.callback.Browse (4thline,
 * served by no registry this project can use): the ContentDirectory Browse action, run by a
 * control point. It is jUPnP's Browse, which sends the action and parses the DIDL-Lite answer;
 * its results are handed on to the abstract methods over Cling's types.
 */
package org.fourthline.cling.support.contentdirectory.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

public abstract class Browse extends org.jupnp.support.contentdirectory.callback.Browse {

	/**
	 * The state of a browse, told through updateStatus.
	 */
	public enum Status {
		NO_CONTENT, LOADING, OK
	}

	/**
	 * @param service the ContentDirectory service of the device.
	 * @param objectID the id of the object to browse ("0" is the root container).
	 * @param flag what to browse: the children of the object, or its own metadata.
	 * @param filter the properties to return, "*" for all.
	 * @param firstResult the index of the first child to return.
	 * @param maxResults the number of children to return, null for jUPnP's default.
	 * @param orderBy the sort order of the children.
	 */
	public Browse(final Service<?, ?> service, final String objectID, final BrowseFlag flag,
			final String filter, final long firstResult, final Long maxResults,
			final SortCriterion... orderBy) {
		super(service.unwrap(), objectID, org.jupnp.support.model.BrowseFlag.valueOf(flag.name()), filter,
				firstResult, maxResults, orderBy);
	}

	@Override
	public final void received(final org.jupnp.model.action.ActionInvocation<?> actionInvocation,
			final org.jupnp.support.model.DIDLContent didl) {
		received(new ActionInvocation(actionInvocation), new DIDLContent(didl));
	}

	@Override
	public final void updateStatus(final org.jupnp.support.contentdirectory.callback.Browse.Status status) {
		updateStatus(Status.valueOf(status.name()));
	}

	@Override
	public final void failure(final org.jupnp.model.action.ActionInvocation invocation,
			final org.jupnp.model.message.UpnpResponse operation, final String defaultMsg) {
		failure(new ActionInvocation(invocation), operation == null ? null : new UpnpResponse(operation),
				defaultMsg);
	}

	/**
	 * Called with the parsed answer of a successful browse.
	 */
	public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

	public abstract void updateStatus(Status status);

	/**
	 * Called when the action failed; operation is null when the server did not answer.
	 */
	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
