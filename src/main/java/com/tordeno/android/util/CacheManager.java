/*
 * Loads remote images into ImageView widgets through a disk cache held by one shared instance.
 * getServiceObject creates that instance on first use, sets its context and calls the overridden
 * startService, which opens a 10 MiB cache under the app cache directory. Each getImage or
 * getThumbnail call records the requested URL for its view in ongoingOperations. It then either
 * shows a cached copy younger than a day or starts an ImageGetter task. That task downloads and
 * caches the image in the background and applies it only if the view still waits for the same URL.
 */
package com.tordeno.android.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cz.fhucho.android.util.SimpleDiskCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CacheManager extends Service {

	final String TAG = "CacheManager";
	protected Context context;
	private static CacheManager self = null;
	/**
	 * Stays null if opening fails in startService; lookups then throw and are handled as cache
	 * misses.
	 */
	private SimpleDiskCache cache;
	/**
	 * Ensures the cache open is attempted once per instance; it is cleared even after a failed
	 * attempt, so a failure is not retried.
	 */
	private boolean initialLoad = true;

    // Constants
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
    private static final String DISK_CACHE_SUBDIR = "images";
    private static final int MAX_STRING_CACHE_TIME = 1000 * 60 * 60;
    /**
     * One day, 86,400,000 ms; a cached image at least this old is downloaded again.
     */
    private static final int MAX_IMAGE_CACHE_TIME = 1000 * 60 * 60 * 24;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; callers reach the instance through getServiceObject.
		return null;
	}
	
	/**
	 * Overrides the Context method without asking the system to start anything: it opens the disk
	 * cache and records this object as the shared instance. context must be set first, because it
	 * supplies the cache directory.
	 */
	@Override
    public ComponentName startService(Intent service) {
		
		Log.d(TAG, "CacheManager startService() called.");
		// Create persistent cache in app internal storage space
		
		Log.d(TAG, "Cache dir found: " + context.getCacheDir().getPath());
		if(initialLoad)
		{
			try {
				if (null == cache)
				{
			        String cacheDir = context.getCacheDir().getPath() + "/" + DISK_CACHE_SUBDIR;
			        Log.d(TAG, "Attempting File open:  " + cacheDir);
			        File cache_d = new File(cacheDir);
			        Log.d(TAG, "Cache File opened: " + cacheDir);
			        // Opens or creates the directory with app version 1 and the 10 MiB limit; any
			        // failure is logged and leaves cache null.
			        cache = SimpleDiskCache.open(cache_d, 1, DISK_CACHE_SIZE);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.toString());
			}
			initialLoad = false;
		}
		// Set even when the open failed, so later getServiceObject calls reuse this instance.
		self = this;
		return new ComponentName(this.context, "CacheManager");
   }

    /**
     * Returns the shared instance, creating and starting it on the first call; later calls ignore
     * their context argument.
     */
    public static  CacheManager getServiceObject(Context context)
    {
    	CacheManager manager = null;
    	if (null == self)
    	{
			manager = new CacheManager();
			manager.context = context;
			manager.startService(new Intent());
			self = manager;
    	}
    	else
    	{
    		manager = self;
    	}
		return manager;
    }
    
	public void getImage(String image_url, ImageView target_imageview)
    {
		this.getImage(image_url, target_imageview, null);
    }
    
    /**
     * replaced, when not null, is made invisible once the image is shown.
     */
    public void getImage(String image_url, ImageView target_imageview, View replaced)
    {
    	this.getImage(image_url, target_imageview, replaced, false);
    	return;
    }
    
    /**
     * Both public overloads end here, and is_thumbnail selects scaling. Any exception in the cache
     * path is treated as a miss and starts a download: a missing entry, a missing or unparsable
     * date, or a copy that is too old.
     */
    private void getImage(String image_url, ImageView target_imageview, View replaced, boolean is_thumbnail)
    {
		Log.d(TAG, "Get image called.");
		if (ongoingOperations.containsKey(target_imageview))
		{
			ongoingOperations.remove(target_imageview);
		}
		// The latest request for a view overwrites any earlier URL, so a slower download for that
		// earlier URL is ignored later in onPostExecute.
		ongoingOperations.put(target_imageview, image_url);

		try {
    		Map<String,Serializable> metadata;
			// Keys are the decimal string of the URL's String.hashCode, the same key that
			// ImageGetter writes under.
			metadata = cache.getBitmap(String.valueOf(image_url.hashCode())).getMetadata();
    		Log.d(TAG, "Got metadata: " + metadata.toString());
    		// The date is the download time in ms, stored as a String by ImageGetter. Example: an
    		// entry saved 90,000,000 ms ago gives a delta_t not below 86,400,000, so the image is
    		// downloaded again.
    		long delta_t = System.currentTimeMillis() - Long.parseLong((String)metadata.get("date"));
			Log.d(TAG, "delta_t : "+delta_t);
    		if (delta_t < MAX_IMAGE_CACHE_TIME)
    		{
                Log.d(TAG, "Found fresh copy in cache.");
        		Bitmap img_bitmap = cache.getBitmap(String.valueOf(image_url.hashCode())).getBitmap();
        		if (is_thumbnail)
        		{
        			// Cached thumbnails are scaled to 60 by 60 without filtering.
        			img_bitmap = Bitmap.createScaledBitmap(img_bitmap, 60, 60, false);
        		}
        		target_imageview.setImageBitmap(img_bitmap);
                Log.d(TAG, "Set bitmap.");
                target_imageview.setVisibility(View.VISIBLE);
        		if (null != replaced)
        		{
        			replaced.setVisibility(View.INVISIBLE);
        		}
        		// Shown from the cache, so the view no longer waits for a download.
        		ongoingOperations.remove(target_imageview);
    		}
    		else
    		{
                Log.d(TAG, "Old copy found in cache.");
    			// Sends a stale copy into the same download path as a miss.
    			throw new IOException();
    		}
		}
		catch (Exception ex)
		{
			Log.i(TAG, ex.toString());
			Log.d(TAG, "Image NOT in cache. Creating new ImageGetter.");
			// The task keeps the view, the view to hide and the thumbnail flag; AsyncTask runs its
			// download on a background thread.
			ImageGetter g = new ImageGetter(target_imageview, replaced, is_thumbnail);
			g.execute(new String[]{image_url});
		}
    	
    }

    /**
     * getThumbnail
     *
     * Fetches a scaled image from the disk cache if available, otherwise downloads from specified URL.
     * @param   image_url   URL for fetching image over HTTP
     * @param 	target_imageview ImageView to load bitmap into
     */
    public void getThumbnail(String image_url, ImageView target_imageview)
    {
		this.getThumbnail(image_url, target_imageview, null);
    }
    
    public void getThumbnail(String image_url, ImageView target_imageview, View replaced)
    {
		this.getImage(image_url, target_imageview, replaced, true);
    	return;
    }


    /**
     * Maps each view to the URL most recently requested for it. An entry is removed when a
     * matching download is applied or a fresh cached copy is shown.
     */
    private HashMap<View, String> ongoingOperations = new HashMap<View, String>() ;
    
    /**
     * Downloads one URL off the UI thread, stores it in the disk cache, and applies the bitmap on
     * the UI thread.
     */
    private class ImageGetter extends AsyncTask<String, Void, Bitmap> {
        private ImageView ig_imageview;
        private View ig_replaced_view;
        /**
         * Shadows the outer field; it is filled from the shared instance, which is the outer
         * object once startService has run.
         */
        private SimpleDiskCache cache;
        private boolean is_thumb = false;
        private String image_url = null;
        @SuppressWarnings("unused")
		private ImageGetter(ImageView imageview)
        {
        	cache = CacheManager.getServiceObject(context).cache;
        	ig_imageview = imageview;
        }
        private ImageGetter(ImageView imageview, boolean is_thumb)
        {
        	this(imageview);
        	this.is_thumb = is_thumb;
        }
        private ImageGetter(ImageView imageview, View replaced_view)
        {
        	this(imageview);
        	ig_replaced_view = replaced_view;
        }
        private ImageGetter(ImageView imageview, View replaced_view, boolean is_thumb)
        {
        	this(imageview, replaced_view);
        	this.is_thumb = is_thumb;
        }

        protected Bitmap doInBackground(String... image_urls) {

            Log.d(TAG, "Attempting to fetch image...." + image_urls[0]);
            // Kept so onPostExecute can compare it with the URL most recently requested for the
            // view.
            this.image_url = image_urls[0];

            HttpURLConnection conn = null;
            Map<String, Serializable> metadata = new HashMap<String, Serializable>();
            Bitmap img_bitmap = null;
            try {
                URL img_url = new URL(image_urls[0]);
                conn = (HttpURLConnection) img_url.openConnection();
                InputStream img = conn.getInputStream();
                // Stored as a String because getImage casts the value to String before parsing it.
                metadata.put("date", String.valueOf(System.currentTimeMillis()));
                Log.d(TAG, "Image downloaded.");
                // Save file in app cache, using hash as filename, timestamp as metadata
                cache.put(String.valueOf(image_urls[0].hashCode()), img, metadata);
                Log.d(TAG, "Image cached: " + String.valueOf(img_url.hashCode()));
                // Get file reference from app cache, convert to Bitmap
                img_bitmap = cache.getBitmap(String.valueOf(image_urls[0].hashCode())).getBitmap();
                if (is_thumb)
                {
                	// Downloaded thumbnails are scaled to 128 by 128.
                	img_bitmap = Bitmap.createScaledBitmap(img_bitmap, 128, 128, false);
                }
                Log.d(TAG, "Image pulled from cache.");
                Log.d(TAG, "Still in cache? " + cache.contains(String.valueOf(img_url.hashCode())));
            }
            catch (Exception e)
            {
                Log.e(TAG,"On download attempt: " + e.toString());
                // Any failure, including a null cache, hands a null bitmap to onPostExecute.
                img_bitmap = null;
            }
            finally
            {
                // Runs on success and on failure alike.
                if (null != conn) conn.disconnect();
            }
            return img_bitmap;
        }

        @Override
        public void onPostExecute(Bitmap final_image)
        {
        	try
        	{
    			// Applies the result only if this task's URL is still the latest one requested for
    			// the view. If the view has no entry, the null lookup throws and is logged below.
    			if(ongoingOperations.get(this.ig_imageview).contentEquals(this.image_url))
    			{
                    Log.d(TAG, "Found view in ongoingOperations - match");
                    // A failed download arrives here as null and is set as is.
                    this.ig_imageview.setImageBitmap(final_image);
                    Log.d(TAG, "Set new image.");
                    if (null != ig_replaced_view)
                    {
                    	this.ig_replaced_view.setVisibility(View.INVISIBLE);
                    }
                    this.ig_imageview.setVisibility(View.VISIBLE);
                    ongoingOperations.remove(this.ig_imageview);
    			}
    			else
    			{
                    Log.d(TAG, "ongoingOperations.get(ig_imageview) : " + ongoingOperations.get(this.ig_imageview));
                    Log.d(TAG, "url: " + this.image_url);
    			}
        	}
        	catch (Exception ex)
        	{
        		Log.e(TAG, "In callback: " + ex.toString());
        	}
            return;
        }

    }

}
