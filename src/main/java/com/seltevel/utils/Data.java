/*
 * Holds the library settings that init reads from resources, plus helpers for the screen size and
 * for opening an ad's link. openStore tries the store link and then the web link, and starts the
 * first one some activity can handle.
 */
package com.seltevel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import com.seltevel.R;

/**
 * The library's settings, read from res/values/settings.xml.
 */
public class Data
{
	/**
	 * Set by init; request links are built by appending paths such as vast?slot=, so the value
	 * ends in a slash.
	 */
	public static String		server_url;
	public static boolean		auto_cache_static;
	public static boolean		auto_cache_video;
	
	public static void init(Context _context)
	{
		server_url = _context.getString(R.string.tutoads_server_url);
		auto_cache_static = _context.getResources().getBoolean(R.bool.tutoads_auto_cache_static);
		auto_cache_video = _context.getResources().getBoolean(R.bool.tutoads_auto_cache_video);
	}
	
	public static boolean isTablet(Context _context)
	{
		// The masked screen size bucket; large and larger count as a tablet.
		int size = _context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Opens the store link, or the web link where no app takes the store link. Returns false when
	 * neither opens.
	 */
	public static boolean openStore(Context _context, String _url_store, String _url_web)
	{
		for (String url : new String[] {_url_store, _url_web})
		{
			// A null link is skipped, so either link may be missing.
			if (url == null) continue;
			// NEW_TASK lets a context that isn't an activity, such as the application, start the
			// intent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if (_context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
			{
				_context.startActivity(intent);
				return true;
			}
		}
		return false;
	}
}
