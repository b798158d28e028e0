package com.gartano.mp3.koplo;

/** Fills the track info dialog with the received track info, if any. */
final class Audio574449$17
implements TrackInfoListener {
	final Audio574449 activity;
	final AudioItem item;
	
	Audio574449$17(
			Audio574449 audio574449, AudioItem audioitem) {
		activity = audio574449;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		// Removes dialog 3 before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTitleBlink();
		activity.trackInfoTitle = item.title;
		// A null trackinfo clears the fields, so values from an earlier track don't show.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		// The flag and the refresh come after the fields are set and before showDialog.
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoDialog();
		activity.showDialog(2);
	}
}
