/*
 * Holds one loaded ad: its parsed VAST, the local paths of its downloaded image and video, and the
 * video's size and duration. AdLoader builds it after downloading, and Panel reads it to show the
 * image and find its links. The tracker and click-through getters read straight through to the
 * VAST model and keep no copy.
 */
package com.seltevel.ads.models;

import com.seltevel.ads.models.vast.VASTModel;

/**
 * A loaded ad: its VAST, the local paths of its media files and the chosen video's size and
 * duration.
 */
public class AdModel
{
	private VASTModel		vast_model;
	private String			image_link;
	/**
	 * Null for static and panel ads, which have no video.
	 */
	private String			video_link;
	private int				video_width;
	private int				video_height;
	/**
	 * Zero for ads without a video, as are the width and height.
	 */
	private int				video_duration;
	
	public AdModel(VASTModel _vast_model, String _image_link, String _video_link, int _video_width, int _video_height, int _video_duration)
	{
		vast_model = _vast_model;
		image_link = _image_link;
		video_link = _video_link;
		video_width = _video_width;
		video_height = _video_height;
		video_duration = _video_duration;
	}
	
	public VASTModel getVastModel() { return vast_model; }
	/**
	 * Each call asks the VAST model for its tracker.
	 */
	public TrackerModel getTracker() { return vast_model.getEventTracker(); }
	public String getImageLink() { return image_link; }
	public String getVideoLink() { return video_link; }
	public int getVideoWidth() { return video_width; }
	public int getVideoHeight() { return video_height; }
	public int getVideoDuration() { return video_duration; }
	
	public String getClickThroughLink() { return vast_model.getClickThroughLink(); }
	public String getClickThroughAlternativeLink() { return vast_model.getClickThroughAlternativeLink(); }
	public String getClickThroughVideoLink() { return vast_model.getClickThroughVideoLink(); }
	public String getClickThroughAlternativeVideoLink() { return vast_model.getClickThroughAlternativeVideoLink(); }
	public String getClickThroughVideoInterstitialLink() { return vast_model.getClickThroughVideoInterstitialLink(); }
	public String getClickThroughAlternativeVideoInterstitialLink() { return vast_model.getClickThroughAlternativeVideoInterstitialLink(); }
}
