/* Stand-in for the IntelliJ Platform: a file was created. */
package com.intellij.openapi.vfs.newvfs.events;

public class VFileCreateEvent extends VFileEvent {
    public VFileCreateEvent(String path) {
        super(path);
    }
}
