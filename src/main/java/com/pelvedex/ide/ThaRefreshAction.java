/*
 * Menu action that refreshes the VFS asynchronously and then rebuilds the tree of the project it
 * was invoked in; when no project is in context it only logs a warning.
 */
package com.pelvedex.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;

import org.jetbrains.annotations.NotNull;

/**
 * Manual project tree refresh action.
 * Shares the exact same refresh implementation used by the file listener and
 * the HTTP service — see {@link ThaRefreshListener#refresh}.
 */
public class ThaRefreshAction extends AnAction {

    private static final Logger LOG = Logger.getInstance(ThaRefreshAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            LOG.warn("[tha] no project");
            return;
        }
        // The tree refresh runs as the completion callback of the asynchronous VFS refresh.
        VirtualFileManager.getInstance().asyncRefresh(() -> ThaRefreshListener.refresh(project, "manual"));
    }
}
