package com.seltevel.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import adserver.AdServer;
import com.seltevel.R;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Does the host's part, as a game on a device would: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	
	/** Starts the activity that TutoAds asked Android for. */
	<T extends Activity> ActivityController<T> startRequested(Class<T> _activity)
	{
		return Robolectric.buildActivity(_activity, shadowOf(game.getApplication()).getNextStartedActivity()).setup();
	}
	
	/** Plays the video to its end. */
	void play(Activity _activity)
	{
		VideoView video = _activity.findViewById(R.id.video_view);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		for (int position = 500; position <= 2000; position += 500)
		{
			video.seekTo(position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		shadowOf(video).getOnCompletionListener().onCompletion(null);
	}
	
	@Test
	public void run() throws Exception
	{
		ShadowChoreographer.setPaused(true);
		AdServer server = new AdServer(8089);
		TutoAds.init(game);
		
		System.out.println("== static ad: shown, install pressed, closed");
		TutoAds.loadStatic(game);
		TutoAdsTest.awaitLoaded(0);
		TutoAds.showStatic(game);
		ActivityController<com.seltevel.ads.activity.Static> ad = startRequested(com.seltevel.ads.activity.Static.class);
		TutoAdsTest.letAppsOpen(ad.getIntent().getStringExtra("click_through_alternative"));
		ad.get().findViewById(R.id.interstitial_default_btn_install).performClick();
		ad.get().findViewById(R.id.interstitial_default_btn_close).performClick();
		ad.pause().stop().destroy();
		
		System.out.println("== rewarded video: played to its end, closed");
		TutoAds.loadVideo(game);
		TutoAdsTest.awaitLoaded(1);
		TutoAds.showVideo(game);
		ActivityController<com.seltevel.ads.activity.Video> video = startRequested(com.seltevel.ads.activity.Video.class);
		play(video.get());
		video.get().findViewById(R.id.video_btn_close).performClick();
		video.pause().stop().destroy();
		
		System.out.println("== video interstitial: played, closed after its 5 s");
		TutoAds.loadVideoInterstitial(game);
		TutoAdsTest.awaitLoaded(2);
		TutoAds.showVideoInterstitial(game);
		ActivityController<com.seltevel.ads.activity.VideoInterstitial> interstitial = startRequested(com.seltevel.ads.activity.VideoInterstitial.class);
		play(interstitial.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		interstitial.get().findViewById(R.id.video_btn_close).performClick();
		interstitial.pause().stop().destroy();
		
		System.out.println("== panel: shown as a banner, hidden");
		TutoAds.loadPanel(game, game);
		TutoAdsTest.awaitLoaded(3);
		TutoAds.showPanel(game, game, true);
		TutoAds.hidePanel(game, game, true);
		
		System.out.println("== the clicked app is installed; the game starts again");
		PackageInfo installed = new PackageInfo();
		installed.packageName = ad.get().getIntent().getStringExtra("ad_bundle_id");
		shadowOf(game.getPackageManager()).installPackage(installed);
		TutoAds.init(game);
		Thread.sleep(500);
		
		System.out.println("== the game received:");
		UnityPlayer.messages.forEach(m -> System.out.println("  " + m));
		System.out.println("== the ad server saw:");
		server.requests.forEach(r -> System.out.println("  " + r));
		server.stop();
	}
}
