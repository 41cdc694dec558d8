/*
 * Sends debug messages to the Android log under a tag.
 */
package com.seltevel.utils;

import android.util.Log;

public class Logger
{
	public static void d(String _tag, String _message)
	{
		Log.d(_tag, _message);
	}
}
