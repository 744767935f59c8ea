/*
 * Failure path for Audio264075's track info request; it must run on the UI thread because it
 * touches dialogs and a toast.
 */
package com.mivorio.dev353832.app746232;

import android.widget.Toast;

final class Audio264075_TrackInfoErrorRunnable implements Runnable {
    final Audio264075 audio;

    Audio264075_TrackInfoErrorRunnable(Audio264075 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed and a long toast reports that track info could not be fetched.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
