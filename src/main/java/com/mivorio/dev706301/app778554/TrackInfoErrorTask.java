/*
 * Runnable that closes the getting-track-info dialog and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev706301.app778554;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio297065 owner;

    TrackInfoErrorTask(Audio297065 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(Audio297065.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
