/*
 * Fills the owner's track-info fields from a loaded TrackInfo and the stored item, then removes
 * the progress dialog and shows the track-info dialog in its place.
 */
package com.gartano.mp3.koplo;

/**
 * Callback to display a dialog to the user with information about the current track.
 */
final class TrackInfoDialogCallback implements TrackInfoListener {
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(Audio574452.DIALOG_GETTING_TRACK_INFO);
        outer.clearRunningTask();
        outer.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, the same values
        // TrackInfoDialogRunnable uses.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Title and description always come from the item, and the Shoutcast field is always
        // cleared here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.dropTrackInfoDialog();
        outer.showDialog(Audio574452.DIALOG_TRACK_INFO);
    }

    private final Audio574452 outer;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio574452 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
