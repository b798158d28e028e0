/*
 * Ends a failed track-info lookup on owner: run closes dialog 3, then shows a long toast with the
 * unable_to_get_track_info text, using owner as the Context.
 */
package com.gartano.mp3.koplo;

import android.widget.Toast;

/*
 * Error message in track info process.
 */
final class Audio574450TrackInfoErrorRunnable implements Runnable {

  private final Audio574450 owner;

  Audio574450TrackInfoErrorRunnable(Audio574450 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Only dialog 3 is closed. unregisterTrackInfoListener() is not called here, and no track info
    // field changes.
    owner.removeDialog(Audio574450.DIALOG_GETTING_TRACK_INFO);

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
