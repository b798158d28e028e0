/*
 * Takes the TrackInfo from a metadata task for one item. It removes Audio574449's progress dialog,
 * copies the tags together with the item's title and description into the activity's trackInfo
 * fields, and then shows the track info dialog. The activity's fields are the only shared state,
 * so each call overwrites whatever an earlier track left there.
 */
package com.gartano.mp3.koplo;

/** Fills the track info dialog with the received track info, if any. */
final class Audio574449TrackInfoReadyListener implements TrackInfoListener {
	final Audio574449 activity;
	final AudioItem item;
	
	Audio574449TrackInfoReadyListener(Audio574449 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Removes dialog 3 before dialog 2 is shown.
		activity.removeDialog(Audio574449.DIALOG_GETTING_TRACK_INFO);
		activity.resetTitleBlink();
		// The title always comes from the item, never from the tags.
		activity.trackInfoTitle = item.title;
		// A null trackInfo clears the fields, so values from an earlier track don't show.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared on this path.
		activity.trackInfoShoutcast = "";
		// The description also comes from the item, whatever the tags hold.
		activity.trackInfoDescription = item.description;
		// The scroll offset returns to zero, so a new track's text opens at the top.
		activity.resetTrackInfoScroll();
		// The flag and the refresh come after the fields are set and before showDialog.
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoDialog();
		activity.showDialog(Audio574449.DIALOG_TRACK_INFO);
	}
}
