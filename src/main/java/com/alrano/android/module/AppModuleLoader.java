/*
 * Loads ads for a named placement and hands each one to a display controller, either to show now
 * or to store for later. A load first tries the on-disk cache, then requests the placement from
 * the server, parses the JSON reply into AppAd objects and, in loadAds, decides which ad is shown
 * and which are only prepared. Static flags shared by all instances allow only one load at a time
 * and record whether a module is on screen. Outcomes come back through onModuleCompleted as
 * message strings and reach the listener as cached or failed callbacks, so setListener must be
 * called before loading.
 */
package com.alrano.android.module;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.re.AppWakeLock;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener
{    
	private static final String WELCOME_PLACEMENT = "welcome";
	private final boolean closed;
	private AppModuleControllerBase controller;
	private int timeoutSeconds;
	private AppModuleListener listener;
	private static boolean cacheRequest = false;
	private Context context;
	private List<AppAd> ads;
	private String placement;
	/**
	 * Shared by every loader: false while a load is running, so a second startLoading call made
	 * meanwhile is only logged and gets no callback.
	 */
	private static boolean ready = true;
	private static boolean moduleVisible = false;
	/**
	 * Shared so that a new load can cancel the timeout posted by an earlier one.
	 */
	private static Handler handler = new Handler();
	// To prevent duplicate ads timestamp
	static long lastTimeStamp = 0;  
	
	public AppModuleLoader()
	{
		closed = false;
		timeoutSeconds = 0;
	}
	
	private void startLoading(Context appContext, String moduleName, boolean moduleCacheRequest) 
	{
		context = appContext;
		placement = moduleName;
		
		// Busy case returns without calling the listener.
		if(!ready)
			AppLog.e("AlraNo",
				AppModuleControllerBase.xorDecrypt
					(""));		
		else
		{	
				ready = false;
			cacheRequest = moduleCacheRequest;
			
			// Drops any pending timeout from an earlier load, which would otherwise report a
			// timeout against this one.
			handler.removeCallbacksAndMessages(null);
			
			// init cache with context
			AppModuleCache.init(context);
			
			if(!AppTracker.isInternetAvailable(context))
			{		
				ready = true;
				onFailed(listener, moduleName, 
					"network error", cacheRequest);
				
			}
			else
			{	
				// The welcome placement always goes to the server; every other placement is shown
				// from cache first when a stored ad is available, and no request is made.
				if(!moduleName.equalsIgnoreCase(WELCOME_PLACEMENT))
				{
					// first get ad from cache
					AppAd ad = AppModuleCache.getAvailableAdFromCache(moduleName);
								
					if(ad != null)
					{
						showAd(ad);
						return;
					}
				}
					
				// The server call completes asynchronously; every branch of the callback except
				// the parse-success paths sets ready back to true before reporting.
				AppRequest.requestModule(context, 
					AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), 
					moduleName, 
					moduleCacheRequest, new AppListener()
				{               		
					@Override
					public void onServerSync(ArrayList<String> response) 
					{	
						if(response != null)
						{
							// Only the first element of the response list is used as the reply
							// body.
							String content = getContentFromResponse(response);
							
							if(content.length() > 0)
							{
								try
								{
									ads = parseAds(new JSONObject(content));
									
									if(ads == null)
									{
										onModuleCompleted("data error");
										// onModuleCompleted reports a data error for a cache request only
										if(!ready)
										{
											ready = true;
											onFailed(listener, moduleName, "data error", cacheRequest);
										}
									}
									else if(ads.size() == 0)
										onModuleCompleted("no fill");
									else
										loadAds();
								}
								catch(Exception e)
								{         	            
									AppLog.e("AlraNo", 
										AppWakeLock.decodeString
											(""));
									
									ready = true;
									onFailed(listener, moduleName, 
										"data error", 
										cacheRequest);
								}
							}
							else
							{
								AppLog.e("AlraNo",
									AppRequest.decodeString
									(""));
								
								ready = true;
								onFailed(listener, moduleName, 
									"no fill", cacheRequest);
							}
						}
						else
						{
							AppLog.e("AlraNo", 
								AppWakeLock.decodeString(
									""));
							ready = true;
							onFailed(listener, moduleName, 
								"network error", cacheRequest);
						}
					}           	
				});
			}
		}
	}
	
    /**
     * Fetches and stores ads for the placement without showing them; the listener gets
     * onModuleCached or onModuleFailed with fromCache true.
     */
    public void loadingModuleToCache(Context appContext, String placementName)
	{
		startLoading(appContext, placementName, true);
	} 

    
    /**
     * Fetches the placement and shows an ad as soon as one is ready.
     */
    public void loadingModule(Context appContext, String placementName)
	{
		startLoading(appContext, placementName, false);
	}
	
    /**
     * For a cache request every ad is marked cache 1 and prepared; a non-video ad finishes the
     * request at once, while an all-video list waits for the video controller or the timeout. For
     * a display request, for example ads [video cache 0, html cache 2], the first loop skips the
     * video, the second skips the cache-0 video and shows the html ad because nothing was shown
     * yet.
     */
    private void loadAds()
    {
		// When a video for this placement is already downloading, prepareAd does not start another
		// one.
		boolean downloading = AppVideoModuleController.isPlacementDownloading(placement);
	    boolean downNormalLoading = false;
	    
	    if(cacheRequest)
	    {
	    	for(AppAd ad : ads)
			{	
	    		if(!ad.isVideo())
	    			downNormalLoading = true;
	    			
				ad.setCache(1);
				prepareAd(ad, downloading);
			}
	    	if(downNormalLoading)
	    	{
				onModuleCompleted("ad download ok");
	    	}
	    	else
	    	{
				// report a timeout if the video ads do not complete in time
				if(timeoutSeconds != 0)
				{
					// Fires only when the reply set a non-zero timeout; onModuleCompleted then
					// ignores it if the load already finished.
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							onModuleCompleted("connection timeout");
						}
					}, timeoutSeconds * 1000);
				}  	
	    	}
	    }
	    else
	    {
		    // Show the first non-video ad with cache 0
		    for(AppAd ad : ads)
		    {	
		    	if(ad.getCache() != 0 || ad.isVideo())
		    		continue;
		    	
				showAd(ad);	
				downNormalLoading = true;
				break;
			}
	
		    // prepare others
		    for(AppAd ad : ads)
		    {	   		    	
		    	if(ad.getCache() == 0)
		    		continue;
		    	else if(ad.getCache() == 1 || downNormalLoading)
				{
					prepareAd(ad, downloading);											
				}
				else if(!downNormalLoading && !ad.isVideo())
				{
					showAd(ad);	
					downNormalLoading = true;
				}
				else
					prepareAd(ad, downloading);	
			}
		    
			// Every ad was video or held back, so nothing is on screen and the request fails with
			// no fill.
			if(!downNormalLoading)
				onModuleCompleted("no fill");
	    }
    }

    /**
     * Gives the ad a timestamp, the current time when it has none, then starts a video download or
     * writes a non-video ad to the cache file named from placement and timestamp. Example: two ads
     * stamped at 1000 in a row become 1000 and 1001.
     */
    private void prepareAd(AppAd ad, boolean downloading)
    {    
		long timeStamp = ad.getTimeStamp() == 0 ?
			System.currentTimeMillis() : ad.getTimeStamp();
			
		timeStamp = lastTimeStamp == timeStamp ? (timeStamp+1) : timeStamp;
		lastTimeStamp = timeStamp;
		ad.setTimeStamp(timeStamp);
		
	    if(ad.isVideo())
	    {
        	if(!downloading)
        		AppVideoModuleController.loadVideoFile(ad, placement, 
        			this, cacheRequest);
	    }
	    else
	    {
	    	AppModuleCache.saveAd(AppModuleCache.getAdFileName(placement, 
	    		ad.getTimeStamp()), ad);
	    }
    }

	/**
	 * Replaces the current controller with a new one for this ad, so pause, resume and
	 * destroyModule act on the most recently shown ad.
	 */
	private boolean showAd(AppAd ad)
	{
        if(ad == null)
        {
        	AppLog.e("AlraNo", 
        		AppJSInterface.decodeString
        		(""));
        	return false;
        }
        else
        {
			controller = createController(ad);			
			controller.setModuleToCacheRequest(cacheRequest);
			
			if(listener != null)
				controller.setListener(listener);
			
			controller.loadingModule(context, placement, ad);
					
	        return true;
    	}
	}
	
	private AppModuleControllerBase createController(AppAd ad)
	{
		if(ad.isVideo())
        	return new AppVideoModuleController(context, this);
   		
		return new AppModuleController(context, this);
	}
	
    /**
     * Full display size in pixels, used to fill in an ad width or height the server left at 0.
     */
    private Rect getScreenRect()
	{
        DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
        
        int width = dm.widthPixels;
        int height = dm.heightPixels; 
        
		return new Rect(0, 0, width, height);
	}

	/**
	 * Builds a list of at most one ad from the config object and html string; a missing part is
	 * logged and left null, and the list itself is never null.
	 */
	private List<AppAd> parseHtmlAds(JSONObject adJsonObject)
    {	        
		String htmlContent = null;
		JSONObject configJsonObject = null;
		
		Rect r = getScreenRect();
        int screenHeight = r.height();
        int screenWidth = r.width();
        
        try
        {
        	configJsonObject = adJsonObject.getJSONObject(
            	"config");
        }
        catch(Exception e)
        {
        	AppLog.e("AlraNo",
            	(AppJSInterface.decodeString("")) + e);
        }

        try
        {
        	AppLog.d("AlraNo", 
        		AppModuleControllerBase.xorDecrypt
            	("") + adJsonObject.toString());
        	
	        htmlContent = (String)adJsonObject.get(
	        	"html");
        }
        catch(Exception e)
        {
        	AppLog.e("AlraNo", AppJSInterface.decodeString(""));
        }
        
    	List<AppAd> adsArray = new ArrayList<AppAd>();
    	
    	AppAd ad = AppAd.createWithJsonData(configJsonObject);
    	
		if(ad != null)
    	{
    		if(ad.getHeight() == 0)
    			ad.setHeight(screenHeight);
    		
    		if(ad.getWidth() == 0)
    			ad.setWidth(screenWidth);
    		
    		ad.setHtml(htmlContent);
    	}
    	
    	if(ad != null)
    		adsArray.add(ad);
	        	        
        return adsArray;
    }

    /**
     * Returns null when the ad array cannot be read, which the caller reports as a data error; an
     * empty array gives an empty list and so no fill.
     */
    private List<AppAd> parseJsonAds(JSONObject top)
  	{
  		Rect r = getScreenRect();
  		
  		int screenHeight = r.height();
  		int screenWidth = r.width();
  		
  		// Default expiry applied to every ad when the reply gives no value.
  		long cacheExpire = 1814400L;
  		
  		String timeoutGuardKey = 
  			AppModuleControllerBase.xorDecrypt
  				("");
  		String timeoutKey = 
  			AppJSInterface.decodeString
  				("");
  		
  		List<AppAd> adsArray = new ArrayList<AppAd>();
  		
  		try
  		{
  			if(top.has(timeoutGuardKey))
  			{
  				try
  				{
  					// A failed read is logged and leaves timeoutSeconds as it was from the
  					// previous load.
  					timeoutSeconds = top.getInt(timeoutKey);
  				}
  				catch (JSONException e)
  				{
  					AppLog.e("AlraNo", 
  						AppModuleControllerBase.xorDecrypt(
  							"") + e);
  				}
  			}
  			
  			if(top.has(timeoutKey))
  			{
  				try
  				{
  					cacheExpire = top.getLong(timeoutGuardKey);
  				}
  				catch(JSONException e)
  				{
  					AppLog.e("AlraNo", 
  						timeoutKey + e);
  				}
  			}
  			
  			JSONArray adArray = top.getJSONArray(
  				AppModuleControllerBase.xorDecrypt(
  					""));
  			
  			for(int i = 0; i < adArray.length(); i++)
  			{
  				AppAd ad = 
  					AppAd.createWithJsonData(
  						adArray.getJSONObject(i));
  				
  				if(ad != null)
  				{	
  					ad.setCacheExpirye(cacheExpire);
  							
  					if(ad.getHeight() == 0)
  						ad.setHeight(screenHeight);
  					
  					if(ad.getWidth() == 0)
  						ad.setWidth(screenWidth);
  				}
  				
  				// Entries that AppAd cannot build are skipped, so the list may be shorter than the
  				// array.
  				if(ad != null)
  					adsArray.add(ad);
  			}
  		}
  		catch (JSONException e)
  		{
  			AppLog.e("AlraNo", 
  				AppJSInterface.decodeString(
  					""));
  			
  			adsArray = null;
  		}
  		
  		return adsArray;
  	}
	
	/**
	 * Reads one of two asset files and joins its lines with no separators; returns null if the
	 * file cannot be opened or read.
	 */
	private String readAssetFile(boolean alternateFile)
	{
		StringBuilder buf = new StringBuilder();
		
		InputStream stream = null;
		
		try
		{
			if(!alternateFile)
			{
				stream = context.getAssets().open(
					AppJSInterface.decodeString(
						""));
			}
			else
			{
				stream = context.getAssets().open(
					AppModuleControllerBase.xorDecrypt(
						""));
			}
		}	
		
		catch(IOException e)
		{
			buf = null;
		}
		 
		if(buf != null)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		
			String str;
			
			try 
			{				
				while ((str = in.readLine()) != null) 
				{
					buf.append(str);
				}
				
				in.close();
			}
			catch (IOException e) 
			{
				buf = null;
			}
		}

		return buf == null ? null : buf.toString();
	}

	/**
	 * Replies carrying the JSON-list key go to parseJsonAds, after optionally storing a session
	 * value with AppTracker; any other reply is treated as a single HTML ad.
	 */
	private List<AppAd> parseAds(JSONObject ads)
	{
		List<AppAd> result = null;
		
		if(ads.has(AppModuleControllerBase.xorDecrypt("")))
        {
        	String sessionStore = null;
        	
        	if(ads.has(AppJSInterface.decodeString("")))
        	{
	            try
	            {
	            	JSONObject customData = 
	            		ads.getJSONObject(AppModuleControllerBase.xorDecrypt(""));
	            	sessionStore = 
	            		customData.getString(
	            			AppJSInterface.decodeString(""));            	
	            
	            	if(sessionStore != null)
	            		AppTracker.setSessionStore(sessionStore);
	            }
	            catch(Exception e)
	            {
	            	AppLog.e("AlraNo", 
	            		AppModuleControllerBase.xorDecrypt("") + e);
	            }
        	} 	
        	
        	result = parseJsonAds(ads);
        }
        else
        	result = parseHtmlAds(ads);
        
        return result;
	}

    public String getContentFromResponse(List<String> response)
	{
		return response.get(0);
	}
	
    public void setListener(AppModuleListener l)
    {
    	listener = l;
    }

    @Override
	public void onModuleDisplayed(boolean visible) 
	{
		moduleVisible  = visible;
	}
	
    /**
     * The message string selects the outcome: data error and timeout fail only a still-running
     * cache request, a download finish reports onModuleCached for a cache request, no fill always
     * fails, and any other message just ends the load.
     */
    @Override
	public void onModuleCompleted(String message) 
	{	
		boolean processError = message.equals
			("data error") || 
			message.equals("connection timeout");
		
		if(processError)
		{
			if(cacheRequest)
			{
    			if(!ready)
    			{				
    				ready = true;
    				AppLog.e("AlraNo", message);
    				onFailed(listener, placement, message, cacheRequest);					
    			}
			}
		}
		else if(message.equals("ad download ok"))
		{
			if(cacheRequest)
			{
    			if(!ready)
    			{	
    				AppLog.e("AlraNo", 
    					AppJSInterface.decodeString
    						(""));
    				
    				ready = true;
    				
    				// Module cached
    				if(listener != null)
    					listener.onModuleCached(placement);					
    			}
			}
			
		}
		else if(message.equals("no fill"))
		{
			AppLog.e(
				"AlraNo", 
				AppModuleControllerBase.xorDecrypt
					(""));
      			
			ready = true;
			onFailed(listener, placement, 
				"no fill", cacheRequest);
		}
		else 
			ready = true;
	}
    
    /**
     * Static and null-safe so it can report before any controller or listener exists.
     */
    public static void onFailed(AppModuleListener l, String placement,
    		String message, boolean fromCache)
    {
    	if(l != null)
			l.onModuleFailed(placement, message, fromCache);
    }
	
	/**
	 * Does nothing until showAd has created a controller.
	 */
	public void destroyModule()
	{
		if(controller != null)
			controller.destroyModule();		
	}

	public void resume()
	{
		if(controller != null)
			controller.resume();
	}

	public void pause()
	{			
		if(controller != null)
			controller.pause();
	}

	/**
	 * Reflects the last onModuleDisplayed call from any loader, since the flag is static.
	 */
	public static boolean isModuleVisible() 
	{		
		return moduleVisible;
	}	
}
