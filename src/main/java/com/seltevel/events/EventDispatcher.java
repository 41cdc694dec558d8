/*
 * Forwards every ad event to Unity through UnitySendMessage, naming the TutoAds game object and
 * one method per ad kind and event. Static, video, video interstitial and panel each have error,
 * opened, clicked and closed; only the rewarded video also has completed. Every message except the
 * errors carries an empty string.
 */
package com.seltevel.events;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the ad events to the game object that receives them in Unity.
 */
public class EventDispatcher
{
	/**
	 * A game object by this name must exist in the scene to receive the messages; UnityBridge
	 * sends to it as well.
	 */
	public final static String	GAME_OBJECT = "TutoAds";
	
	/**
	 * The method name must match a method on the receiving game object.
	 */
	private static void send(String _method, String _message)
	{
		UnityPlayer.UnitySendMessage(GAME_OBJECT, _method, _message);
	}
	
	public static void staticError(String _message) { send("OnStaticError", _message); }
	public static void staticOpened() { send("OnStaticOpened", ""); }
	public static void staticClicked() { send("OnStaticClicked", ""); }
	public static void staticClosed() { send("OnStaticClosed", ""); }
	
	public static void videoError(String _message) { send("OnVideoError", _message); }
	public static void videoOpened() { send("OnVideoOpened", ""); }
	public static void videoClicked() { send("OnVideoClicked", ""); }
	public static void videoClosed() { send("OnVideoClosed", ""); }
	public static void videoCompleted() { send("OnVideoCompleted", ""); }
	
	public static void videoInterstitialError(String _message) { send("OnVideoInterstitialError", _message); }
	public static void videoInterstitialOpened() { send("OnVideoInterstitialOpened", ""); }
	public static void videoInterstitialClicked() { send("OnVideoInterstitialClicked", ""); }
	public static void videoInterstitialClosed() { send("OnVideoInterstitialClosed", ""); }
	
	public static void panelError(String _message) { send("OnPanelError", _message); }
	public static void panelOpened() { send("OnPanelOpened", ""); }
	public static void panelClicked() { send("OnPanelClicked", ""); }
	public static void panelClosed() { send("OnPanelClosed", ""); }
}
