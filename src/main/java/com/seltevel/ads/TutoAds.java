/*
 * Static entry point that an app calls to start the ad system, load ads into numbered AdLoader
 * slots and show each kind of ad by launching its own full-screen activity. init has to run first:
 * it prepares Data and install tracking, clears a cache folder, sets the initialized flag and then
 * starts AdLoader. Each load method passes a fixed slot index to AdLoader.loadAd, and the matching
 * show method reads that same index back with getAdModel. The show method then copies the model's
 * links, tracker URLs and VAST data into Intent extras and starts the activity. Two static
 * settings, the rewarded video closeable flag and the interstitial duration, are read by every
 * later show call.
 */
package com.seltevel.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.ads.activity.Panel;
import com.seltevel.ads.activity.Static;
import com.seltevel.ads.activity.Video;
import com.seltevel.ads.activity.VideoInterstitial;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.events.InstallTracker;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import java.io.File;

public class TutoAds extends Activity
{
	// Version info
	public final static int		MAJOR_VERSION = 3;
	public final static int		MINOR_VERSION = 0;
	
	// Default init flag
	public static boolean		initialized = false;
	
	// parameters
	private static Boolean 		is_video_closeable = false;
	/**
	 * Milliseconds sent to VideoInterstitial as interstitial_video_duration; 5000 unless
	 * setInterstitialVideoDuration replaces it.
	 */
	private static int 			video_interstitial_duration = 5000;
	
	/**
	 * Initializes tuto ads.
	 * @param _context
	 */
	public static void init(Context _context)
	{
		UnityBridge.requestProductionAppId();
		Data.init(_context);
		// Removes the TutoAds folder under the external cache directory, with all its contents,
		// before AdLoader.init starts loading.
		deleteFileRecursive(new File(_context.getExternalCacheDir(), "TutoAds"));
		InstallTracker.trackAndroid(_context);
		// Until this line every load method returns without doing anything.
		initialized = true;
		AdLoader.init(_context);
	}
	
	/**
	 * Loads an static ad.
	 * @param _context
	 */
	public static void loadStatic(Context _context)
	{
		// Slot 0 is the one showStatic reads back; before init this call silently does nothing.
		if(initialized) AdLoader.loadAd(_context, 0);
	}
	
	/**
	 * Load a rewarded video ad.
	 * @param _context
	 */
	public static void loadVideo(Context _context)
	{
		// Slot 1 pairs with showVideo.
		if(initialized) AdLoader.loadAd(_context, 1);
	}

	/**
	 * Loads a panel ad in a panel dimension.
	 * @param theActivity
	 * @param _context
	 */
	public static void loadPanel(Activity theActivity, Context _context)
	{
		// Slot 3 is the panel slot; only the context is passed on.
		if(initialized) AdLoader.loadAd(_context, 3);
	}
	
	/**
	 * Loads an interstitial video ad.
	 * @param _context
	 */
	public static void loadVideoInterstitial(Context _context)
	{
		// Slot 2 pairs with showVideoInterstitial.
		if(initialized) AdLoader.loadAd(_context, 2);
	}
	
	/**
	 * Shows a static ad if available.
	 * @param _context
	 */
	public static void showStatic(Context _context) 
	{
		AdModel adModel = AdLoader.getAdModel(0);
		
		// An empty slot is reported through EventDispatcher instead of throwing, and no activity
		// is launched.
		if (adModel == null)
		{
			EventDispatcher.staticError("Interstitial not loaded");
			return;
		}
		
		Intent intentStatic = new Intent(_context, Static.class);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when _context is not an Activity, such as
		// an application context.
		intentStatic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intentStatic.putExtra("link_to_image", adModel.getImageLink());
		intentStatic.putExtra("click_through", adModel.getClickThroughLink());
		intentStatic.putExtra("click_through_alternative", adModel.getClickThroughAlternativeLink());
		// Each tracker link is looked up by its event name and passed through, so the activity can
		// dispatch it when that event happens.
		intentStatic.putExtra("event_impression", adModel.getTracker().getEventLink("base_ad_impression"));
		intentStatic.putExtra("event_open", adModel.getTracker().getEventLink("open"));
		intentStatic.putExtra("event_close", adModel.getTracker().getEventLink("close"));
		intentStatic.putExtra("event_click", adModel.getTracker().getEventLink("base_ad_click"));
		intentStatic.putExtra("event_error", adModel.getTracker().getEventLink("base_ad_error"));
		intentStatic.putExtra("referrer", adModel.getVastModel().getReferrer());
		// Static reads this back with getStringExtra and Integer.parseInt, so it has to be put as
		// a String holding a decimal number.
		intentStatic.putExtra("production_app_id", adModel.getVastModel().getProductionAppId());
		intentStatic.putExtra("ad_bundle_id", adModel.getVastModel().getBundleId());
		_context.startActivity(intentStatic);
		
		// The opened event is sent after startActivity; with auto caching on, slot 0 is refilled
		// at once so a later showStatic finds a fresh ad.
		EventDispatcher.staticOpened();
		if(AdLoader.canAutoCacheStatic()) AdLoader.loadAd(_context, 0);
	}
	
