package com.mivorio.dev353832.app746232;

import android.widget.Toast;

/**
 * Replaces the progress dialog with a long toast saying track info is unavailable. A toast needs a
 * thread with a Looper.
 */
final class Audio264072_TrackInfoErrorRunnable implements Runnable {
    Audio264072_TrackInfoErrorRunnable(Audio264072 audio) {
      this.audio = audio;
    }
    @Override
    public final void run() {
      audio.removeDialog(Audio264072.DLG_TRACK_INFO_PROGRESS);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    private final Audio264072 audio;
}
