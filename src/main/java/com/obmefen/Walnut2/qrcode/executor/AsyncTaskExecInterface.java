/*
 * Declares one generic method that runs an AsyncTask with arguments of its first type parameter.
 */
package com.obmefen.Walnut2.qrcode.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {

    <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
