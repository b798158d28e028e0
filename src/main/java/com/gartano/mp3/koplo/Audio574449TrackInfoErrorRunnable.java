/*
 * Holds only the activity, so the same two steps can be run directly from a load callback or
 * posted to a handler.
 */
package com.gartano.mp3.koplo;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be fetched. */
final class Audio574449TrackInfoErrorRunnable implements Runnable {
	final Audio574449 activity;
	
	Audio574449TrackInfoErrorRunnable(Audio574449 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before the message is shown.
		activity.removeDialog(Audio574449.DIALOG_GETTING_TRACK_INFO);
		// A new long toast is built on every run, so repeated failures each show their own
		// message.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
