package com.gartano.mp3.koplo;

/**
 * Passes a result for this item to the activity. Errors only record their text, for two codes, and
 * show nothing.
 */
final class TrackInfoLoadCallback implements ResultLoader.LoadCallback {
  
  final AudioItem item;
  final Audio574447 activity;

  TrackInfoLoadCallback(Audio574447 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(Result result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only these error codes keep the returned text.
    if (code != -3 && code != -1) {
      return;
    }
    activity.lastBadHtml = html;
  }
}
