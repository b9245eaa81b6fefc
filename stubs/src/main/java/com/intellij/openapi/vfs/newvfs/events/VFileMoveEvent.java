/* Stand-in for the IntelliJ Platform: a file was moved. */
package com.intellij.openapi.vfs.newvfs.events;

public class VFileMoveEvent extends VFileEvent {
    public VFileMoveEvent(String path) {
        super(path);
    }
}
