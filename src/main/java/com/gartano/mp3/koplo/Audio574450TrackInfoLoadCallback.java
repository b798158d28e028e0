/*
 * Passes the outcome of one RemoteTrackInfoLoader request for item to owner. onResult hands the
 * ShoutcastInfo straight to showIcyTrackInfo. onError records url in owner.lastErrorPage for codes
 * -3 and -1, then runs the error runnable in place, which closes dialog 3 and shows the failure
 * toast.
 */
package com.gartano.mp3.koplo;

/**
 * Passes a finished remote lookup for item to owner. An error shows the error toast and records its
 * url, only for the codes below.
 */
final class Audio574450TrackInfoLoadCallback implements RemoteTrackInfoLoader.LoadCallback {
  private final Audio574450 owner;

  private final AudioItem item;

  Audio574450TrackInfoLoadCallback(Audio574450 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final ShoutcastInfo info) {
    owner.showIcyTrackInfo(item, info);
  }

  @Override
  public final void onError(final String url, final int responseCode) {
    // Only these two error codes remember the page
    switch (responseCode) {
      case -3:
      case -1:
        // Any other code leaves lastErrorPage unchanged.
        owner.lastErrorPage = url;
        break;
      default:
        break;
    }
    new Audio574450TrackInfoErrorRunnable(owner).run();
  }
}
