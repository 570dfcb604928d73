package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

final class Audio585743$19 implements Runnable {
    final Audio585743 this$0;

    Audio585743$19(Audio585743 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
