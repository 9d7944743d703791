/*
 * Supplies the OPDS client for the Ubooquity provider: it hands the user agent to the shared OPDS
 * base client and, when the base asks for a parser, builds an OPDSContentHandler that fills the
 * given Feed.
 */
package org.telderia.geek.bdviewer.provider.ubooquity;

import org.telderia.geek.bdviewer.provider.opds.AbstractOPDSClient;
import org.telderia.geek.bdviewer.provider.opds.OPDSContentHandler;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;

/**
 * Client for OPDS requests.
 */
public final class UbooquityClient extends AbstractOPDSClient {

	/**
	 * Constructeur.
	 * @param pUserAgent User agent.
	 */
	public UbooquityClient(final String pUserAgent){
		super(pUserAgent);
	}

	@Override
	protected OPDSContentHandler createContentHandler(final Feed pInHandlerResult) {
		// Each call returns a new handler bound to the caller's Feed and the inherited builder,
		// with the third argument fixed to true for this client.
		return new OPDSContentHandler(pInHandlerResult, this.builder, true);
	}
}
