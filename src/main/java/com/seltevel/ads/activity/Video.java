/*
 * Plays a downloaded video ad full screen, then swaps to an end card with install and close
 * buttons. onCreate reads every link and tracker from the intent and sizes the view. onPrepared
 * starts playback; on the first preparation only, it sends the opening trackers and starts run,
 * which polls the position every 250 ms to send quartiles until onCompletion. onCompletion sends
 * any quartiles still due and the completion, then shows the end card. The closed flag lets the
 * close button, back and onDestroy together report the close once, and onDestroy deletes both
 * media files; VideoInterstitial overrides the send hooks and when close appears.
 */
package com.seltevel.ads.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.seltevel.R;
import com.seltevel.ads.TrackEvent;
import com.seltevel.events.EventDispatcher;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Data;

import java.io.File;

/**
 * Full-screen rewarded video, then its end card. All of its data comes from the intent extras
 * filled in by TutoAds.showVideo. VideoInterstitial changes what differs.
 */
public class Video extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Runnable
{
	private String			link_to_video;
	private String			link_to_image;
	private int				video_duration;
	private String			url_store;
	private String			url_web;
	private String			event_impression;
	private String			event_open;
	private String			event_close;
	private String			event_click;
	private String			event_error;
	/**
	 * Links for the first quartile, the midpoint and the third quartile, sent in this index order.
	 */
	private String[]		event_video_quartiles;
	private String			event_video_start;
	private String			event_video_completed;
	private String			event_video_pause;
	private String			event_video_mute;
	private String			event_video_fullscreen;
	private int				production_app_id;
	private String			referrer;
	private String			ad_bundle_id;
	
	protected Handler		handler = new Handler(Looper.getMainLooper());
	private VideoView		video;
	private MediaPlayer		player;
	/**
	 * How many quartile links have gone out, 0 to 3; it is also the index of the next one to send.
	 */
	private int				quartiles_sent = 0;
	/**
	 * Set on the first onPrepared, so the opening trackers go out once even if the player is
	 * prepared again, and onResume only restarts playback that has begun.
	 */
	private boolean			started = false;
	private boolean			completed = false;
	private boolean			muted = false;
	/**
	 * Lets sendCloseEvent report the close once, whichever of close, back or onDestroy comes
	 * first.
	 */
	private boolean			closed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		link_to_video = intent.getStringExtra("link_to_video");
		link_to_image = intent.getStringExtra("link_to_image");
		video_duration = intent.getIntExtra("video_duration", 0);
		url_store = intent.getStringExtra("click_through");
		url_web = intent.getStringExtra("click_through_alternative");
		event_impression = intent.getStringExtra("event_impression");
		event_open = intent.getStringExtra("event_open");
		event_close = intent.getStringExtra("event_close");
		event_click = intent.getStringExtra("event_click");
		event_error = intent.getStringExtra("event_error");
		event_video_start = intent.getStringExtra("event_video_start");
		event_video_quartiles = new String[] {intent.getStringExtra("event_video_first_quartile"),
				intent.getStringExtra("event_video_midpoint"), intent.getStringExtra("event_video_third_quartile")};
		event_video_completed = intent.getStringExtra("event_video_completed");
		event_video_pause = intent.getStringExtra("event_video_pause");
		event_video_mute = intent.getStringExtra("event_video_mute");
		event_video_fullscreen = intent.getStringExtra("event_video_fullscreen");
		// The extra must be present and a decimal integer string, or onCreate throws.
		production_app_id = Integer.parseInt(intent.getStringExtra("production_app_id"));
		referrer = intent.getStringExtra("referrer");
		ad_bundle_id = intent.getStringExtra("ad_bundle_id");
		
		setContentView(R.layout.activity_video);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		video = findViewById(R.id.video_view);
		int width = intent.getIntExtra("video_width", 0);
		int height = intent.getIntExtra("video_height", 0);
		if (width > 0 && height > 0)
		{
			// As large as the screen allows, in the video's proportions.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The smaller ratio keeps both sides on screen. Example: a 1080x1920 screen and a
			// 1280x720 video give min(0.84375, 2.667) = 0.84375, so the view is 1080x607.
			float scale = Math.min(metrics.widthPixels / (float)width, metrics.heightPixels / (float)height);
			video.setLayoutParams(new FrameLayout.LayoutParams((int)(width * scale), (int)(height * scale), Gravity.CENTER));
		}
		video.setOnPreparedListener(this);
		video.setOnCompletionListener(this);
		video.setOnErrorListener(this);
		video.setVideoPath(link_to_video);
		