	/**
	 * Shows a video interstitial ad if available.
	 * @param _context
	 */
	public static void showVideoInterstitial(Context _context) 
	{
		AdModel adModel = AdLoader.getAdModel(2);
		
		if (adModel == null)
		{
			EventDispatcher.videoInterstitialError("Interstitial video not loaded");
			return;
		}
		
		Intent intentVideoInterstitial = new Intent(_context, VideoInterstitial.class);
		// CLEAR_TOP also finishes any activities above an existing VideoInterstitial in the task,
		// so the new launch replaces them instead of stacking another copy.
		intentVideoInterstitial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intentVideoInterstitial.putExtra("link_to_video", adModel.getVideoLink());
		intentVideoInterstitial.putExtra("link_to_image", adModel.getImageLink());
		intentVideoInterstitial.putExtra("video_duration", adModel.getVideoDuration());
		// The video-interstitial variants of the click-through links are used here, unlike the
		// static and rewarded paths.
		intentVideoInterstitial.putExtra("click_through", adModel.getClickThroughVideoInterstitialLink());
		intentVideoInterstitial.putExtra("click_through_alternative", adModel.getClickThroughAlternativeVideoInterstitialLink());
		// Milliseconds, for example 5000 by default or 7000 after setInterstitialVideoDuration(7).
		intentVideoInterstitial.putExtra("interstitial_video_duration", video_interstitial_duration);
		intentVideoInterstitial.putExtra("video_height", adModel.getVideoHeight());
		intentVideoInterstitial.putExtra("video_width", adModel.getVideoWidth());
		intentVideoInterstitial.putExtra("event_impression", adModel.getTracker().getEventLink("base_ad_impression"));
		intentVideoInterstitial.putExtra("event_open", adModel.getTracker().getEventLink("open"));
		intentVideoInterstitial.putExtra("event_close", adModel.getTracker().getEventLink("close"));
		intentVideoInterstitial.putExtra("event_click", adModel.getTracker().getEventLink("base_ad_click"));
		intentVideoInterstitial.putExtra("event_error", adModel.getTracker().getEventLink("base_ad_error"));
		intentVideoInterstitial.putExtra("event_video_start", adModel.getTracker().getEventLink("start"));
		intentVideoInterstitial.putExtra("event_video_first_quartile", adModel.getTracker().getEventLink("firstQuartile"));
		intentVideoInterstitial.putExtra("event_video_midpoint", adModel.getTracker().getEventLink("midpoint"));
		intentVideoInterstitial.putExtra("event_video_third_quartile", adModel.getTracker().getEventLink("thirdQuartile"));
		intentVideoInterstitial.putExtra("event_video_completed", adModel.getTracker().getEventLink("complete"));
		
		// Pause, mute and fullscreen links are only sent to the video activities, not to Static.
		intentVideoInterstitial.putExtra("event_video_pause", adModel.getTracker().getEventLink("pause"));
		intentVideoInterstitial.putExtra("event_video_mute", adModel.getTracker().getEventLink("mute"));
		intentVideoInterstitial.putExtra("event_video_fullscreen", adModel.getTracker().getEventLink("fullscreen"));
		
		intentVideoInterstitial.putExtra("referrer", adModel.getVastModel().getReferrerVideoInterstitial());
		intentVideoInterstitial.putExtra("production_app_id", adModel.getVastModel().getProductionAppId());
		intentVideoInterstitial.putExtra("ad_bundle_id", adModel.getVastModel().getBundleId());
		
		_context.startActivity(intentVideoInterstitial);
		
		EventDispatcher.videoInterstitialOpened();
		// Refills slot 2 under the same canAutoCacheVideo switch that showVideo uses for slot 1.
		if(AdLoader.canAutoCacheVideo()) AdLoader.loadAd(_context, 2);
	}
	
