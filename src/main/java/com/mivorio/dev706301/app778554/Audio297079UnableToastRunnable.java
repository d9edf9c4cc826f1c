/*
 * Posted when track info cannot be obtained: it removes the fetch dialog and shows a long toast,
 * using the owner as the toast's Context.
 */
package com.mivorio.dev706301.app778554;

import android.widget.Toast;

final class Audio297079UnableToastRunnable implements Runnable {
    final Audio297079 owner;

    Audio297079UnableToastRunnable(Audio297079 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // On this failure path no track info fields change. The user only sees a toast.
        owner.removeDialog(Audio297079.FETCH_METADATA_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
