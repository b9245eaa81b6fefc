/* Stand-in for the IntelliJ Platform: the application's pool of daemon threads. */
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AppExecutorUtil {

    private static final ScheduledExecutorService ourService = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "pooled thread");
        t.setDaemon(true);
        return t;
    });

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return ourService;
    }
}
