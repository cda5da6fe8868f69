package com.ixmevan.suaraayamhutanringtones;

import android.widget.Toast;

/**
 * Closes the track-info wait dialog and shows a long toast saying the track info could not be
 * fetched.
 */
final class UnableToGetInfoRunnable implements Runnable {
	final Audio482070 owner;

	UnableToGetInfoRunnable(Audio482070 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio482070.DIALOG_WAIT_FOR_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
