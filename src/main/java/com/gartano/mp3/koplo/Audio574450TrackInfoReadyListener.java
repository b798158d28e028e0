/*
 * Handles a finished TrackInfo load for item on owner. It closes dialog 3 and unregisters the
 * listener through owner. It copies the item's title and description and the info's artist, album
 * and year into owner's fields, and blanks the shoutcast text. Then it reopens dialog 2 from a new
 * instance.
 */
package com.gartano.mp3.koplo;

/**
 * Fills owner's track info fields for item, then shows dialog 2 in place of dialog 3.
 */
final class Audio574450TrackInfoReadyListener implements TrackInfoListener {
  private final Audio574450 owner;

  private final AudioItem item;

  Audio574450TrackInfoReadyListener(Audio574450 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo info) {
    owner.removeDialog(Audio574450.DIALOG_GETTING_TRACK_INFO);
    owner.unregisterTrackInfoListener();

    owner.trackInfoTitle = item.title;
    // A null info blanks artist, album and year rather than keeping the previous track's values.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Every field is set first, so the rebuilt dialog shows this item and not the previous one.
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    // removeDialog discards the cached dialog 2, so the showDialog call below creates and prepares
    // it again.
    owner.dropTrackInfoDialog();
    owner.showDialog(Audio574450.DIALOG_TRACK_INFO);
  }
}
