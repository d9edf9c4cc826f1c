/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev706301.app778554;

import android.widget.Toast;

final class Audio297099UnableToastRunnable implements Runnable {
    final Audio297099 audio;

    Audio297099UnableToastRunnable(Audio297099 audioService) {
        audio = audioService;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
