/*
 * Passes the interface class and a new DefaultAsyncTaskExecInterface to the PlatformSupportManager
 * constructor.
 */
package com.obmefen.Walnut2.qrcode.executor;

public final class AsyncTaskExecManager extends PlatformSupportManager<AsyncTaskExecInterface> {
    public AsyncTaskExecManager() {
        super(AsyncTaskExecInterface.class, new DefaultAsyncTaskExecInterface());
    }
}
