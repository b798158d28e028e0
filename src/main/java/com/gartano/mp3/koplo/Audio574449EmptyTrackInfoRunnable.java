/*
 * Opens the track info dialog on Audio574449 for an item that has no metadata to show. It removes
 * the progress dialog, writes the item's own text into the activity's trackInfo fields and shows
 * dialog 2, each call starting over from the same empty state.
 */
package com.gartano.mp3.koplo;

/** Shows the track info dialog with only the item's title and description. */
final class Audio574449EmptyTrackInfoRunnable implements Runnable {
	final Audio574449 activity;
	final AudioItem item;
	
	Audio574449EmptyTrackInfoRunnable(Audio574449 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Every info field except the title and description is cleared, so an earlier track's
		// values can't remain.
		activity.removeDialog(Audio574449.DIALOG_GETTING_TRACK_INFO);
		activity.resetTitleBlink();
		// Unlike the listener path, the refresh here runs before the fields are changed.
		activity.refreshTrackInfoDialog();
		// The title and description come from the item itself, since there are no tags behind
		// them.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset returns to zero, so the dialog opens at the top of the new text.
		activity.resetTrackInfoScroll();
		// Set just before showDialog, so the activity treats the dialog as showing while it is
		// prepared.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio574449.DIALOG_TRACK_INFO);
	}
}
