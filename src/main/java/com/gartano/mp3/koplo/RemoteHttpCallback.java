/*
 * Passes a RemoteTrackInfoLoader result to the activity, together with the item the lookup was
 * for. Both outcomes end in showTrackInfo, so the dialog appears even when the lookup fails.
 */
package com.gartano.mp3.koplo;

/**
 * Remote lookup callback of Audio574445: shows the station info, or on an error the item without
 * station info.
 */
final class RemoteHttpCallback implements RemoteTrackInfoLoader.LoadCallback {
    private final Audio574445 activity;
    private final AudioItem item;

    RemoteHttpCallback(Audio574445 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // These codes mean the url never gives station info, so later lookups skip it.
        if (code == -1 || code == -3) {
            // Code -2, a failed connection, is not recorded, so a later lookup of the same url
            // tries again.
            activity.lastFailedUrl = url;
        }
        activity.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
