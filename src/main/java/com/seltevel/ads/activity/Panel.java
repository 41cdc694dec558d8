/*
 * Shows the panel ad from slot 3 as an image view laid over the activity's content, and removes it
 * again. ShowAd takes the loaded ad out of AdLoader. On the UI thread it hides any panel already
 * shown, inflates and fills the view, attaches it, and sends the impression and open trackers.
 * HideAd removes the view, sends the close tracker and deletes the image file. Both methods share
 * the static panel_view and panel_ad, so at most one panel is on screen; ShowAd calls HideAd
 * first, so the old panel is closed and its file deleted before it is replaced.
 */
package com.seltevel.ads.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltevel.R;
import com.seltevel.ads.TrackEvent;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Data;

import java.io.File;

/**
 * The panel ad, laid over the game's activity: a banner across the bottom, or in the centre.
 */
public class Panel
{
	/**
	 * Null whenever no panel is on screen; HideAd checks this and then does nothing.
	 */
	private static ImageView	panel_view;
	private static AdModel		panel_ad;
	
	public static void ShowAd(final Activity theActivity, Context _context, final boolean _defaultBanner)
	{
		// getAdModel empties the slot, so a second ShowAd with no new loadAd in between finds null
		// and reports an error.
		final AdModel ad = AdLoader.getAdModel(3);
		
		if (ad == null)
		{
			EventDispatcher.panelError("Panel not loaded");
			return;
		}
		
		theActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Already on the UI thread here, so the old panel is removed at once, before the
				// fields below are overwritten.
				HideAd(theActivity, theActivity, _defaultBanner);
				panel_ad = ad;
				// Inflated with no parent so that addContentView below can attach it with its own
				// layout params.
				panel_view = (ImageView)theActivity.getLayoutInflater().inflate(R.layout.panel, null);
				panel_view.setImageBitmap(BitmapFactory.decodeFile(ad.getImageLink()));
				panel_view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View _sender)
					{
						// The click is stored before the store opens, even when no store can open;
						// the production app id must be a decimal integer string.
						DataManager.setAdClick(theActivity.getBaseContext(), ad.getVastModel().getBundleId(), ad.getVastModel().getReferrer(), Integer.parseInt(ad.getVastModel().getProductionAppId()));
						if (Data.openStore(theActivity, ad.getClickThroughLink(), ad.getClickThroughAlternativeLink()))
						{
							EventDispatcher.panelClicked();
							TrackEvent.dispatchEvent(ad.getTracker().getEventLink("base_ad_click"));
						}
					}
				});
				// As a banner it spans the full width at its own height along the bottom;
				// otherwise it keeps its own size in the centre.
				theActivity.addContentView(panel_view, _defaultBanner
						? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
						: new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				
				TrackEvent.dispatchEvent(ad.getTracker().getEventLink("base_ad_impression"));
				TrackEvent.dispatchEvent(ad.getTracker().getEventLink("open"));
				EventDispatcher.panelOpened();
			}
		});
	}
	
	/**
	 * Takes the shown panel away; with none shown it does nothing.
	 */
	public static void HideAd(Activity theActivity, Context _context, boolean _defaultBanner)
	{
		theActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (panel_view == null) return;
				
				((ViewGroup)panel_view.getParent()).removeView(panel_view);
				panel_view = null;
				// panel_ad stays set after hiding, because only panel_view marks whether a panel
				// is shown.
				TrackEvent.dispatchEvent(panel_ad.getTracker().getEventLink("close"));
				EventDispatcher.panelClosed();
				new File(panel_ad.getImageLink()).delete();
			}
		});
	}
}
