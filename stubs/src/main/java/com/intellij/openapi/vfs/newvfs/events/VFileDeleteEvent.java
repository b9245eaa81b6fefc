/* Stand-in for the IntelliJ Platform: a file was deleted. */
package com.intellij.openapi.vfs.newvfs.events;

public class VFileDeleteEvent extends VFileEvent {
    public VFileDeleteEvent(String path) {
        super(path);
    }
}
