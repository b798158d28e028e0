package com.gartano.mp3.koplo;

/**
 * Shows the loaded track info, or the error toast, keeping the returned text for the error codes -1
 * and -3.
 */
final class Audio574449$16
implements RemoteTrackInfoLoader.LoadCallback {
	/**
	 * Callback for a remote track info load. It keeps a reference to the activity and the item.
	 */
	final Audio574449 activity;
	final AudioItem item;
	
	Audio574449$16(
			Audio574449 audio574449, AudioItem audioitem) {
		activity = audio574449;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		activity.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 store the text in lastHtml; every other code is dropped.
		switch (i) {
		case -1:
		case -3:
			activity.lastHtml = s;
			break;
		default:
			break;
		}
		new Audio574449$19(activity).run();
	}
}
