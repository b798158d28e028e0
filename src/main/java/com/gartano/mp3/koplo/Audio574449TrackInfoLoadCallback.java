/*
 * Connects RemoteTrackInfoLoader to Audio574449 for one item. A result goes to showTrackInfo. An
 * error first records the url, then runs Audio574449TrackInfoErrorRunnable directly on the thread
 * that called onError.
 */
package com.gartano.mp3.koplo;

/**
 * Shows the loaded track info, or the error toast, keeping the failed url for the error codes -1
 * and -3.
 */
final class Audio574449TrackInfoLoadCallback implements RemoteTrackInfoLoader.LoadCallback {
	/**
	 * Callback for a remote track info load. It keeps a reference to the activity and the item.
	 */
	final Audio574449 activity;
	/**
	 * The item the lookup was started for; it is passed back with the result.
	 */
	final AudioItem item;
	
	Audio574449TrackInfoLoadCallback(Audio574449 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 store the url in lastFailedUrl; every other code is dropped.
		switch (code) {
		case -1:
		case -3:
			activity.lastFailedUrl = url;
			break;
		default:
			break;
		}
		// Runs after lastFailedUrl is written, so the url is stored before the progress dialog is
		// removed.
		new Audio574449TrackInfoErrorRunnable(activity).run();
	}
}
