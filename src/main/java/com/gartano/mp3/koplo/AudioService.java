package com.gartano.mp3.koplo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist (skeleton: being written by the AudioService issue).
 */
public class AudioService extends Service {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
