package com.elnovan.melbourne;

import android.os.AsyncTask;

/**
 * Base of the background lookups that fill a station's track-info dialog; the station holds the
 * running one so it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
