/*
 * Stand-in for the IntelliJ Platform: a file or directory of the VFS. A directory caches its
 * children once loaded; refresh re-reads the disk for loaded directories and publishes the
 * differences as one batch of events on the application bus.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class VirtualFile {

    private final String myPath;
    private final boolean myDirectory;
    /** Null until loaded. */
    private List<VirtualFile> myChildren;

    VirtualFile(String path, boolean directory) {
        myPath = path;
        myDirectory = directory;
    }

    public String getPath() {
        return myPath;
    }

    public String getName() {
        return Paths.get(myPath).getFileName().toString();
    }

    public boolean isDirectory() {
        return myDirectory;
    }

    /** Loads the children from disk on the first call. */
    public synchronized VirtualFile[] getChildren() {
        if (myChildren == null && myDirectory) {
            myChildren = readChildren();
            LocalFileSystem.getInstance().watch(this);
        }
        return myChildren == null ? new VirtualFile[0] : myChildren.toArray(new VirtualFile[0]);
    }

    public void refresh(boolean asynchronous, boolean recursive) {
        if (asynchronous) {
            AppExecutorUtil.getAppScheduledExecutorService().execute(() -> refresh(false, recursive));
            return;
        }
        List<VFileEvent> events = new ArrayList<>();
        collectChanges(recursive, events);
        if (!events.isEmpty()) {
            ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(events);
        }
    }

    /**
     * Only creations and deletions are found, by comparing child lists; the platform's refresh
     * also reports content and property changes of files that stay.
     */
    private synchronized void collectChanges(boolean recursive, List<VFileEvent> events) {
        if (myChildren == null) return;
        List<VirtualFile> fresh = readChildren();
        for (VirtualFile old : myChildren) {
            if (fresh.contains(old)) continue;
            events.add(new VFileDeleteEvent(old.myPath));
            LocalFileSystem.getInstance().forget(old.myPath);
        }
        for (VirtualFile f : fresh) {
            if (!myChildren.contains(f)) events.add(new VFileCreateEvent(f.myPath));
        }
        myChildren = fresh;
        if (recursive) {
            for (VirtualFile child : fresh) child.collectChanges(true, events);
        }
    }

    private List<VirtualFile> readChildren() {
        List<VirtualFile> out = new ArrayList<>();
        try (Stream<Path> list = Files.list(Paths.get(myPath))) {
            list.sorted().forEach(p -> {
                VirtualFile f = LocalFileSystem.getInstance().findFileByPath(p.toString());
                if (f != null) out.add(f);
            });
        } catch (IOException ignore) {
            // a vanished directory has no children
        }
        return out;
    }
}
