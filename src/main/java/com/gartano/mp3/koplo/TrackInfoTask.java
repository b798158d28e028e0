package com.gartano.mp3.koplo;

import android.os.AsyncTask;

/**
 * A lookup for the track-info dialog. The screens keep the running one so the progress dialog's
 * cancel listener and onDestroy can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
