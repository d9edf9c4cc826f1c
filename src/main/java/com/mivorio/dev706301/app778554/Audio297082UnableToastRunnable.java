package com.mivorio.dev706301.app778554;

import android.widget.Toast;

final class Audio297082UnableToastRunnable
        implements Runnable {
    final Audio297082 owner;

    Audio297082UnableToastRunnable(Audio297082 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
