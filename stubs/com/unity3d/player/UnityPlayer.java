package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the game provides at run time. It prints and
 * keeps each message sent to the game, so a run can see what the game received.
 */
public class UnityPlayer
{
	public static final List<String> messages = new CopyOnWriteArrayList<>();
	
	public static void UnitySendMessage(String _game_object, String _method, String _message)
	{
		String line = _game_object + "." + _method + "(" + _message + ")";
		System.out.println("[unity] " + line);
		messages.add(line);
	}
}
