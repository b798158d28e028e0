/*
 * Shows the track-info dialog for the stored item with only its title and description, leaving the
 * artist, album, year and Shoutcast fields empty.
 */
package com.gartano.mp3.koplo;

/**
 * Runnable to display a dialog to the user with information about the current track.
 */
final class TrackInfoDialogRunnable implements Runnable {
    
    @Override
    public final void run() {
        outer.removeDialog(Audio574452.DIALOG_GETTING_TRACK_INFO);
        outer.clearRunningTask();
        // Unlike TrackInfoDialogCallback, this drops the old dialog before filling the fields
        // rather than just before showDialog.
        outer.dropTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio574452.DIALOG_TRACK_INFO);
    }

    private final Audio574452 outer;
    private final AudioItem item;

    TrackInfoDialogRunnable(Audio574452 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
