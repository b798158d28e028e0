/*
 * Runnable that replaces the getting-track-info dialog with the track info dialog for one item,
 * taking title and description from the item.
 */
package com.gartano.mp3.koplo;

final class ShowTrackInfoTask implements Runnable {
  final AudioItem item;
  final Audio574447 activity;

  ShowTrackInfoTask(Audio574447 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio574447.DIALOG_GETTING_TRACK_INFO);
    this.activity.resetTrackInfo();
    this.activity.dismissPreviousTrackInfo();

    this.activity.trackInfoTitle = item.title;
    // Nothing is fetched here, so artist, album, year and shoutcast are set to empty strings.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.resetTrackInfoScroll();

    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio574447.DIALOG_TRACK_INFO);
  }
}
