/*
 * Checks the library end to end under Robolectric against one local ad server serving a fixed VAST
 * file. Each test drives the public TutoAds calls, builds the activity the library asked Android
 * to start, and waits for the Unity messages and server requests the ad should cause. The helpers
 * poll, because loading, tracking and file deletion run on other threads. setUp resets the
 * settings, the recorded messages and the requests before each test.
 */
package com.seltevel.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import adserver.AdServer;
import com.seltevel.R;
import com.seltevel.ads.activity.Static;
import com.seltevel.ads.activity.Video;
import com.seltevel.ads.activity.VideoInterstitial;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Data;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class TutoAdsTest
{
	/**
	 * Shared by all tests; setUp resets its VAST file and clears its request log.
	 */
	static AdServer server;
	Application app = RuntimeEnvironment.getApplication();
	
	@BeforeClass public static void startServer() throws Exception { server = new AdServer(8089); }
	@AfterClass public static void stopServer() { server.stop(); }
	
	@Before
	public void setUp()
	{
		// The install button pulses forever: frames run only as the clock advances.
		ShadowChoreographer.setPaused(true);
		server.vast = new File("stubs/vast.xml");
		TutoAds.init(app);
		// Turns auto-caching off so ads load only when a test asks; a test that needs it turns it
		// back on.
		Data.auto_cache_static = Data.auto_cache_video = false;
		UnityPlayer.messages.clear();
		server.requests.clear();
	}
	
	static void await(BooleanSupplier _condition) throws InterruptedException
	{
		// Up to 200 tries 25 ms apart, about 5 s, then one last check so that a timeout fails the
		// test.
		for (int i = 0; i < 200 && !_condition.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(_condition.getAsBoolean());
	}
	
	static void awaitMessage(String _method) throws InterruptedException
	{
		// Messages are recorded as TutoAds.Method(message), so the prefix up to the parenthesis
		// picks out the method.
		await(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TutoAds." + _method + "(")));
	}
	
	static void awaitRequest(String _part) throws InterruptedException
	{
		await(() -> server.requests.stream().anyMatch(r -> r.contains(_part)));
	}
	
	/** Waits until the slot holds an ad, without taking it. */
	static void awaitLoaded(int _slot) throws Exception
	{
		// Reads the private slot array by reflection, because getAdModel would empty the slot.
		java.lang.reflect.Field ads = AdLoader.class.getDeclaredField("ads");
		ads.setAccessible(true);
		await(() -> { try { return ((Object[])ads.get(null))[_slot] != null; } catch (Exception e) { return false; } });
	}
	
	Intent started(Class<?> _activity)
	{
		// Fails if the library started a different activity than the one expected.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(_activity.getName(), intent.getComponent().getClassName());
		return intent;
	}
	
	static void letAppsOpen(String _link)
	{
		// Registers a browser activity for exactly this link, so openStore finds a handler for it
		// and for no other link.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.android.browser";
		info.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(_link)), info);
	}
	
	@Test
	public void initAsksUnityReadsSettingsAndWipesCache() throws Exception
	{
		// A leftover file in the cache folder must be gone after init, while the folder itself
		// remains.
		File stale = new File(app.getExternalCacheDir(), "TutoAds/stale.png");
		assertTrue(stale.createNewFile());
		TutoAds.init(app);
		assertFalse(stale.exists());
		assertTrue(stale.getParentFile().isDirectory());
		assertTrue(UnityPlayer.messages.contains("TutoAds.RequestProductionAppId()"));
		// The server address comes from the test resources and points at the local server.
		assertEquals("http://127.0.0.1:8089/", Data.server_url);
	}
	
	@Test
	public void staticAdShowsTracksClicksAndCloses() throws Exception
	{
		// Turned on so that closing the ad leads to the next static ad loading, which the end of
		// the test waits for.
		Data.auto_cache_static = true;
		TutoAds.loadStatic(app);
		awaitLoaded(0);
		TutoAds.showStatic(app);
		awaitMessage("OnStaticOpened");
		awaitRequest("/vast?slot=0");
		Intent intent = started(Static.class);
		String image = intent.getStringExtra("link_to_image");
		// The downloaded image lives in the library's cache folder.
		assertTrue(image.startsWith(new File(app.getExternalCacheDir(), "TutoAds").getPath()));
		
		ActivityController<Static> controller = Robolectric.buildActivity(Static.class, intent).setup();
		Static activity = controller.get();
		assertNotNull(((ImageView)activity.findViewById(R.id.interstitial_default_ad_image)).getDrawable());
		awaitRequest("e=impression");
		awaitRequest("e=open");
		
		// No app takes the market link, so the web link opens.
		String web = intent.getStringExtra("click_through_alternative");
		letAppsOpen(web);
		activity.findViewById(R.id.interstitial_default_btn_install).performClick();
		// The store link has no handler, so openStore falls back to the web link.
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
		awaitMessage("OnStaticClicked");
		awaitRequest("e=click");
		
		activity.findViewById(R.id.interstitial_default_btn_close).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		awaitRequest("e=close");
		// The file is deleted on another thread, hence the wait.
		await(() -> !new File(image).exists());
		// The close button and the destroy both end the ad, yet the close is reported once to the
		// game and once to the server.
		assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.contains("OnStaticClosed")).count());
		assertEquals(1, server.requests.stream().filter(r -> r.contains("e=close")).count());
		
		// Auto-caching loads the next static ad.
		awaitLoaded(0);
	}
	
	@Test
	public void failedLoadsAndShowsSendTheErrorEvent() throws Exception
	{
		// Nothing has been loaded, so showing reports an error.
		TutoAds.showStatic(app);
		awaitMessage("OnStaticError");
		
		TutoAds.showVideo(app);
		awaitMessage("OnVideoError");
		
		// A VAST with no fill makes the load fail.
		server.vast = new File("src/test/resources/nofill.xml");
		TutoAds.loadVideoInterstitial(app);
		awaitMessage("OnVideoInterstitialError");
		
		// No server is expected at this address, so the panel's fetch fails to connect.
		Data.server_url = "http://127.0.0.1:9/";
		TutoAds.loadPanel(null, app);
		awaitMessage("OnPanelError");
		
		UnityPlayer.messages.clear();
		server.requests.clear();
		// With the library marked as not initialized, a load reaches neither the game nor the
		// server.
		TutoAds.initialized = false;
		TutoAds.loadStatic(app);
		Thread.sleep(300);
		assertTrue(UnityPlayer.messages.isEmpty());
		assertTrue(server.requests.isEmpty());
	}
	
	Video showVideo(boolean _closeable) throws Exception
	{
		// Decides whether the close button shows from the start.
		TutoAds.setCloseableVideo(_closeable);
		TutoAds.loadVideo(app);
		awaitLoaded(1);
		TutoAds.showVideo(app);
		awaitMessage("OnVideoOpened");
		return Robolectric.buildActivity(Video.class, started(Video.class)).setup().get();
	}
	
	@Test
	public void rewardedVideoPlaysTracksAndRewards() throws Exception
	{
		Video activity = showVideo(false);
		VideoView video = activity.findViewById(R.id.video_view);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		awaitRequest("e=start");
		awaitRequest("e=fullscreen");
		
		// The ad's video lasts 2 s: at 1 s the first quartile and the midpoint are passed.
		video.seekTo(1000);
		// Idling past a 250 ms poll lets run see the new position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		awaitRequest("e=midpoint");
		// The third quartile needs 1500 ms of the 2 s and hasn't been reached.
		assertFalse(server.requests.stream().anyMatch(r -> r.contains("e=thirdQuartile")));
		
		activity.findViewById(R.id.video_btn_mute).performClick();
		awaitRequest("e=mute");
		
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		awaitMessage("OnVideoCompleted");
		// onCompletion sends the third quartile still due together with the completion.
		awaitRequest("e=thirdQuartile");
		awaitRequest("e=complete");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_end_card).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_btn_install).getVisibility());
		
		activity.findViewById(R.id.video_btn_install).performClick();
		// The install click stored the advertised app's bundle id.
		assertEquals("com.example.game", DataManager.getAdClicks(app).getAll().keySet().iterator().next());
	}
	
	@Test
	public void rewardedVideoClosesOnlyWhenAllowed() throws Exception
	{
		Video locked = showVideo(false);
		assertEquals(View.GONE, locked.findViewById(R.id.video_btn_close).getVisibility());
		// The close button is hidden, so back does nothing.
		locked.onBackPressed();
		assertFalse(locked.isFinishing());
		shadowOf((VideoView)locked.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
		// After completion the close button shows, so back finishes the activity and reports the
		// close.
		locked.onBackPressed();
		assertTrue(locked.isFinishing());
		awaitMessage("OnVideoClosed");
		
		Video closeable = showVideo(true);
		closeable.findViewById(R.id.video_btn_close).performClick();
		assertTrue(closeable.isFinishing());
	}
	
	@Test
	public void videoInterstitialClosesAfterItsDuration() throws Exception
	{
		// Given in seconds; the intent carries it in milliseconds, as checked below.
		TutoAds.setInterstitialVideoDuration(3);
		TutoAds.loadVideoInterstitial(app);
		awaitLoaded(2);
		TutoAds.showVideoInterstitial(app);
		awaitMessage("OnVideoInterstitialOpened");
		Intent intent = started(VideoInterstitial.class);
		assertEquals(3000, intent.getIntExtra("interstitial_video_duration", 0));
		
		ActivityController<VideoInterstitial> controller = Robolectric.buildActivity(VideoInterstitial.class, intent).setup();
		VideoInterstitial activity = controller.get();
		View close = activity.findViewById(R.id.video_btn_close);
		// At 2.9 s the delayed showClose hasn't run yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(View.GONE, close.getVisibility());
		// By 3.1 s it has run, so the close button can be pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		close.performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		awaitMessage("OnVideoInterstitialClosed");
		awaitRequest("e=close");
		// The interstitial reports no completion.
		assertFalse(UnityPlayer.messages.stream().anyMatch(m -> m.contains("OnVideoCompleted")));
	}
	
	@Test
	public void panelShowsOverTheGameAndHides() throws Exception
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup content = game.findViewById(android.R.id.content);
		// Before any load, showing the panel reports an error.
		TutoAds.showPanel(game, game, true);
		awaitMessage("OnPanelError");
		
		TutoAds.loadPanel(game, game);
		awaitLoaded(3);
		TutoAds.showPanel(game, game, true);
		// The panel becomes the only view in the game's content frame.
		assertEquals(1, content.getChildCount());
		awaitMessage("OnPanelOpened");
		awaitRequest("e=impression");
		
		TutoAds.hidePanel(game, game, true);
		assertEquals(0, content.getChildCount());
		awaitMessage("OnPanelClosed");
		awaitRequest("e=close");
	}
	
	@Test
	public void installOfAClickedAppIsReportedOnce() throws Exception
	{
		// A click for an app that is never installed, which must stay stored.
		DataManager.setAdClick(app, "com.other.game", "utm_source=tutoads", 42);
		TutoAds.loadStatic(app);
		awaitLoaded(0);
		TutoAds.showStatic(app);
		Static activity = Robolectric.buildActivity(Static.class, started(Static.class)).setup().get();
		// Clicking the ad image stores a click for the advertised app.
		activity.findViewById(R.id.interstitial_default_ad_image).performClick();
		
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game";
		shadowOf(app.getPackageManager()).installPackage(installed);
		TutoAds.init(app);
		// The referrer is encoded in the report, = as %3D and & as %26.
		awaitRequest("/install?bundle_id=com.example.game&referrer=utm_source%3Dtutoads%26utm_medium%3Dstatic&production_app_id=42");
		// The click for the app that isn't installed is kept.
		assertTrue(DataManager.getAdClicks(app).contains("com.other.game"));
		
		// The reported click was removed, so a second init sends no second report.
		TutoAds.init(app);
		Thread.sleep(300);
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/install")).count());
	}
}
