package com.gartano.mp3.koplo;

final class TrackInfoLoadCallback implements RemoteTrackInfoLoader.LoadCallback {
	final Audio574446 activity;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio574446 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	/**
	 * Only error codes -3 and -1 keep the failed url in lastFailedUrl. Every error then shows
	 * the item without station info.
	 */
	@Override
	public final void onError(final String url, final int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastFailedUrl = url;
			break;
		default:
			break;
		}
		new EmptyTrackInfoRunnable(activity, item).run();
	}
}
