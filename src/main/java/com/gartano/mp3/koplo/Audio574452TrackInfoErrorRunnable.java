/*
 * Closes the track-info progress dialog on the outer screen and tells the user with a long toast
 * that track information could not be fetched.
 */
package com.gartano.mp3.koplo;

import android.widget.Toast;

/**
 * Runnable to display an error to the user when unable to retrieve track information.
 */
final class Audio574452TrackInfoErrorRunnable implements Runnable {
    
    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast; no dialog is shown.
        outer.removeDialog(Audio574452.DIALOG_GETTING_TRACK_INFO);
        // Toast.makeText() needs outer as a Context and a thread with a Looper.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The screen this acts on; it is both the owner of the dialog and the toast's Context.
     */
    private final Audio574452 outer;

    Audio574452TrackInfoErrorRunnable(Audio574452 outer) {
        this.outer = outer;
    }
}
