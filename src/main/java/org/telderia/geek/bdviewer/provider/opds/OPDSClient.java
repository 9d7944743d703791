package org.telderia.geek.bdviewer.provider.opds;

import org.telderia.geek.bdviewer.provider.opds.model.Feed;

/**
 * OPDS client that retrieves and parses OPDS feeds
 */
public final class OPDSClient extends AbstractOPDSClient {

    /**
     * Constructor with an url
     * 
     * @param url url of the OPDS service
     */
    public OPDSClient(final String url) {
        super(url);
    }
    
    @Override
    protected OPDSContentHandler createContentHandler(final Feed feed) {
        // Each handler fills the given feed through this client's shared builder, always with the
        // false flag.
        return new OPDSContentHandler(feed, this.builder, false);
    }
}
