package com.gartano.mp3.koplo;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio574446 activity;
	final AudioItem item;

	TrackInfoDialogListener(final Audio574446 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the track-info fields before showDialog(2), so the rebuilt dialog shows the new values.
	 * A null trackInfo leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(Audio574446.DIALOG_GETTING_TRACK_INFO);
		activity.clearRunningTask();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.dropTrackInfoDialog();
		activity.showDialog(Audio574446.DIALOG_TRACK_INFO);
	}
}
