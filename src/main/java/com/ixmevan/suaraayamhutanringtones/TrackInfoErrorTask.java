/*
 * A Runnable that removes dialog 3 from its owner and shows a long toast saying track info is
 * unavailable.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio482071 owner;

	TrackInfoErrorTask(Audio482071 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
