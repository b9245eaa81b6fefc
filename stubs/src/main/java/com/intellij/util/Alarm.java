/* Stand-in for the IntelliJ Platform: runs each request once, after its delay, on a pooled thread. */
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.TimeUnit;

public class Alarm {

    public enum ThreadToUse { POOLED_THREAD }

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    }

    public void addRequest(Runnable request, long delayMillis) {
        AppExecutorUtil.getAppScheduledExecutorService().schedule(request, delayMillis, TimeUnit.MILLISECONDS);
    }
}
