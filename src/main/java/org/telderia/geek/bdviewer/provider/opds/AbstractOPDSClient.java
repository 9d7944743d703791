package org.telderia.geek.bdviewer.provider.opds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.opds.exception.HttpRequestFailed;
import org.telderia.geek.bdviewer.provider.opds.exception.OPDSException;
import org.telderia.geek.bdviewer.provider.opds.http.BaseHttpClient;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.Link;
import org.telderia.geek.bdviewer.provider.opds.utils.LengthUtils;
import org.telderia.geek.bdviewer.provider.opds.utils.MathUtils;

/**
 * OPDS client that retrieves and parses OPDS feeds
 */
public abstract class AbstractOPDSClient extends BaseHttpClient {

  /**
   * Logger for this class
   */
  private static final Logger LOG = LoggerBuilder.getLogger(OPDSClient.class.getName());

  /**
   * Builder shared by every content handler this client creates.
   */
  protected final ExtentedEntryBuilder builder;

  public AbstractOPDSClient(final String opds) {
    super(opds);
    this.builder = new ExtentedEntryBuilder();
  }

  /**
   * Create URI from the parent feed
   *
   * @param feed   parent feed
   * @param uriStr URI string to parse
   * @return {@link java.util.concurrent.atomic.AtomicReference} on {@link java.net.URI} object
   * @throws java.net.URISyntaxException Exception if URI string is not a valid URI
   */
  protected AtomicReference<URI> createURI(final Feed feed, final String uriStr) throws URISyntaxException {
    URI uri = new URI(uriStr);
    if (uri.getHost() == null) {
      Feed p = feed;
      while (p != null) {
        final URI puri = new URI(p.link.uri);
        if (puri.isAbsolute()) {
          uri = puri.resolve(uri);
          break;
        }
        p = p.parent;
      }
    }
    // Wrapped because connect takes the URI as an AtomicReference.
    return new AtomicReference<URI>(uri);
  }

  /**
   * Retrieves OPDS informations from URL
   *
   * @param parent stores parent feeds
   * @throws Exception if errors
   * @return The feed loaded
   */
  public Feed check(final Feed parent) throws Exception {
    // A feed without a link, such as one whose link became its first facet, is returned as is and
    // loadedAt is not set.
    if (parent.link == null) {
      return parent;
    }

    final BasicHeader accept = new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml");
    final BasicHeader charset = new BasicHeader("Accept-Charset", "UTF-8");

    try {
      // get a connection
      final AtomicReference<URI> uri = createURI(parent.parent, parent.link.uri);
      AbstractHttpClient httpClient = null;

      String s;
      HttpEntity entity = null;
      httpClient = createHttpClient();
      try {
      final HttpResponse rsp = connect(httpClient, uri, accept, charset);
      final StatusLine line = rsp.getStatusLine();
      // analyze http status
      if (line.getStatusCode() != HttpStatus.SC_OK) {
        LOG.error("Content cannot be retrieved: " + line);
        throw new HttpRequestFailed(line);
      }

      entity = rsp.getEntity();

      // read the content
      final String encoding = EntityUtils.getContentCharSet(entity);
      // The charset comes from the Content-Type header value, with UTF-8 passed as the
      // fallback.
      final String charSet = LengthUtils.safeString(encoding != null ? encoding : "", "UTF-8");
      // The buffer size is derived from the content length, bounded by 4096 and 65536.
      final BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), charSet), MathUtils.adjust((int) entity.getContentLength(), 4 * 1024,
          64 * 1024));
      final StringBuilder sb = new StringBuilder();
      while ((s = br.readLine()) != null) {
        // Lines are rejoined with "\n", so the parser receives the whole document with uniform
        // line endings.
        sb.append(s).append("\n");
      }
      br.close();

      // Check if the service if a calibre server
      if (sb.indexOf("<title>..:: calibre library ::.. </title>") >= 0) {
        // this is an alternate url
        parent.link = new Link(parent.link.uri + "/opds");
        // The same feed is checked again at the appended "/opds" path. The changed link stays on
        // the feed.
        return check(parent);
      }
      
      // The content handler fills the given feed from the parsed text.
      createContentHandler(parent).parse(sb.toString());
      }
      finally {
      try {
        if (entity != null) {
          EntityUtils.consumeQuietly(entity);
        }
        if (httpClient != null) {
          HttpClientUtils.closeQuietly(httpClient);
        }
      }
      catch (final Exception ex) {
        LOG.error("Unable to clean connection", ex);
      }
      }
    }
    catch (final InterruptedIOException e) {
      LOG.error("Error on OPDS catalog access: " + e.getMessage(), e);
      // Every failure reaches callers as an OPDSException. An OPDSException that is already thrown
      // passes through unwrapped.
      throw new OPDSException(e);
    }
    catch (final OPDSException e) {
      LOG.error("Error on OPDS catalog access: " + e.getMessage(), e);
      throw e;
    }
    catch (final Throwable e) {
      LOG.error("Error on OPDS catalog access: " + e.getMessage(), e);
      throw new OPDSException(e);
    }

    // Set only after the feed loaded and parsed without error.
    parent.loadedAt = System.currentTimeMillis();
    return parent;
  }

  protected abstract OPDSContentHandler createContentHandler(Feed feed);

}