	/**
	 * Shows a rewarded video ad if available.
	 * @param _context
	 */
	public static void showVideo(Context _context) 
	{
		AdModel adModel = AdLoader.getAdModel(1);
		
		if (adModel == null)
		{
			EventDispatcher.videoError("Rewarded video not loaded");
			return;
		}
		
		Intent intentVideo = new Intent(_context, Video.class);
		intentVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intentVideo.putExtra("link_to_video", adModel.getVideoLink());
		intentVideo.putExtra("link_to_image", adModel.getImageLink());
		intentVideo.putExtra("video_duration", adModel.getVideoDuration());
		intentVideo.putExtra("click_through", adModel.getClickThroughVideoLink());
		intentVideo.putExtra("click_through_alternative", adModel.getClickThroughAlternativeVideoLink());
		// The value current at this call is copied into the Intent, so a later setCloseableVideo
		// does not affect an ad that is already launched.
		intentVideo.putExtra("is_video_closeable", is_video_closeable);
		intentVideo.putExtra("video_height", adModel.getVideoHeight());
		intentVideo.putExtra("video_width", adModel.getVideoWidth());
		intentVideo.putExtra("event_impression", adModel.getTracker().getEventLink("base_ad_impression"));
		intentVideo.putExtra("event_open", adModel.getTracker().getEventLink("open"));
		intentVideo.putExtra("event_close", adModel.getTracker().getEventLink("close"));
		intentVideo.putExtra("event_click", adModel.getTracker().getEventLink("base_ad_click"));
		intentVideo.putExtra("event_error", adModel.getTracker().getEventLink("base_ad_error"));
		intentVideo.putExtra("event_video_start", adModel.getTracker().getEventLink("start"));
		intentVideo.putExtra("event_video_first_quartile", adModel.getTracker().getEventLink("firstQuartile"));
		intentVideo.putExtra("event_video_midpoint", adModel.getTracker().getEventLink("midpoint"));
		intentVideo.putExtra("event_video_third_quartile", adModel.getTracker().getEventLink("thirdQuartile"));
		intentVideo.putExtra("event_video_completed", adModel.getTracker().getEventLink("complete"));
		
		intentVideo.putExtra("event_video_pause", adModel.getTracker().getEventLink("pause"));
		intentVideo.putExtra("event_video_mute", adModel.getTracker().getEventLink("mute"));
		intentVideo.putExtra("event_video_fullscreen", adModel.getTracker().getEventLink("fullscreen"));
		
		intentVideo.putExtra("referrer", adModel.getVastModel().getReferrerVideo());
		intentVideo.putExtra("production_app_id", adModel.getVastModel().getProductionAppId());
		intentVideo.putExtra("ad_bundle_id", adModel.getVastModel().getBundleId());
		
		// Unlike the other show methods, the opened event is dispatched before startActivity.
		EventDispatcher.videoOpened();
		_context.startActivity(intentVideo);
		if(AdLoader.canAutoCacheVideo()) AdLoader.loadAd(_context, 1);
	}
	
	/**
	 * Shows a panel if available.
	 * @param theActivity
	 * @param _context
	 */
	public static void showPanel(Activity theActivity, Context _context, boolean _defaultBanner) 
	{
		// Delegates entirely to Panel; no initialized check is made here.
		Panel.ShowAd(theActivity, _context, _defaultBanner);
	}
	
	/**
	 * Hides the current panel.
	 * @param theActivity
	 * @param _context
	 */
	public static void hidePanel(Activity theActivity, Context _context, boolean _defaultBanner) 
	{
		Panel.HideAd(theActivity, _context, _defaultBanner);
	}
	
	/**
	 * Sets the video interstitial duration.
	 * @param _duration_in_seconds
	 */
	public static void setInterstitialVideoDuration(int _duration_in_seconds)
	{
		// Seconds are converted to milliseconds in place, for example 7 becomes 7000; only later
		// showVideoInterstitial calls see the new value.
		video_interstitial_duration = _duration_in_seconds;
		video_interstitial_duration *= 1000;
	}

	/**
	 * Deletes a file or a folder with its contents.
	 * @param fileOrDirectory
	 */
	private static void deleteFileRecursive(File fileOrDirectory)
	{
	    // Children are deleted first because File.delete fails on a non-empty directory; a path
	    // that does not exist is not a directory, so only the final delete runs, and it returns
	    // false.
	    if (fileOrDirectory.isDirectory() == true)
	    {
	        for (File child : fileOrDirectory.listFiles()) deleteFileRecursive(child);
	    }
	    
	    fileOrDirectory.delete();
	}
	
	/**
	 * Sets if a rewarded video can close by the user.
	 * @param _closeable
	 */
	public static void setCloseableVideo(Boolean _closeable)
	{
		// Read only when showVideo builds its Intent.
		is_video_closeable = _closeable;
	}
}
