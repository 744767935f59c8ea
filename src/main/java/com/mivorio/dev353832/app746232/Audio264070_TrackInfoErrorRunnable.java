/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; Toast needs a thread
 * with a Looper.
 */
package com.mivorio.dev353832.app746232;

import android.widget.Toast;

final class Audio264070_TrackInfoErrorRunnable implements Runnable {
    Audio264070_TrackInfoErrorRunnable(Audio264070 audio) {
      this.audio = audio;
    }
    @Override
    public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    private final Audio264070 audio;
}
