package com.mivorio.dev706301.app778554;

import android.widget.Toast;

final class Audio297079$19 implements Runnable {
    final Audio297079 this$0;

    Audio297079$19(Audio297079 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // On this failure path no track info fields change. The user only sees a toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
