/*
 * Failure path for the Audio264069 screen's track info request: it drops the progress dialog and
 * shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev353832.app746232;

import android.widget.Toast;

final class Audio264069_TrackInfoErrorRunnable implements Runnable {
	final Audio264069 activity;

	Audio264069_TrackInfoErrorRunnable(Audio264069 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio264069.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
