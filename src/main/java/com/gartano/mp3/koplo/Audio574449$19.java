package com.gartano.mp3.koplo;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be fetched. */
final class Audio574449$19
implements Runnable {
	final Audio574449 activity;
	
	Audio574449$19(
			Audio574449 audio574449) {
		activity = audio574449;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before the message is shown.
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
