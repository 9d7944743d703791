package org.telderia.geek.bdviewer.provider.ubooquity;

import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.opds.AbstractOPDSProvider;

/**
 * Ubooquity provider.
 */
public class UbooquityProvider extends AbstractOPDSProvider {

	/** Name of the local folder. */
	private static final String UBOOQUITY_FOLDER = "Ubooquity";

	/** Unique instance. */
	private static final UbooquityProvider INSTANCE = new UbooquityProvider();

	/** Define if the feature is activated. */
	public static boolean ACTIVATED = true;

	/**
	 * Property prefix.
	 */
	public static final String UBOOQUITY_PROPERTY_PREFIX = UbooquityProvider.class.getName();

	/**
	 * Intent property for full path.
	 */
	public static final String UBOOQUITY_PROPERTY_PATH = UbooquityProvider.UBOOQUITY_PROPERTY_PREFIX + ".path";

	/**
	 * Intent property for user login.
	 */
	public static final String UBOOQUITY_PROPERTY_LOGIN = UbooquityProvider.UBOOQUITY_PROPERTY_PREFIX + ".login";

	/**
	 * Intent property for user password.
	 */
	public static final String UBOOQUITY_PROPERTY_PASSWORD = UbooquityProvider.UBOOQUITY_PROPERTY_PREFIX + ".password";

	/**
	 * Intent property for cache root.
	 */
	public static final String UBOOQUITY_PROPERTY_CACHE_ROOT = UbooquityProvider.UBOOQUITY_PROPERTY_PREFIX + ".cache.root";

	@Override
	public Type getType() {
		return Provider.Type.UBOOQUITY;
	}

	/**
	 * Getter.
	 * @return the unique instance.
	 */
	public final static UbooquityProvider getInstance() {
		// The single instance is created at class load, and UbooquityDialog passes it to its base
		// class.
		return UbooquityProvider.INSTANCE;
	}

	@Override
	protected UbooquityClient createOPDSClient() {
		// Every client sends the fixed user agent "Mozilla/5.0".
		return new UbooquityClient("Mozilla/5.0");
	}

	@Override
	protected String getOPDSFolder() {
		// This is the same text as UBOOQUITY_FOLDER, but changing one does not change the other.
		return "Ubooquity";
	}

	/**
	 * These keys are the ones UbooquityDialog writes into its result intent and must stay in step
	 * with it.
	 */
	@Override
	protected String getPropertyCacheRoot() {
		return UbooquityProvider.UBOOQUITY_PROPERTY_CACHE_ROOT;
	}

	@Override
	protected String getPropertyLogin() {
		return UbooquityProvider.UBOOQUITY_PROPERTY_LOGIN;
	}

	@Override
	protected String getPropertyPassword() {
		return UbooquityProvider.UBOOQUITY_PROPERTY_PASSWORD;
	}

	@Override
	protected String getPropertyPath() {
		return UbooquityProvider.UBOOQUITY_PROPERTY_PATH;
	}

	@Override
	protected boolean isSupportStream() {
		// Unlike WebDavEntry, whose isStream is always false, this provider reports stream
		// support.
		return true;
	}
}
