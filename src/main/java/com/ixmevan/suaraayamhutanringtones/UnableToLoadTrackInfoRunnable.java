/*
 * When run, closes dialog 3 on the owning Audio482072 and shows unable_to_get_track_info as a long
 * toast.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.widget.Toast;

final class UnableToLoadTrackInfoRunnable implements Runnable {
    final Audio482072 owner;
    
    UnableToLoadTrackInfoRunnable(Audio482072 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
