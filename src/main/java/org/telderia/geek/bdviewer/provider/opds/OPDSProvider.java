/*
 * Concrete OPDS provider used as a singleton. It supplies AbstractOPDSProvider with the cache
 * folder name, the preference and Intent key names, a client, and a flag that turns stream support
 * off. Each key is the full class name plus a suffix; for example, OPDS_PROPERTY_PATH ends in
 * ".path". OPDSDialog writes under the same keys.
 */
package org.telderia.geek.bdviewer.provider.opds;

import org.telderia.geek.bdviewer.provider.Provider;

public class OPDSProvider extends AbstractOPDSProvider {

    private final static String OPDS_FOLDER = "Opds";
    private final static OPDSProvider INSTANCE = new OPDSProvider();

    public static final String OPDS_PROPERTY_PREFIX = OPDSProvider.class.getName();
    public static final String OPDS_PROPERTY_PATH = OPDS_PROPERTY_PREFIX + ".path";
    public static final String OPDS_PROPERTY_LOGIN = OPDS_PROPERTY_PREFIX + ".login";
    public static final String OPDS_PROPERTY_PASSWORD = OPDS_PROPERTY_PREFIX + ".password";
    public static final String OPDS_PROPERTY_CACHE_ROOT = OPDS_PROPERTY_PREFIX + ".cache.root";

    @Override
    protected OPDSClient createOPDSClient() {
	// Each call builds a new client from a fixed string argument.
	return new OPDSClient("Mozilla/5.0");
    }

    @Override
    public Provider.Type getType() {
        return Provider.Type.OPDS;
    }

    public static final OPDSProvider getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getOPDSFolder() {
	return OPDS_FOLDER;
    }

    @Override
    protected String getPropertyCacheRoot() {
	return OPDS_PROPERTY_CACHE_ROOT;
    }

    @Override
    protected String getPropertyLogin() {
	return OPDS_PROPERTY_LOGIN;
    }

    @Override
    protected String getPropertyPassword() {
	return OPDS_PROPERTY_PASSWORD;
    }

    @Override
    protected String getPropertyPath() {
	return OPDS_PROPERTY_PATH;
    }

    @Override
    protected boolean isSupportStream() {
	return false;
    }
}
