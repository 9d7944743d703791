/*
 * Wraps a single shared Microsoft Graph client for OneDrive access. It uses that client to look up
 * one item, to list a folder's children across all result pages, or to open an item's content
 * stream. getClient must succeed first; until then the other methods send no request and return
 * null. The path "/" means the drive root, and any other value is passed to the Graph items lookup
 * as an item identifier.
 */
package org.telderia.geek.bdviewer.core.access;

import android.app.Activity;

import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveRequestBuilder;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.core.access.onedrive.AuthenticationManager;
import org.telderia.geek.bdviewer.core.access.onedrive.MSALAuthenticationCallback;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.provider.skydrive.data.SkyDriveObject;

public class SkydriveHelper
{
	private static final Logger LOG = LoggerBuilder.getLogger(SkydriveHelper.class.getName());
	
	/**
	 * System property naming the service root of Microsoft Graph; unset, the real service.
	 */
	public static final String SERVICE_ROOT_PROPERTY = "onedrive.root";

	private static IGraphServiceClient client = null;
		
	/**
	 * When no client exists, token acquisition starts. The client is built and successTask runs in
	 * the success callback, while an error or a cancel runs failTask. A second call made before
	 * sign-in completes finds client still null and starts another acquisition. With a client
	 * already present, successTask runs at once on the calling thread.
	 */
	public static synchronized void getClient(final Activity activity, final Runnable successTask, final Runnable failTask)
	{
	    if (client == null)
	    {
	    	final AuthenticationManager mAuthenticationManager = AuthenticationManager.getInstance();
	    		    	
	        mAuthenticationManager.callAcquireToken(activity, new MSALAuthenticationCallback()
        	{
        		@Override
        	    public void onSuccess(AuthenticationResult authenticationResult) 
        		{	        		
		            client = GraphServiceClient.builder().authenticationProvider(mAuthenticationManager).buildClient();
		            // A system property may replace the service root; when it is unset, the
		            // builder's default stays.
		            client.setServiceRoot(System.getProperty(SERVICE_ROOT_PROPERTY, client.getServiceRoot()));
		            successTask.run();
        		}
        		
        		@Override
        	    public void onError(MsalException exception) 
        		{
        			failTask.run();
        	    }
        		
        		@Override
        	    public void onCancel() 
        		{
        			failTask.run();
        	    }
        	});	 
	        
	        LOG.error("LOGGED");
	    }
	    else
	    {
	    	successTask.run();
	    }        		
	}
	
	public static SkyDriveObject find(final String path)
	{
		SkyDriveObject result = null;
		
		if(client != null)
		{				
			final IDriveRequestBuilder driveRequestBuilder = client
					.me()
					.drive();
							
			final IDriveItemRequestBuilder builder;
			
			if("/".equals(path))
			{
				builder = driveRequestBuilder.root();
			}
			else
			{
				builder = driveRequestBuilder.items(path);
			}
			
	        // get() blocks until the service answers, so these lookups belong on a background
	        // thread.
	        final DriveItem driveItem = builder.buildRequest().get();
	              
	        if (driveItem != null)
	        {
	        	result = new SkyDriveObject(driveItem);
	        }
	        else
	        {
	        	LOG.error("Unable to find object: " + path);
	        }
		}
				
		return result;
	}
	
	/**
	 * Returns null when there is no client or the first page is null; otherwise it returns all
	 * children gathered page by page, so an empty folder gives an empty list.
	 */
	public static ArrayList<SkyDriveObject> list(final String path)
	{
		ArrayList<SkyDriveObject> result = null;
		
		if(client != null)
		{				
			final IDriveRequestBuilder driveRequestBuilder = client
					.me()
					.drive();
							
			final IDriveItemRequestBuilder builder;
			
			if("/".equals(path))
			{
				builder = driveRequestBuilder.root();
			}
			else
			{
				builder = driveRequestBuilder.items(path);
			}

			IDriveItemCollectionPage driveItems = builder
                   .children()
                   .buildRequest()
                   .get();
	        
	        if(driveItems != null)
	        {
	        	result = new ArrayList<SkyDriveObject>();
		        // Pages are fetched until one carries no next-page builder; a folder of 450
		        // children served 200 per page takes three requests.
		        do
	            {
	                final List<DriveItem> currentPage = driveItems.getCurrentPage();
	                if (currentPage != null && currentPage.size() > 0)
	                {
	                	for(DriveItem driveItem : currentPage)
	                	{
	                		SkyDriveObject object = new SkyDriveObject(driveItem);
	                		result.add(object); 
	                	}
	                }
	                
	                final IDriveItemCollectionRequestBuilder nextPageRequestBuilder = driveItems.getNextPage();
	                if (nextPageRequestBuilder == null)
	                {
	                	driveItems = null;
	                }
	                else
	                {
	                	driveItems = nextPageRequestBuilder.buildRequest().get();
	                }
	            }
	            while(driveItems != null);
	        }
	        else
	        {
	        	LOG.error("Unable to find objects in : " + path);
	        }
		}
		
		return result; 
	}
	
	/**
	 * Returns the item's raw content stream, which the caller must close, or null without a
	 * client; for "/" the root's content is requested.
	 */
	public static InputStream getInputStream(final String path)
	{
		InputStream result = null;
		
		if(client != null)
		{				
			final IDriveRequestBuilder driveRequestBuilder = client
					.me()
					.drive();
			
			final IDriveItemRequestBuilder builder;
			
			if("/".equals(path))
			{
				builder = driveRequestBuilder.root();
			}
			else
			{
				builder = driveRequestBuilder.items(path);
			}       
	              
	        result = builder.content().buildRequest().get();
	        
	        if(result == null)
	        {
	        	LOG.error("Unable to find object : " + path);
	        }
		}
		
		return result;
	}
}
