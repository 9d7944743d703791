// Stand-in for the MEGA SDK's MegaApiAndroid: the MegaApiJava replacement (see its top comment for
// the "mega.root" setting and the folder layout), with every listener call made on Android's main
// thread, where MegaDialog and MegaProvider show their toasts and where a download that is started
// from the main thread cannot be waited for.
package nz.mega.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * MegaApiJava whose listeners run on the main thread.
 */
public class MegaApiAndroid extends MegaApiJava
{
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param basePath folder under which MegaApiJava.DEFAULT_FOLDER holds the accounts when the
	 *            "mega.root" property is not set
	 */
	public MegaApiAndroid(String appKey, String userAgent, String basePath)
	{
		super(appKey, userAgent, basePath);
	}

	@Override
	protected void dispatch(Runnable callback)
	{
		this.mainHandler.post(callback);
	}
}
