/*
 * Stand-in for the IntelliJ Platform: one VirtualFile per existing path, and a file watcher. As the
 * IDE's does, the watcher follows the directories whose children are loaded and refreshes one when
 * something in it is created or deleted.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem {

    private static final Logger LOG = Logger.getInstance(LocalFileSystem.class);
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private final Map<String, VirtualFile> myFiles = new ConcurrentHashMap<>();
    private WatchService myWatcher;

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /** The one VirtualFile for an existing path; null for a missing one. */
    public VirtualFile findFileByPath(String path) {
        Path p = Paths.get(path).toAbsolutePath().normalize();
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return null;
        return myFiles.computeIfAbsent(p.toString(), k -> new VirtualFile(k, Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)));
    }

    /** Drops a deleted file and everything under it. */
    void forget(String path) {
        myFiles.keySet().removeIf(k -> k.equals(path) || k.startsWith(path + "/"));
    }

    /** Starts watching a directory whose children were just loaded. */
    synchronized void watch(VirtualFile dir) {
        try {
            if (myWatcher == null) {
                myWatcher = FileSystems.getDefault().newWatchService();
                Thread t = new Thread(this::watchLoop, "file watcher");
                t.setDaemon(true);
                t.start();
            }
            Paths.get(dir.getPath()).register(myWatcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
        } catch (IOException e) {
            LOG.warn("cannot watch " + dir.getPath() + ": " + e);
        }
    }

    private void watchLoop() {
        while (true) {
            try {
                WatchKey key = myWatcher.take();
                key.pollEvents();
                VirtualFile dir = findFileByPath(key.watchable().toString());
                if (dir != null) dir.refresh(false, false);
                key.reset();
            } catch (Throwable t) {
                LOG.warn("file watcher: " + t);
            }
        }
    }
}
