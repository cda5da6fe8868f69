/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.widget.Toast;

final class TrackInfoErrorRunnableAudio482073 implements Runnable {

    final Audio482073 audio;

    TrackInfoErrorRunnableAudio482073(Audio482073 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
