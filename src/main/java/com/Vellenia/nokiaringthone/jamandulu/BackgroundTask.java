package com.Vellenia.nokiaringthone.jamandulu;

import android.os.AsyncTask;

/** A task that fetches a track's info off the main thread; a screen keeps it to cancel it. */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
