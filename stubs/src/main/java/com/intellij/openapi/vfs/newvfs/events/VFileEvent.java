/* Stand-in for the IntelliJ Platform: one change to the VFS, at a path. */
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFileEvent {

    private final String myPath;

    protected VFileEvent(String path) {
        myPath = path;
    }

    public String getPath() {
        return myPath;
    }
}
