package com.gartano.mp3.koplo;

/**
 * Shows the track info dialog without details from a track info lookup.
 */
final class TrackInfoFallbackRunnable implements Runnable {

  private final Audio574450 owner;

  private final AudioItem item;

  TrackInfoFallbackRunnable(Audio574450 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Gives the same result as TrackInfoReadyListener with null info, except that
    // dropTrackInfoDialog() runs before the fields are set.
    owner.removeDialog(Audio574450.DIALOG_GETTING_TRACK_INFO);
    owner.unregisterTrackInfoListener();
    owner.dropTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio574450.DIALOG_TRACK_INFO);
  }
}
