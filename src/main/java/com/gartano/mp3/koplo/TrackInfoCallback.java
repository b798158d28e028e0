/*
 * Runs when a tag lookup ends and moves its results into the activity's dialog fields before
 * showing the dialog.
 */
package com.gartano.mp3.koplo;

/**
 * Tag callback of Audio574445: swaps dialog 3 for dialog 2 with the item's title and description
 * and the tags read. A null trackInfo leaves artist, album and year empty.
 */
final class TrackInfoCallback implements TrackInfoListener {
    private final Audio574445 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio574445 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog goes first and the pending task and item are cleared, so the cancel
        // listener and onDestroy no longer target a finished lookup.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        activity.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        activity.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // removeDialog drops any cached dialog 2, so showDialog calls onCreateDialog again instead
        // of reusing the earlier instance.
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
