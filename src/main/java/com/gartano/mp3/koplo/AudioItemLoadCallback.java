/*
 * Passes the outcome of a remote track-info load to the owning Audio574452: a result is shown for
 * the stored item, and an error runs the error runnable.
 */
package com.gartano.mp3.koplo;

/**
 * Callback for loading information for an {@link AudioItem}.
 */
final class AudioItemLoadCallback implements RemoteTrackInfoLoader.LoadCallback {
    
    @Override
    public final void onResult(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorId) {
        // Only error ids -3 and -1 record the URL; every other id goes straight to the error
        // runnable.
        switch (errorId) {
            //FALLTHROUGH
            case -3:
            case -1:
                // Remember the URL that failed.
                outer.lastFailedUrl = url;
                break;
        }
        new Audio574452TrackInfoErrorRunnable(outer).run();
    }

    private final Audio574452 outer;
    private final AudioItem item;

    AudioItemLoadCallback(Audio574452 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
