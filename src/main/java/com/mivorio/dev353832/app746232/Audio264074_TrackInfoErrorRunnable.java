/*
 * Failure path for Audio264074's track info request: the progress dialog is removed and a long
 * toast reports that no info could be fetched.
 */
package com.mivorio.dev353832.app746232;

import android.widget.Toast;

final class Audio264074_TrackInfoErrorRunnable implements Runnable {
    final Audio264074 owner;

    Audio264074_TrackInfoErrorRunnable(Audio264074 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio264074.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
