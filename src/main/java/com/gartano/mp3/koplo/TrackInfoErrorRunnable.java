/*
 * Closes the getting-track-info dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.gartano.mp3.koplo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio574446 activity;

    TrackInfoErrorRunnable(final Audio574446 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio574446.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
