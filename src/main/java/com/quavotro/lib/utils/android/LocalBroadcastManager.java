/*
 * Hands out one shared instance, created on the first getInstance call and kept in a static field.
 */
package com.quavotro.lib.utils.android;

import android.content.Intent;

public class LocalBroadcastManager
{
	private static LocalBroadcastManager instance;

	public static LocalBroadcastManager getInstance()
	{
		if(instance == null)
			instance = new LocalBroadcastManager();
		return instance;
	}

	/** Does nothing. */
	public void sendBroadcast(Intent intent)
	{

	}
}
