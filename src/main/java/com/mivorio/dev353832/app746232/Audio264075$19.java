package com.mivorio.dev353832.app746232;

import android.widget.Toast;

final class Audio264075$19 implements Runnable {
    final Audio264075 this$0;

    Audio264075$19(Audio264075 audio264075) {
        this$0 = audio264075;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed and a long toast (duration 1) reports that track info could not be
        // fetched.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
