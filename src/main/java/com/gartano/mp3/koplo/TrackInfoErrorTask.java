/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying track info
 * could not be obtained.
 */
package com.gartano.mp3.koplo;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio574447 activity;
  TrackInfoErrorTask(Audio574447 activity) {
    this.activity = activity;
  }
  @Override
  public final void run() {
    activity.removeDialog(Audio574447.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
