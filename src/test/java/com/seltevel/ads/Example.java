/*
 * Runs all four ad kinds end to end under Robolectric against a local ad server, acting as the
 * host game would. It loads and shows each ad, plays and closes the videos, shows and hides the
 * panel, then installs the clicked app and starts again. The Unity messages and server requests
 * are printed, not asserted. startRequested picks up the activity the library asked Android to
 * start, so each show call must come before it.
 */
package com.seltevel.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import adserver.AdServer;
import com.seltevel.R;
import com.seltevel.ads.activity.Static;
import com.seltevel.ads.activity.Video;
import com.seltevel.ads.activity.VideoInterstitial;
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
	/**
	 * The game's activity that the ads are started from and the panel is laid over.
	 */
	Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	
	/** Starts the activity that TutoAds asked Android for. */
	<T extends Activity> ActivityController<T> startRequested(Class<T> _activity)
	{
		// Takes the next started intent from the application's queue and builds that activity from
		// it.
		return Robolectric.buildActivity(_activity, shadowOf(game.getApplication()).getNextStartedActivity()).setup();
	}
	
	/** Plays the video to its end, waits, then closes the ad. */
	void playAndClose(Class<? extends Activity> _activity, int _wait_seconds)
	{
		ActivityController<? extends Activity> ad = startRequested(_activity);
		VideoView video = ad.get().findViewById(R.id.video_view);
		// The shadow returns the listener Video registered, so preparation is triggered by hand.
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Four steps of 500 ms, up to 2 s: each seek sets the position, and idling lets the 250 ms
		// poll in run see it.
		for (int position = 500; position <= 2000; position += 500)
		{
			video.seekTo(position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Gives a delayed close button time to appear before it is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(_wait_seconds));
		ad.get().findViewById(R.id.video_btn_close).performClick();
		ad.pause().stop().destroy();
	}
	
	@Test
	public void run() throws Exception
	{
		// Frames advance only with the test clock, so endless animations don't hang the run.
		ShadowChoreographer.setPaused(true);
		AdServer server = new AdServer(8089);
		TutoAds.init(game);
		
		System.out.println("== static ad: shown, install pressed, closed");
		TutoAds.loadStatic(game);
		TutoAdsTest.awaitLoaded(0);
		TutoAds.showStatic(game);
		ActivityController<Static> ad = startRequested(Static.class);
		// Registers a handler for the web link only, so the install click falls back to it.
		TutoAdsTest.letAppsOpen(ad.getIntent().getStringExtra("click_through_alternative"));
		ad.get().findViewById(R.id.interstitial_default_btn_install).performClick();
		ad.get().findViewById(R.id.interstitial_default_btn_close).performClick();
		ad.pause().stop().destroy();
		
		System.out.println("== rewarded video: played to its end, closed");
		TutoAds.loadVideo(game);
		TutoAdsTest.awaitLoaded(1);
		TutoAds.showVideo(game);
		playAndClose(Video.class, 0);
		
		System.out.println("== video interstitial: played, closed after its 5 s");
		TutoAds.loadVideoInterstitial(game);
		TutoAdsTest.awaitLoaded(2);
		TutoAds.showVideoInterstitial(game);
		// Four 500 ms steps plus 3 s reach the 5 s default delay after which the interstitial's
		// close button shows.
		playAndClose(VideoInterstitial.class, 3);
		
		System.out.println("== panel: shown as a banner, hidden");
		TutoAds.loadPanel(game, game);
		TutoAdsTest.awaitLoaded(3);
		TutoAds.showPanel(game, game, true);
		TutoAds.hidePanel(game, game, true);
		
		System.out.println("== the clicked app is installed; the game starts again");
		PackageInfo installed = new PackageInfo();
		// ad is still the static ad's controller; its intent names the advertised app whose click
		// was stored. Installing that app and calling init again lets the install be reported.
		installed.packageName = ad.get().getIntent().getStringExtra("ad_bundle_id");
		shadowOf(game.getPackageManager()).installPackage(installed);
		TutoAds.init(game);
		// The install report goes out on its own thread, so the sleep gives it time before the
		// printout.
		Thread.sleep(500);
		
		System.out.println("== the game received:");
		UnityPlayer.messages.forEach(m -> System.out.println("  " + m));
		System.out.println("== the ad server saw:");
		server.requests.forEach(r -> System.out.println("  " + r));
		server.stop();
	}
}
