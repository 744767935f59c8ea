/*
 * When run, closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev353832.app746232;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio264073 owner;

	TrackInfoErrorRunnable(Audio264073 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio264073.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
