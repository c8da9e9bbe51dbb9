/*
 * AsyncTask wrapper that runs a callback's blocking read loop on a background thread and returns
 * no result.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.os.AsyncTask;

public class SocketReadTask extends AsyncTask<Void, Void, Void> {

    private ReadLoopCallback callback;

    public SocketReadTask(ReadLoopCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void[] objects) {
        // With a null callback the task ends at once.
        if (callback != null) {
            callback.readLoop();
        }
        return null;
    }

    public interface ReadLoopCallback {
        void readLoop();
    }
}
