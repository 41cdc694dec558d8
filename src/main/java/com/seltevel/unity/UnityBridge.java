package com.seltevel.unity;

import com.seltevel.events.EventDispatcher;
import com.unity3d.player.UnityPlayer;

/**
 * Requests sent from the library to the game.
 */
public class UnityBridge
{
	public static void requestProductionAppId()
	{
		UnityPlayer.UnitySendMessage(EventDispatcher.GAME_OBJECT, "RequestProductionAppId", "");
	}
}
