/*
 * Receives applied VFS event batches and, while auto refresh is on, refreshes the project tree of
 * each open project touched by a create, delete, move or rename. Events are filtered by kind, by
 * ignored path segment and by owning project, so one batch causes at most one tree refresh per
 * project. The static refresh method is the shared entry point also used by the poller, the manual
 * action, the startup activity and the HTTP service. It moves to the EDT and rebuilds every
 * project view pane.
 */
package com.pelvedex.ide;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Watches VFS events and triggers a ProjectView tree refresh when files are
 * created / deleted / moved / renamed. Skips events under ignored directories
 * (node_modules / dist / build ...) and handles at most 64 events per batch.
 */
public class ThaRefreshListener implements BulkFileListener {

    private static final Logger LOG = Logger.getInstance(ThaRefreshListener.class);
    private static final int MAX_EVENTS = 64;

    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
        if (!ThaSettings.getInstance().isAutoRefresh()) return;

        Set<Project> touched = new HashSet<>();
        String reason = null;
        // Counts every event, structural or not, so only the first 64 of a batch are examined; in
        // a batch of 100 creates, events 65 to 100 are never looked at.
        int eventCount = 0;
        for (VFileEvent e : events) {
            // cap per-batch handling
            if (eventCount++ >= MAX_EVENTS) break;
            if (!isStructural(e)) continue;
            String path = e.getPath();
            if (path == null) continue;
            if (ThaSettings.isIgnoredPath(path)) continue;
            Project owner = findOwner(path);
            if (owner == null) continue;
            touched.add(owner);
            // The reason comes from the first qualifying event and is shared by all touched
            // projects.
            if (reason == null) reason = describe(e);
        }
        if (touched.isEmpty()) return;
        for (Project p : touched) {
            refresh(p, "auto/" + (reason != null ? reason : "change"));
        }
    }

    private boolean isStructural(VFileEvent e) {
        if (e instanceof VFileCreateEvent || e instanceof VFileDeleteEvent || e instanceof VFileMoveEvent) return true;
        if (e instanceof VFilePropertyChangeEvent) {
            // Among property changes, only renames alter the tree.
            return "name".equals(((VFilePropertyChangeEvent) e).getPropertyName());
        }
        return false;
    }

    private String describe(VFileEvent e) {
        if (e instanceof VFileCreateEvent) return "create";
        if (e instanceof VFileDeleteEvent) return "delete";
        if (e instanceof VFileMoveEvent) return "move";
        // Reached only for name changes, because isStructural filters out every other property.
        if (e instanceof VFilePropertyChangeEvent) return "rename";
        return "change";
    }

    /**
     * Picks the project whose base path is the longest prefix followed by a slash: with bases /w
     * and /w/sub, /w/sub/A.java belongs to /w/sub. The base directory's own path has no trailing
     * slash and matches no project.
     */
    private Project findOwner(String path) {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        Project best = null;
        int bestLen = -1;
        for (Project p : projects) {
            String base = p.getBasePath();
            if (base == null) continue;
            if (!path.startsWith(base + "/")) continue;
            if (base.length() > bestLen) {
                best = p;
                bestLen = base.length();
            }
        }
        return best;
    }

    /**
     * On the EDT, rebuilds every project view pane's tree from its root.
     */
    static void refresh(Project project, String reason) {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Checked on the EDT because the project can close between scheduling and running.
            if (project.isDisposed()) return;
            long t0 = System.currentTimeMillis();
            try {
                // If the cast fails, the outer catch logs it as an error and no pane is refreshed.
                ProjectViewImpl view = (ProjectViewImpl) ProjectView.getInstance(project);
                int refreshed = 0;
                for (String id : view.getPaneIds()) {
                    try {
                        AbstractProjectViewPane pane = view.getProjectViewPaneById(id);
                        if (pane == null) continue;
                        // A pane that throws is skipped and not counted, so the other panes still
                        // refresh.
                        pane.updateFromRoot(true);
                        refreshed++;
                    } catch (Throwable ignore) {
                    }
                }
                // Zero means either that no pane was found or that every pane failed.
                if (refreshed == 0) {
                    LOG.warn("[tha] no project view pane (" + reason + ")");
                    return;
                }
                long cost = System.currentTimeMillis() - t0;
                LOG.info("[tha] refreshed panes=" + refreshed + " cost=" + cost + "ms source=" + reason);
            } catch (Throwable t) {
                LOG.error("[tha] refresh failed (" + reason + ")", t);
            }
        });
    }
}
