/*
 * Changes facet creation so a feed with facets becomes a pure container: its own link moves into a
 * first facet, and every facet hangs off the feed's parent.
 */
package org.telderia.geek.bdviewer.provider.opds;

import java.util.Map;

import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.Link;

public final class ExtentedEntryBuilder extends BaseEntryBuilder {
    /**
     * {@inheritDoc}
     * @see org.telderia.geek.bdviewer.provider.opds.BaseEntryBuilder#createFacets(org.telderia.geek.bdviewer.provider.opds.model.Feed, org.telderia.geek.bdviewer.provider.opds.model.Feed, java.util.Map)
     */
    @Override
    protected void createFacets(final Feed baseFeed, final Feed target, final Map<String, Link> facets) {
        // With no facets the feed keeps its link and gets no facets.
        if (facets.isEmpty()) {
            return;
        }

        if (target.link != null) {
            // Create an initial facet
            final Feed facet = new Feed(target.parent, target.id, target.content.content, null);
            facet.link = target.link;
            target.facets.add(facet);
            target.link = null;
        }
        super.createFacets(target.parent, target, facets);
    }
}
