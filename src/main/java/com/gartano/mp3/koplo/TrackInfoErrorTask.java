package com.gartano.mp3.koplo;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio574447 activity;
  TrackInfoErrorTask(Audio574447 activity) {
    this.activity = activity;
  }
  @Override
  public final void run() {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
