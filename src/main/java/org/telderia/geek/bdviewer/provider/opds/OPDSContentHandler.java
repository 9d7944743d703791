package org.telderia.geek.bdviewer.provider.opds;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.opds.exception.OPDSException;
import org.telderia.geek.bdviewer.provider.opds.model.Author;
import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Content;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.Link;
import org.telderia.geek.bdviewer.provider.opds.model.LinkKind;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reader of an OPDS (Atom) feed. It fills the feed it is given: navigation entries become its
 * children, acquisition entries its books, and its own facet, next and previous links become its
 * facets, next and prev. Links are made absolute against the feed's link.
 */
public class OPDSContentHandler extends DefaultHandler {

    private static final Logger LOG = LoggerBuilder.getLogger(OPDSContentHandler.class.getName());

    private static final String PSE_NAMESPACE = "http://vaemendis.net/opds-pse/ns";

    private static final String REL_ACQUISITION = "http://opds-spec.org/acquisition";
    private static final String REL_STREAM = "http://vaemendis.net/opds-pse/stream";
    private static final String REL_THUMBNAIL = "http://opds-spec.org/image/thumbnail";
    private static final String REL_THUMBNAIL_OLD = "http://opds-spec.org/thumbnail";
    private static final String REL_IMAGE = "http://opds-spec.org/image";
    private static final String REL_IMAGE_OLD = "http://opds-spec.org/cover";
    private static final String REL_FACET = "http://opds-spec.org/facet";
    private static final String REL_SUBSECTION = "subsection";
    private static final String REL_NEXT = "next";
    private static final String REL_PREVIOUS = "previous";
    private static final String REL_PREV = "prev";
    private static final String REL_SELF = "self";
    private static final String REL_START = "start";
    private static final String REL_UP = "up";
    private static final String REL_SEARCH = "search";

    private static final String ATOM_XML = "atom+xml";
    private static final String ATOM_ENTRY = "type=entry";

    private final Feed feed;
    private final IEntryBuilder builder;
    /**
     * True to read the page streaming links of the books.
     */
    private final boolean streams;

    private final StringBuilder text = new StringBuilder();

    // State of the entry being read, reset at each <entry>.
    private boolean inEntry;
    private boolean inAuthor;
    /**
     * Depth inside <content> or <summary>; their nested (x)html elements only add text.
     */
    private int contentDepth;
    private String entryId;
    private String entryTitle;
    private String contentType;
    private String contentText;
    private String summaryText;
    private String authorName;
    private String authorUri;
    private final List<RawLink> links = new ArrayList<RawLink>();

    /**
     * @param feed feed to fill; its link is the base of relative links
     * @param builder builder of the feeds and books
     * @param streams true to read page streaming links
     */
    public OPDSContentHandler(final Feed feed, final IEntryBuilder builder, final boolean streams) {
        this.feed = feed;
        this.builder = builder;
        this.streams = streams;
    }

