/*
 * AsyncTask base class that logs an info message before and after each task's background work,
 * then keeps the default AsyncTask behaviour.
 */
package com.fenvivia.games.mylittlepiano.services.tasks;

import android.os.AsyncTask;
import android.util.Log;

public abstract class LoggingAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    @Override
    protected void onPostExecute(final Result result) {
        Log.i("", "on post");
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        Log.i("", "on pre");
        super.onPreExecute();
    }
}
