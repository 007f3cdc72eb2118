// Stand-in for the async library's PoolAsyncTask (not the real library): runs doInBackground on a shared pool, onPostExecute on the main looper.
package com.avazu.lib.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PoolAsyncTask<Params, Progress, Result> {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final PoolAsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