		// A locked video keeps its close button hidden until onCompletion, or until a subclass
		// shows it.
		if (intent.getBooleanExtra("is_video_closeable", false)) showClose();
	}
	
	/**
	 * Hooks that VideoInterstitial overrides to report under its own event names.
	 */
	protected void sendClicked() { EventDispatcher.videoClicked(); }
	protected void sendClosed() { EventDispatcher.videoClosed(); }
	protected void sendCompleted() { EventDispatcher.videoCompleted(); }
	protected void sendError(String _message) { EventDispatcher.videoError(_message); }
	
	protected void showClose()
	{
		findViewById(R.id.video_btn_close).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPrepared(MediaPlayer _player)
	{
		player = _player;
		if (started == false)
		{
			started = true;
			TrackEvent.dispatchEvent(event_impression);
			TrackEvent.dispatchEvent(event_open);
			TrackEvent.dispatchEvent(event_video_start);
			TrackEvent.dispatchEvent(event_video_fullscreen);
			// Starts the quartile polling in run on the main looper.
			handler.post(this);
		}
		// Runs on every preparation, so playback resumes if the player is prepared again.
		video.start();
	}
	
	/**
	 * Polls the playback position and sends each quartile once it is passed.
	 */
	@Override
	public void run()
	{
		sendQuartiles(video.getCurrentPosition());
		// Polling stops once completed is set; onDestroy also removes any poll still pending.
		if (completed == false) handler.postDelayed(this, 250);
	}
	
	private void sendQuartiles(int _position)
	{
		// video_duration is in seconds; the player's duration, where it knows it, in milliseconds.
		int duration = video.getDuration() > 0 ? video.getDuration() : video_duration * 1000;
		
		// Quartile n+1 is passed when position × 4 ≥ duration × (n+1); long arithmetic avoids
		// overflow. Example: duration 2000 and position 1000 give 4000 ≥ 2000, so the first is
		// sent; 4000 ≥ 4000, so the midpoint is sent; 4000 < 6000, so the loop stops. One poll can
		// send several quartiles if it skipped past them.
		while (quartiles_sent < 3 && _position * 4L >= duration * (quartiles_sent + 1L))
		{
			TrackEvent.dispatchEvent(event_video_quartiles[quartiles_sent++]);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer _player)
	{
		completed = true;
		// Integer.MAX_VALUE passes every remaining quartile, so all three are sent even if polling
		// missed some.
		sendQuartiles(Integer.MAX_VALUE);
		TrackEvent.dispatchEvent(event_video_completed);
		sendCompleted();
		
		video.stopPlayback();
		video.setVisibility(View.GONE);
		// On the end card there is nothing left to mute.
		findViewById(R.id.video_btn_mute).setVisibility(View.GONE);
		ImageView end_card = findViewById(R.id.video_end_card);
		end_card.setImageBitmap(BitmapFactory.decodeFile(link_to_image));
		end_card.setVisibility(View.VISIBLE);
		findViewById(R.id.video_btn_install).setVisibility(View.VISIBLE);
		showClose();
	}
	
	@Override
	public boolean onError(MediaPlayer _player, int _what, int _extra)
	{
		TrackEvent.dispatchEvent(event_error);
		sendError("Video playback error " + _what);
		finish();
		// Tells the player the error has been handled here.
		return true;
	}
	
	/**
	 * The video, the end card and the install button lead to the store.
	 */
	public void onClick(View _sender)
	{
		// Any id other than close and mute, such as the video, the end card or the install button,
		// counts as a click to the store.
		int id = _sender.getId();
		
		if (id == R.id.video_btn_close)
		{
			sendCloseEvent();
			finish();
		}
		else if (id == R.id.video_btn_mute)
		{
			muted = !muted;
			// Volume goes through the player from onPrepared; before preparation the toggle only
			// flips muted. Only muting sends a tracker, not unmuting.
			if (player != null) player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
			if (muted) TrackEvent.dispatchEvent(event_video_mute);
		}
		else
		{
			DataManager.setAdClick(getBaseContext(), ad_bundle_id, referrer, production_app_id);
			if (Data.openStore(this, url_store, url_web))
			{
				sendClicked();
				TrackEvent.dispatchEvent(event_click);
			}
		}
	}
	
	public void onBackPressed()
	{
		// Back works only while the close button is visible, so a locked rewarded video can't be
		// left with back.
		if (findViewById(R.id.video_btn_close).getVisibility() == View.VISIBLE)
		{
			sendCloseEvent();
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pause is tracked only while the video is actually playing, so pausing on the end card
		// sends nothing.
		if (video.isPlaying())
		{
			TrackEvent.dispatchEvent(event_video_pause);
			video.pause();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Restarts only a video that has started and not yet completed.
		if (started && completed == false) video.start();
	}
	
	@Override
	protected void onDestroy()
	{
		// Clears pending polls and any delayed showClose from a subclass before the activity goes.
		handler.removeCallbacksAndMessages(null);
		// Reports the close if neither the close button nor back already did, for example when the
		// system destroys the activity.
		sendCloseEvent();
		
		// The media files are single-use and are deleted off the UI thread once the ad is gone.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				new File(link_to_video).delete();
				new File(link_to_image).delete();
			}
		}).start();
		
		super.onDestroy();
	}
	
	private void sendCloseEvent()
	{
		if (closed == false)
		{
			closed = true;
			sendClosed();
			TrackEvent.dispatchEvent(event_close);
		}
	}
}
