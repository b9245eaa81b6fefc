/*
 * Polls project directories for modification-time changes on one low-priority daemon thread and
 * turns detected changes into VFS refreshes followed by a project tree refresh. start schedules
 * tick at the configured interval. tick visits every open project, and checkProject keeps one
 * DirState per project base path: the first pass walks the watch roots to record a directory list
 * and baseline mtimes, and later passes compare against it. reconfigure discards the executor and
 * all per-project state, so polling restarts from the current settings.
 */
package com.pelvedex.ide;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background directory poller.
 *
 * At a fixed interval we walk the configured watch directories and record each
 * directory's mtime. When an mtime changes we ask IDEA to refresh the changed
 * directories, which in turn triggers a ProjectView tree refresh.
 *
 * All work is read-only filesystem stat + VFS refresh. No writes.
 */
public class ThaPoller {

    private static final Logger LOG = Logger.getInstance(ThaPoller.class);
    private static final ThaPoller INSTANCE = new ThaPoller();

    /**
     * Upper bound on directories collected per project; once it is reached, the remaining subtrees
     * are not watched at all.
     */
    private static final int MAX_DIRS = 3000;

    private ScheduledExecutorService myExec;
    private int myInterval = -1;

    /**
     * Keyed by project base path. Each executor's ticks keep to the map that was current when it
     * started, and reconfigure swaps in a fresh one, so a tick still running on a discarded
     * executor cannot touch the new poller's state.
     */
    private volatile Map<String, DirState> myStates = new ConcurrentHashMap<>();

    /**
     * Directory list and baseline mtimes for one project; needRescan makes the next check rebuild
     * the list, keeping the baselines of directories already listed, instead of comparing, and
     * lastRefreshAt throttles refreshes.
     */
    private static class DirState {
        List<Path> dirs = new ArrayList<>();
        Map<Path, Long> mtimes = new HashMap<>();
        boolean needRescan = true;
        long lastRefreshAt = 0;
    }

    public static ThaPoller getInstance() {
        return INSTANCE;
    }

    private ThaPoller() {}

    /** Reconfigure (watchDirs / ignoredNames / interval changed via settings). */
    public void reconfigure() {
        synchronized (this) {
            if (myExec != null) {
                myExec.shutdownNow();
                myExec = null;
            }
            // With a fresh state map, the first tick after a restart only records baselines and
            // reports no change.
            myStates = new ConcurrentHashMap<>();
            myInterval = -1;
        }
        start();
        // settings may have just flipped to enabled, kick an immediate refresh
        if (ThaSettings.getInstance().isAutoRefresh() || ThaSettings.getInstance().isPollRefresh()) {
            for (Project p : ProjectManager.getInstance().getOpenProjects()) {
                VirtualFileManager.getInstance().asyncRefresh(() -> ThaRefreshListener.refresh(p, "settings/apply"));
            }
        }
    }

    public synchronized void start() {
        if (!ThaSettings.getInstance().isPollRefresh()) return;
        int ms = ThaSettings.getInstance().getPollIntervalMs();
        // A running executor with the same interval is kept, so calls from every project startup
        // leave a single poller in place.
        if (myExec != null && myInterval == ms && !myExec.isShutdown()) return;
        if (myExec != null) myExec.shutdownNow();
        myInterval = ms;
        myExec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tha-tree-poller");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        // Fixed delay: the first tick runs one interval after scheduling, and each later tick
        // starts one interval after the previous one finished, so ticks never overlap.
        Map<String, DirState> states = myStates;
        myExec.scheduleWithFixedDelay(() -> tick(states), ms, ms, TimeUnit.MILLISECONDS);
        LOG.info("[tha] poller started interval=" + ms + "ms watchDirs=" + String.join(",", ThaSettings.getInstance().getWatchDirs()));
    }

