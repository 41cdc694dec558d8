package com.seltevel.ads;

import com.seltevel.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a tracking link to the ad server.
 */
public class TrackEvent
{
	/**
	 * Sends a GET to the link off the main thread; the answer is ignored.
	 */
	public static void dispatchEvent(final String _link)
	{
		if (_link == null || _link.isEmpty()) return;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(_link).openConnection();
					connection.getResponseCode();
					connection.disconnect();
				}
				catch (Exception e)
				{
					Logger.d("TutoAds", "Tracking failed: " + _link);
				}
			}
		}).start();
	}
}
