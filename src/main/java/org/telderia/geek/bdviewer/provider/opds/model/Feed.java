/*
 * Node of the catalog tree: a feed is an entry holding nested feeds in two lists, facets and
 * children, plus its books. All three lists are created empty and never replaced. The two root
 * constructors use the url as both id and link, with no parent and no content. One of them also
 * stores a login and password, which the other leaves null.
 */
package org.telderia.geek.bdviewer.provider.opds.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The Feed.
 *
 */
public final class Feed extends Entry {

    /**
     * The Subsections.
     */
    public final List<Feed> facets = new ArrayList<Feed>();

    /**
     * The SubFeed.
     */
    public final List<Feed> children = new ArrayList<Feed>();
    /**
     * The books of the feed.
     */
    public final List<Book> books = new ArrayList<Book>();

    public Link link;
    public String login;
    public String password;

    public long loadedAt;
    public Feed next;
    public Feed prev;

    public Feed(final Feed feed, final String id,
            final String title, final Content content) {
        super(feed, id, title, content);
    }

    public Feed(final String title, final String url) {
        this((Feed) null, url, title, (Content) null);
        this.link = new Link(url);
        this.login = null;
        this.password = null;
    }

    public Feed(final String title, final String url, final String login,
            final String password) {
        this((Feed) null, url, title, (Content) null);
        this.link = new Link(url);
        this.login = login;
        this.password = password;
    }
}
