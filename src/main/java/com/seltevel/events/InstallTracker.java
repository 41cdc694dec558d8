package com.seltevel.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.seltevel.ads.TrackEvent;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Data;

import java.util.Map;

/**
 * Reports the installs of advertised apps that were clicked earlier.
 */
public class InstallTracker
{
	/**
	 * Each clicked app that is now installed is reported once, then forgotten; the others stay.
	 */
	public static void trackAndroid(Context _context)
	{
		SharedPreferences clicks = DataManager.getAdClicks(_context);
		
		for (Map.Entry<String, ?> click : clicks.getAll().entrySet())
		{
			try
			{
				_context.getPackageManager().getPackageInfo(click.getKey(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				continue;
			}
			
			String[] values = click.getValue().toString().split("\n");
			TrackEvent.dispatchEvent(Data.server_url + "install?bundle_id=" + Uri.encode(click.getKey())
					+ "&referrer=" + Uri.encode(values[0]) + "&production_app_id=" + values[1]);
			clicks.edit().remove(click.getKey()).apply();
		}
	}
}
