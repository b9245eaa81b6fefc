/* Stand-in for the IntelliJ Platform: a project opened from a folder. */
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

public class Project implements Disposable {

    private final String myBasePath;
    private final MessageBus myMessageBus = new MessageBus();
    private volatile boolean myDisposed;

    Project(String basePath) {
        myBasePath = basePath;
    }

    public String getName() {
        return myBasePath.substring(myBasePath.lastIndexOf('/') + 1);
    }

    /** Absolute, '/'-separated, with no trailing slash. */
    public String getBasePath() {
        return myBasePath;
    }

    public boolean isDisposed() {
        return myDisposed;
    }

    public MessageBus getMessageBus() {
        return myMessageBus;
    }

    @Override
    public void dispose() {
        myDisposed = true;
    }
}
