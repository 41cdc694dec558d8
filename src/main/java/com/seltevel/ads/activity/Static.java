/*
 * Full-screen activity that shows a static image ad from the extras TutoAds.showStatic puts in its
 * Intent, reports impression and open on creation, and sends the user to a store or web link on
 * click. The image and the install button go through openStore, which records the click with
 * DataManager and tries the store link before the web link. The close buttons, back and onDestroy
 * all call sendCloseEvent, whose closed flag lets the close event fire once per instance.
 * onDestroy also deletes the image file on a background thread, and the install button pulses
 * through two animations that keep starting each other.
 */
package com.seltevel.ads.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.seltevel.R;
import com.seltevel.ads.TrackEvent;
import com.seltevel.events.EventDispatcher;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Data;

import java.io.File;
import java.util.List;

public class Static extends Activity
{
	/**
	 * A local file path, decoded with BitmapFactory.decodeFile and deleted in onDestroy.
	 */
	private String			link_to_image;
	private String			url_store;
	private String			url_web;
	private String			event_impression;
	private String			event_open;
	private String			event_close;
	private String			event_error;
	private String			event_click;
	private int				production_app_id;
	private String			referrer;
	private String			ad_bundle_id;
	
	/**
	 * Guards sendCloseEvent so the close notifications go out once, even though a click, back and
	 * destroy can all trigger them.
	 */
	private boolean			closed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        link_to_image = getIntent().getStringExtra("link_to_image");
		url_store = getIntent().getStringExtra("click_through");
		url_web = getIntent().getStringExtra("click_through_alternative");
		event_impression = getIntent().getStringExtra("event_impression");
		event_open = getIntent().getStringExtra("event_open");
		event_close = getIntent().getStringExtra("event_close");
		event_error = getIntent().getStringExtra("event_error");
		event_click = getIntent().getStringExtra("event_click");
		// Throws NumberFormatException if the extra is missing or not a decimal number, before any
		// layout is set.
		production_app_id = Integer.parseInt(getIntent().getStringExtra("production_app_id"));
		referrer = getIntent().getStringExtra("referrer");
		ad_bundle_id = getIntent().getStringExtra("ad_bundle_id");
		
		// Both layouts must contain the view ids looked up below and in onClick.
		if(Data.isTablet(this) == true)
		{
			// load tablet static ad
			setContentView(R.layout.activity_interstitial_tablet_default);
		}
		else
		{
			// load phone static ad
			setContentView(R.layout.activity_interstitial_phone_default);
		}
		
		ImageView ad_image = findViewById(R.id.interstitial_default_ad_image);
		// decodeFile returns null for a path it cannot read, which leaves the view without an
		// image.
		ad_image.setImageBitmap(BitmapFactory.decodeFile(link_to_image));
	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		ImageView install_button = findViewById(R.id.interstitial_default_btn_install);
		// With .05f and 500 ms the button grows to 105% over half a second, shrinks back over the
		// next half second, and repeats.
		pulsateAnimation(install_button, .05f, 500);
		
		// Sent each time onCreate runs.
		TrackEvent.dispatchEvent(event_impression);
		TrackEvent.dispatchEvent(event_open);
    }
	
	public void onClick(View _sender)
	{
		// Routes clicks by view id; ids not listed here are ignored.
		int id = _sender.getId();
		
		if (id == R.id.interstitial_default_ad_image || id == R.id.interstitial_default_btn_install)
		{
			openStore();
		}
		else if (id == R.id.interstitial_default_btn_close || id == R.id.interstitial_default_btn_close_bg)
		{
			sendCloseEvent();
			finish();
		}
	}
	
	@Override
    protected void onDestroy()
	{
		// Reports the close when the activity ends without the close button or back; the closed
		// flag stops a second report.
		sendCloseEvent();
		
		// The image file is deleted off the main thread at the lowest priority.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				File file = new File(link_to_image);
				file.delete();
			}
		});
		
		thread.setPriority(Thread.MIN_PRIORITY);
	    thread.start();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	protected void onResume()
	{
		super.onResume();
		// Immersive flags can be cleared while the activity is in the background, so they are
		// applied again on each resume.
		hideUI();
	}
	
	public void onBackPressed()
	{
		sendCloseEvent();
		super.onBackPressed();
	}
	
	private void openStore()
	{
		// The click is recorded before any link is tried, so it is stored even when neither link
		// opens.
		DataManager.setAdClick(getBaseContext(), ad_bundle_id, referrer, production_app_id);
		
		try
		{
			// The web link is tried when the store link has no handler or startActivity throws.
			if (url_store != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_store));
				
				if (isCallable(intent))
				{
					// Click events are sent only after a handler is known to exist for the link.
					EventDispatcher.staticClicked();
					TrackEvent.dispatchEvent(event_click);
					startActivity(intent);
				}
				else throw new ActivityNotFoundException();
			}
		}
		catch(ActivityNotFoundException anfe)
		{
			if (url_web != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_web));
				
				if (isCallable(intent))
				{
					EventDispatcher.staticClicked();
					TrackEvent.dispatchEvent(event_click);
					startActivity(intent);
				}
			}
		}
	}
	
	private boolean isCallable(Intent _intent)
	{
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit startActivity can reach.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(_intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		return list.size() > 0;
	}
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void hideUI()
	{
		// Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly,
		// and they hide again on their own.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	private void sendCloseEvent()
	{
		// The first call sets the flag and notifies; later calls do nothing.
		if (closed == false)
		{
			closed = true;
			EventDispatcher.staticClosed();
			TrackEvent.dispatchEvent(event_close);
		}
	}
	
	public void pulsateAnimation(View _v, float _intensity, int _duration)
	{
		pulseInAnimation(_v, _intensity, _duration);
	}
	
	public void pulseInAnimation(final View _v, final float _intensity, final int _duration)
	{
		if(_v == null) return;
		
		// Scales from 1 to 1 + _intensity around the view's center, because both pivots are 0.5
		// relative to the view itself.
		Animation scale = new ScaleAnimation(1, 1 + _intensity, 1, 1 + _intensity, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setAnimationListener(new AnimationListener()
		{
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				pulseOutAnimation(_v, _intensity, _duration);
			}
		});
		
		scale.setDuration(_duration);
		// Fill-after keeps the enlarged scale at the end, so the shrink half starts from it
		// without a jump.
		scale.setFillAfter(true);
		
		_v.startAnimation(scale);
	}
	
	public void pulseOutAnimation(final View _v, final float _intensity, final int _duration)
	{
		if(_v == null) return;
		
		// Mirror of the grow half, from 1 + _intensity back to 1.
		Animation scale = new ScaleAnimation(1 + _intensity, 1, 1 + _intensity, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setAnimationListener(new AnimationListener()
		{
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Restarts the grow half, so the pulse never stops on its own.
				pulseInAnimation(_v, _intensity, _duration);
			}
		});
		
		scale.setDuration(_duration);
		scale.setFillAfter(true);
		
		_v.startAnimation(scale);
	}
}
