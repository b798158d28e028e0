package com.gartano.mp3.koplo;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio574446 activity;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio574446 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Same result as TrackInfoDialogListener with no TrackInfo: only title and description are
	 * set. Here dropTrackInfoDialog() runs before the fields are filled.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio574446.DIALOG_GETTING_TRACK_INFO);
		activity.clearRunningTask();
		activity.dropTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio574446.DIALOG_TRACK_INFO);
	}
}
