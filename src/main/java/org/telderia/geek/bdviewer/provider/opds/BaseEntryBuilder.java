/*
 * Builds OPDS model objects. newFeed creates a Feed, makes its link absolute against the parent
 * feed's link, and turns each facet map entry into a facet feed. newBook only fills a Book with
 * its thumbnail, download and stream links. createFacets is the step subclasses override to change
 * how facets are attached.
 */
package org.telderia.geek.bdviewer.provider.opds;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Content;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.Link;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

public class BaseEntryBuilder implements IEntryBuilder {
  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.provider.opds.IEntryBuilder#newFeed(org.telderia.geek.bdviewer.provider.opds.model.Feed, java.lang.String, java.lang.String, org.telderia.geek.bdviewer.provider.opds.model.Content, org.telderia.geek.bdviewer.provider.opds.model.Link, java.util.Map)
   */
  @Override
  public Feed newFeed(final Feed parent, final String id, final String title, final Content content, final Link link,
      final Map<String, Link> facets) throws URISyntaxException {
    final Feed feed = new Feed(parent, id, title, content);
    // Resolve relative links against the parent feed URI
    if (!new URI(link.uri).isAbsolute()) {
      link.uri = new URI(parent.link.uri).resolve(link.uri).toASCIIString();
    }
    feed.link = link;
    // The new feed is passed both as facet parent and as target; an override may choose a
    // different parent.
    createFacets(feed, feed, facets);
    return feed;
  }

  /**
   * {@inheritDoc}
   * @see org.telderia.geek.bdviewer.provider.opds.IEntryBuilder#newBook(org.telderia.geek.bdviewer.provider.opds.model.Feed, java.lang.String, java.lang.String, org.telderia.geek.bdviewer.provider.opds.model.Content, org.telderia.geek.bdviewer.provider.opds.model.Link, java.util.List, java.util.List)
   */
  @Override
  public Book newBook(final Feed parent, final String id, final String title, final Content content, final Link thumbnail,
      final List<BookDownloadLink> downloads, final List<StreamDownloadLink> streams) {
    final Book book = new Book(parent, id, title, content);
    book.thumbnail = thumbnail;
    book.downloads = downloads;
    book.streams = streams;
    return book;
  }

  /**
   * Create facets of a feed
   * @param baseFeed base feed to filter
   * @param target destination feed
   * @param facets Facets to add to the feed
   */
  protected void createFacets(final Feed baseFeed, final Feed target, final Map<String, Link> facets) {
    // Each entry becomes one facet whose id is the link URI and whose title is the map key, added
    // in the map's iteration order; an empty map adds nothing.
    for (final Map.Entry<String, Link> entry : facets.entrySet()) {
      final String type = entry.getKey();
      final Link link = entry.getValue();
      final Feed facet = new Feed(baseFeed, link.uri, type, null);
      facet.link = link;
      target.facets.add(facet);
    }
  }
}
