/*
 * Routes a RemoteTrackInfoLoader outcome for one item back to Audio574447. A result goes straight
 * to showTrackInfo; an error runs TrackInfoErrorTask at once and then, for codes -1 and -3 only,
 * stores the url in lastFailedUrl.
 */
package com.gartano.mp3.koplo;

/**
 * Passes a result for this item to the activity. Errors record their url, for two codes, and
 * show the error toast.
 */
final class Audio574447TrackInfoLoadCallback implements RemoteTrackInfoLoader.LoadCallback {
  
  final AudioItem item;
  final Audio574447 activity;

  Audio574447TrackInfoLoadCallback(Audio574447 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Run directly rather than posted, so it executes on whichever thread delivers onError.
    new TrackInfoErrorTask(activity).run();
    // Only these error codes keep the url.
    if (code != -3 && code != -1) {
      return;
    }
    // Any other code leaves the previously stored url unchanged.
    activity.lastFailedUrl = url;
  }
}
