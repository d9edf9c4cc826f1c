/*
 * Posted when track info cannot be shown: it removes dialog 3 and shows a long toast with the
 * owner as Context.
 */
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
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
