/*
 * An immutable holder for one parsed status page: the six counts come from the page's integer
 * fields in order, and the song title is kept unparsed. EMPTY stands for no station info, with
 * every count 0 and an empty title.
 */
package com.gartano.mp3.koplo;

/**
 * Stream-server statistics of a live item, read by RemoteTrackInfoLoader from the server's
 * status page (/7.html: current listeners, status, peak, max, unique listeners, bitrate, song title).
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private and read through getTitle; the loader passes the page's seventh field untrimmed,
     * commas included.
     */
    private final String title;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The shared "no station info" instance; callers compare it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The station's current song title, never null. */
    String getTitle() {
        return title;
    }
}
