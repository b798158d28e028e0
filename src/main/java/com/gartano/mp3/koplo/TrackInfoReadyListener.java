/*
 * Receives track info loaded for one item, closes the progress dialog, fills the activity's track
 * info fields from the item and the info, then shows the track info dialog.
 */
package com.gartano.mp3.koplo;

final class TrackInfoReadyListener implements TrackInfoListener {
  final AudioItem item;
  final Audio574447 activity;
  TrackInfoReadyListener(Audio574447 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    activity.removeDialog(Audio574447.DIALOG_GETTING_TRACK_INFO);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year set to empty strings.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();

    activity.showingTrackInfo = true;
    activity.dismissPreviousTrackInfo();
    activity.showDialog(Audio574447.DIALOG_TRACK_INFO);
  }
}