    /**
     * Parses a whole feed document into the feed.
     *
     * @throws OPDSException when the text is not a well formed feed
     */
    public void parse(final String content) throws OPDSException {
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(content)), this);
        } catch (final Exception e) {
            throw new OPDSException("Invalid OPDS feed: " + this.feed.id, e);
        }
    }

    /**
     * External entities and DTDs are read as empty: a feed is read from its own text only.
     */
    @Override
    public InputSource resolveEntity(final String publicId, final String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        // Reading the feed again replaces what an earlier reading added.
        this.feed.children.clear();
        this.feed.books.clear();
        this.feed.facets.clear();
        this.feed.next = null;
        this.feed.prev = null;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        final String name = localName(localName, qName);
        if (this.contentDepth > 0) {
            this.contentDepth++;
            return;
        }
        this.text.setLength(0);
        if ("entry".equals(name)) {
            this.inEntry = true;
            this.entryId = null;
            this.entryTitle = null;
            this.contentType = null;
            this.contentText = null;
            this.summaryText = null;
            this.authorName = null;
            this.authorUri = null;
            this.links.clear();
        } else if ("author".equals(name)) {
            this.inAuthor = true;
        } else if (this.inEntry && ("content".equals(name) || "summary".equals(name))) {
            this.contentDepth = 1;
            if ("content".equals(name)) {
                this.contentType = attributes.getValue("type");
            }
        } else if ("link".equals(name)) {
            final RawLink link = new RawLink(attributes);
            if (link.href != null) {
                if (this.inEntry) {
                    this.links.add(link);
                } else {
                    addFeedLink(link);
                }
            }
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        this.text.append(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        final String name = localName(localName, qName);
        if (this.contentDepth > 1) {
            this.contentDepth--;
            return;
        }
        final String value = this.text.toString().trim();
        if (this.contentDepth == 1) {
            this.contentDepth = 0;
            if ("content".equals(name)) {
                this.contentText = value;
            } else {
                this.summaryText = value;
            }
        } else if ("entry".equals(name)) {
            this.inEntry = false;
            addEntry();
        } else if ("author".equals(name)) {
            this.inAuthor = false;
        } else if (this.inEntry && this.inAuthor) {
            if ("name".equals(name)) {
                this.authorName = value;
            } else if ("uri".equals(name)) {
                this.authorUri = value;
            }
        } else if (this.inEntry) {
            if ("title".equals(name)) {
                this.entryTitle = value;
            } else if ("id".equals(name)) {
                this.entryId = value;
            }
        }
        this.text.setLength(0);
    }

    /**
     * Facet, next and previous links of the feed itself. They lead to feeds listed in this one.
     */
    private void addFeedLink(final RawLink raw) {
        if (REL_FACET.equals(raw.rel)) {
            final Link link = new Link(LinkKind.FACET_FEED, resolve(raw.href), raw.title, raw.type);
            final Feed facet = new Feed(this.feed, link.uri, raw.title != null ? raw.title : link.uri, null);
            facet.link = link;
            this.feed.facets.add(facet);
        } else if (REL_NEXT.equals(raw.rel)) {
            final Link link = new Link(LinkKind.NEXT_FEED, resolve(raw.href), raw.title, raw.type);
            this.feed.next = new Feed(this.feed, link.uri, raw.title != null ? raw.title : REL_NEXT, null);
            this.feed.next.link = link;
        } else if (REL_PREVIOUS.equals(raw.rel) || REL_PREV.equals(raw.rel)) {
            final Link link = new Link(LinkKind.PREV_FEED, resolve(raw.href), raw.title, raw.type);
            this.feed.prev = new Feed(this.feed, link.uri, raw.title != null ? raw.title : REL_PREVIOUS, null);
            this.feed.prev.link = link;
        }
    }

    /**
     * Turns the entry just read into a book (when it has acquisition or streaming links) or into a
     * child feed (when it links to a feed). Other entries are skipped.
     */
    private void addEntry() {
        final String title = this.entryTitle != null ? this.entryTitle : "";
        final String id = this.entryId != null ? this.entryId : title;
        final String description = this.contentText != null ? this.contentText : this.summaryText;
        // Without content or summary the title stands as content text: ExtentedEntryBuilder names
        // the entry's own link after it when the entry has several feed links.
        final Content content = new Content(this.contentText != null && this.contentType != null ? this.contentType : "text",
                description != null && description.length() > 0 ? description : title);

        final List<BookDownloadLink> downloads = new ArrayList<BookDownloadLink>();
        final List<StreamDownloadLink> streamLinks = new ArrayList<StreamDownloadLink>();
        Link thumbnail = null;
        Link image = null;
        boolean isBook = false;
        final List<RawLink> feedLinks = new ArrayList<RawLink>();

        for (final RawLink raw : this.links) {
            final String rel = raw.rel != null ? raw.rel : "";
            if (rel.startsWith(REL_ACQUISITION)) {
                isBook = true;
                downloads.add(new BookDownloadLink(LinkKind.BOOK_DOWNLOAD, resolve(raw.href), raw.title, raw.type));
            } else if (REL_STREAM.equals(rel)) {
                isBook = true;
                if (this.streams) {
                    streamLinks.add(newStreamLink(raw));
                }
            } else if (REL_THUMBNAIL.equals(rel) || REL_THUMBNAIL_OLD.equals(rel)) {
                thumbnail = new Link(LinkKind.BOOK_THUMBNAIL, resolve(raw.href), raw.title, raw.type);
            } else if (REL_IMAGE.equals(rel) || REL_IMAGE_OLD.equals(rel)) {
                image = new Link(LinkKind.BOOK_THUMBNAIL, resolve(raw.href), raw.title, raw.type);
            } else if (raw.type.contains(ATOM_XML) && !raw.type.contains(ATOM_ENTRY) && !REL_SELF.equals(rel)
                    && !REL_START.equals(rel) && !REL_UP.equals(rel) && !REL_SEARCH.equals(rel)) {
                feedLinks.add(raw);
            }
        }

        if (isBook) {
            final Book book = this.builder.newBook(this.feed, id, title, content, thumbnail != null ? thumbnail : image,
                    downloads, streamLinks);
            if (this.authorName != null) {
                book.author = new Author(this.authorName, this.authorUri);
            }
            this.feed.books.add(book);
        } else if (!feedLinks.isEmpty()) {
            // A "subsection" link is the entry's own link; without one, the first feed link is.
            RawLink main = feedLinks.get(0);
            for (final RawLink raw : feedLinks) {
                if (REL_SUBSECTION.equals(raw.rel)) {
                    main = raw;
                    break;
                }
            }
            final Map<String, Link> facets = new LinkedHashMap<String, Link>();
            for (final RawLink raw : feedLinks) {
                if (raw != main) {
                    final String key = raw.title != null ? raw.title : raw.rel != null ? raw.rel : raw.href;
                    if (!facets.containsKey(key)) {
                        facets.put(key, new Link(LinkKind.FACET_FEED, resolve(raw.href), raw.title, raw.type));
                    }
                }
            }
            try {
                this.feed.children.add(this.builder.newFeed(this.feed, id, title, content,
                        new Link(LinkKind.FEED, resolve(main.href), main.title, main.type), facets));
            } catch (final URISyntaxException e) {
                LOG.error("Invalid link in OPDS entry: " + main.href, e);
            }
        }
    }

    /**
     * The link's page and width placeholders become StreamDownloadLink's own, and its page count
     * and image type are appended as parameters, so the link alone describes the pages:
     * ".../1217?page={pageNumber}&width={maxWidth}" with 35 jpeg pages becomes
     * ".../1217?page=_pageNumber_&width=_maxWidth_&count=35&streamtype=image/jpeg".
     */
    private StreamDownloadLink newStreamLink(final RawLink raw) {
        final String href = raw.href.replace(StreamDownloadLink.PAGE_PARAM_UBOOQUITY, StreamDownloadLink.PAGE_PARAM_INTERNAL)
                .replace(StreamDownloadLink.WIDTH_PARAM_UBOOQUITY, StreamDownloadLink.WIDTH_PARAM_INTERNAL);
        final String uri = resolve(href) + "&" + StreamDownloadLink.COUNT_PARAM_INTERNAL + "=" + raw.count + "&"
                + StreamDownloadLink.TYPE_PARAM_INTERNAL + "=" + raw.type;
        return new StreamDownloadLink(LinkKind.BOOK_STREAM, uri, raw.title, raw.type, raw.count);
    }

    /**
     * An href made absolute against the feed's link; an href that is no valid URI stays as it is.
     */
    private String resolve(final String href) {
        final String h = href.trim().replace(" ", "%20");
        try {
            final URI uri = new URI(h);
            if (uri.isAbsolute() || this.feed.link == null) {
                return h;
            }
            return new URI(this.feed.link.uri).resolve(uri).toString();
        } catch (final URISyntaxException e) {
            LOG.warn("Unable to resolve OPDS link: " + href);
            return h;
        }
    }

    private static String localName(final String localName, final String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        final int colon = qName.indexOf(':');
        return colon >= 0 ? qName.substring(colon + 1) : qName;
    }

    /**
     * Attributes of a <link> element.
     */
    private static final class RawLink {
        final String rel;
        final String href;
        final String title;
        /** Mime type, "" when absent. */
        final String type;
        /** Page count of a streaming link, 0 when absent. */
        final int count;

        RawLink(final Attributes attributes) {
            this.rel = attributes.getValue("rel");
            this.href = attributes.getValue("href");
            this.title = attributes.getValue("title");
            final String t = attributes.getValue("type");
            this.type = t != null ? t.trim() : "";
            String c = attributes.getValue(PSE_NAMESPACE, "count");
            if (c == null) {
                c = attributes.getValue("pse:count");
            }
            int n = 0;
            if (c != null) {
                try {
                    n = Integer.parseInt(c.trim());
                } catch (final NumberFormatException e) {
                    n = 0;
                }
            }
            this.count = n;
        }
    }
}