    private void tick(Map<String, DirState> states) {
        if (!ThaSettings.getInstance().isPollRefresh()) return;
        // The outer catch matters: an exception escaping a scheduleWithFixedDelay task cancels
        // every later run.
        try {
            Project[] opened = ProjectManager.getInstance().getOpenProjects();
            // Base paths seen this tick; state under any other key is dropped after the loop, so a
            // reopened project starts with a fresh baseline.
            Set<String> alive = new HashSet<>();
            for (Project proj : opened) {
                if (proj.isDisposed()) continue;
                String base = proj.getBasePath();
                if (base == null) continue;
                alive.add(base);
                try {
                    checkProject(proj, base, states);
                } catch (Throwable t) {
                    LOG.warn("[tha] poll error " + base + ": " + t.getMessage());
                }
            }
            // drop state for closed projects
            states.keySet().retainAll(alive);
        } catch (Throwable ignore) {
        }
    }

    private void checkProject(Project proj, String base, Map<String, DirState> states) {
        DirState st = states.computeIfAbsent(base, k -> new DirState());
        if (st.needRescan) {
            st.dirs = collectDirs(base);
            // Directories already listed keep their baseline, so a change made since the last
            // refresh is still reported; new ones start from their current mtime.
            st.mtimes.keySet().retainAll(new HashSet<>(st.dirs));
            for (Path d : st.dirs) {
                st.mtimes.computeIfAbsent(d, this::mtime);
            }
            st.needRescan = false;
            LOG.info("[tha] poller watching " + st.dirs.size() + " dirs under " + base);
            return;
        }
        List<Path> changed = new ArrayList<>();
        for (Path d : st.dirs) {
            long m = mtime(d);
            // The baseline is never null between rescans because the map holds every listed
            // directory. For example, src/a stored as 200 and now 250 is added to changed, and a
            // directory that vanished reads as -1 and also counts as changed.
            Long old = st.mtimes.get(d);
            if (old != null && old != m) {
                changed.add(d);
            }
        }
        if (changed.isEmpty()) return;
        long now = System.currentTimeMillis();
        // At most one refresh per 500 ms per project; a change skipped here keeps its old baseline,
        // so a later tick reports it again. Only a refresh moves the baselines.
        if (now - st.lastRefreshAt < 500) return;
        st.lastRefreshAt = now;
        for (Path d : changed) st.mtimes.put(d, mtime(d));
        // The refresh may have added or removed directories, so the next tick rebuilds the list
        // rather than comparing.
        st.needRescan = true;
        LOG.info("[tha] poll detected " + changed.size() + " changed dir(s) under " + base);
        refreshDirs(proj, changed);
    }

    private void refreshDirs(Project proj, List<Path> targets) {
        for (Path t : targets) {
            try {
                VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(t.toString());
                // Synchronous, non-recursive refresh of just this directory, run on the poller
                // thread.
                if (vf != null) vf.refresh(false, false);
            } catch (Throwable err) {
                LOG.warn("[tha] refresh dir failed " + t + ": " + err.getMessage());
            }
        }
        ThaRefreshListener.refresh(proj, "poll");
    }

    private List<Path> collectDirs(String basePath) {
        List<Path> out = new ArrayList<>();
        String[] watchRoots = ThaSettings.getInstance().getWatchDirs();
        List<Path> roots = new ArrayList<>();
        if (watchRoots.length == 0) {
            roots.add(Paths.get(basePath));
        } else {
            for (String rel : watchRoots) {
                Path p = Paths.get(basePath, rel);
                // Missing roots and symlinked roots are skipped without any log entry.
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) roots.add(p);
            }
        }
        for (Path r : roots) walk(r, out);
        return out;
    }

    private void walk(Path dir, List<Path> out) {
        // Checked before adding, so the list never exceeds MAX_DIRS; with several roots, later
        // roots get only the budget the earlier ones left.
        if (out.size() >= MAX_DIRS) return;
        out.add(dir);
        List<Path> kids = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path k : stream) {
                try {
                    // Symlinked directories are not followed, and ignored or dot-prefixed names
                    // are pruned along with their subtrees; a root itself is never checked by
                    // name.
                    if (!Files.isDirectory(k, LinkOption.NOFOLLOW_LINKS)) continue;
                    if (ThaSettings.isIgnoredName(k.getFileName().toString())) continue;
                    kids.add(k);
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
        }
        for (Path kid : kids) walk(kid, out);
    }

    private long mtime(Path p) {
        try {
            return Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (Throwable t) {
            // -1 marks an unreadable path; a move to or from -1 is compared like any other value.
            return -1;
        }
    }
}
