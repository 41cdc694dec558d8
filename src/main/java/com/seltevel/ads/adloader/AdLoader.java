/*
 * Fetches a VAST document from the ad server and downloads its media into the cache folder,
 * keeping at most one ready ad per slot. loadAd runs fetchAd on a new thread and stores the
 * result, or sends the slot's error event if anything throws. getAdModel hands the ad out once and
 * clears the slot. Slot access is synchronized on the class, so the loader threads and the showing
 * thread don't race. init must run first, because download writes into cache_dir.
 */
package com.seltevel.ads.adloader;

import android.content.Context;

import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.vast.MediaFile;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.utils.Data;
import com.seltevel.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches ads from the ad server into their slots: 0 static, 1 rewarded video, 2 video
 * interstitial, 3 panel.
 */
public class AdLoader
{
	/**
	 * Indexed by slot number; a later load into a filled slot replaces the ad held there.
	 */
	private static final AdModel[]	ads = new AdModel[4];
	private static File				cache_dir;
	
	/**
	 * Makes the cache folder and empties the slots.
	 */
	public static synchronized void init(Context _context)
	{
		cache_dir = new File(_context.getExternalCacheDir(), "TutoAds");
		cache_dir.mkdirs();
		// Drops any ads held from before; their files are not touched here.
		for (int i = 0; i < ads.length; i++) ads[i] = null;
	}
	
	public static boolean canAutoCacheStatic()
	{
		return Data.auto_cache_static;
	}
	
	public static boolean canAutoCacheVideo()
	{
		return Data.auto_cache_video;
	}
	
	/**
	 * Hands the slot's ad over once and empties the slot.
	 */
	public static synchronized AdModel getAdModel(int _slot)
	{
		AdModel ad = ads[_slot];
		ads[_slot] = null;
		return ad;
	}
	
	private static synchronized void setAdModel(int _slot, AdModel _ad)
	{
		ads[_slot] = _ad;
	}
	
	/**
	 * Loads an ad into the slot off the main thread; a failure ends in the slot's error event.
	 */
	public static void loadAd(Context _context, final int _slot)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					setAdModel(_slot, fetchAd(_slot));
				}
				catch (Exception e)
				{
					Logger.d("TutoAds", "Loading slot " + _slot + " failed: " + e);
					String message = "Ad not loaded: " + e.getMessage();
					// Any slot number other than 0, 1 and 2 is reported as a panel error.
					if (_slot == 0) EventDispatcher.staticError(message);
					else if (_slot == 1) EventDispatcher.videoError(message);
					else if (_slot == 2) EventDispatcher.videoInterstitialError(message);
					else EventDispatcher.panelError(message);
				}
			}
		}).start();
	}
	
	private static AdModel fetchAd(int _slot) throws Exception
	{
		VASTModel vast;
		// The server picks the ad by slot, and its reply is parsed as XML into a VASTModel.
		try (InputStream in = new URL(Data.server_url + "vast?slot=" + _slot).openStream())
		{
			vast = new VASTModel(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
		}
		// A failed fill reaches the catch in loadAd as an error event with the message no fill.
		if (vast.failedToFill()) throw new Exception("no fill");
		
		MediaFile image = null, video = null;
		for (MediaFile media_file : vast.getMediaFiles())
		{
			// The first image and the first video in the VAST's order are the ones used.
			if (image == null && media_file.isImage()) image = media_file;
			if (video == null && media_file.isVideo()) video = media_file;
		}
		boolean is_video = _slot == 1 || _slot == 2;
		// Every slot needs an image, which for videos becomes the end card; the video slots also
		// need a video.
		if (image == null || (is_video && video == null)) throw new Exception("no usable media file");
		
		// Static and panel ads carry no video path, and a size and duration of zero.
		if (!is_video) return new AdModel(vast, download(image), null, 0, 0, 0);
		return new AdModel(vast, download(image), download(video), video.getWidth(), video.getHeight(), video.getDuration());
	}
	
	private static String download(MediaFile _media_file) throws Exception
	{
		// A unique temporary name keeps each ad's file separate; the path returned is the one the
		// activities later delete.
		File file = File.createTempFile("tutoads_", "." + _media_file.getExtension(), cache_dir);
		try (InputStream in = new URL(_media_file.getLinkToFile()).openStream())
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getAbsolutePath();
	}
}
