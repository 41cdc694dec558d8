package com.seltevel.providers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the ad clicks on the device: the advertised app's bundle id maps to its referrer and the
 * production app id, one per line.
 */
public class DataManager
{
	public static SharedPreferences getAdClicks(Context _context)
	{
		return _context.getSharedPreferences("tutoads_clicks", Context.MODE_PRIVATE);
	}
	
	public static void setAdClick(Context _context, String _ad_bundle_id, String _referrer, int _production_app_id)
	{
		getAdClicks(_context).edit().putString(_ad_bundle_id, _referrer + "\n" + _production_app_id).apply();
	}
}
