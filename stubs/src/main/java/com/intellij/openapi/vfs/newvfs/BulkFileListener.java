/* Stand-in for the IntelliJ Platform: receives each batch of VFS changes once it is applied. */
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

public interface BulkFileListener {
    default void after(List<? extends VFileEvent> events) {
    }
}
