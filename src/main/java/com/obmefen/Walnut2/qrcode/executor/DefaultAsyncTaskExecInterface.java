/*
 * Runs each task on AsyncTask's shared thread pool, so tasks may run in parallel, not one after
 * another.
 */
package com.obmefen.Walnut2.qrcode.executor;

import android.os.AsyncTask;

public final class DefaultAsyncTaskExecInterface implements AsyncTaskExecInterface {

    @Override
    public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }
}
