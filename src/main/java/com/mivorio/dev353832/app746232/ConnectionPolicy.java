/*
 * Checks that external storage is mounted before the cache is used.
 */
package com.mivorio.dev353832.app746232;

import android.os.Environment;

/**
 * Decides whether the audio cache can be used: its files live on the external storage, so
 * downloading into it and deleting from it need that storage mounted.
 */
public class ConnectionPolicy
	{
	public static boolean isAvailable()
		{
		// Any state other than mounted is false, including read-only mounts.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}
	}
