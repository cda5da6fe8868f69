/*
 * Runnable that reports a failed track-info lookup, using its owner both to remove the dialog and
 * as the toast's Context.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    TrackInfoErrorRunnable(Audio482069 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Removes dialog 3, then shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio482069 owner;
}
