package com.seltevel.ads.activity;

import android.os.Bundle;

import com.seltevel.events.EventDispatcher;

/**
 * Full-screen video interstitial: plays as Video, without a reward, and can be closed once
 * interstitial_video_duration milliseconds have passed.
 */
public class VideoInterstitial extends Video
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showClose();
			}
		}, getIntent().getIntExtra("interstitial_video_duration", 5000));
	}
	
	@Override protected void sendClicked() { EventDispatcher.videoInterstitialClicked(); }
	@Override protected void sendClosed() { EventDispatcher.videoInterstitialClosed(); }
	@Override protected void sendCompleted() {}
	@Override protected void sendError(String _message) { EventDispatcher.videoInterstitialError(_message); }
}
