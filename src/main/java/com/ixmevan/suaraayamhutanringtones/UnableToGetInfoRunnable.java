package com.ixmevan.suaraayamhutanringtones;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio482070 outer;

	UnableToGetInfoRunnable(Audio482070 audio482070) {
		this.outer = audio482070;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast. The track info fields are left untouched.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
