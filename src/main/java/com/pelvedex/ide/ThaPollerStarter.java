/*
 * Starts the shared poller when a project opens and forces exactly one project tree refresh per
 * project session. That refresh runs either when the project view reports that its initialization
 * is complete or, if that is not reported in time, from an eight-second fallback timer. A flag
 * shared by both paths lets only the first one run.
 */
package com.pelvedex.ide;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.Alarm;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/** Starts the {@link ThaPoller} when a project opens. */
public class ThaPollerStarter implements StartupActivity.DumbAware {

    private static final long FALLBACK_DELAY_MS = 8_000;

    @Override
    public void runActivity(@NotNull Project project) {
        // Does nothing when polling is already running at the same interval, so opening several
        // projects keeps a single poller.
        ThaPoller.getInstance().start();

        // Force one project-local tree refresh per project session,
        // once the project view has finished initializing.
        AtomicBoolean refreshed = new AtomicBoolean();
        // The connection is tied to the project, so the subscription ends when the project is
        // disposed.
        project.getMessageBus().connect(project).subscribe(ProjectViewListener.TOPIC, new ProjectViewListener() {
            @Override public void paneShown(@NotNull AbstractProjectViewPane pane, @NotNull AbstractProjectViewPane previousPane) {}
            @Override public void paneUpdateScheduled(@NotNull AbstractProjectViewPane pane) {}
            @Override public void initStarted() {}
            @Override public void initCachedNodesLoaded() {}
            @Override public void initCompleted() {
                refreshOnce(project, refreshed, "startup/init-completed");
            }
        });

        // Safety net for when init-completed is not reported in time.
        Alarm fallback = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, project);
        // The alarm is project-scoped and runs on a pooled thread; the disposed check keeps a
        // closed project from being touched.
        fallback.addRequest(() -> {
            if (!project.isDisposed()) {
                refreshOnce(project, refreshed, "startup/fallback");
            }
        }, FALLBACK_DELAY_MS);
    }

    private static void refreshOnce(Project project, AtomicBoolean refreshed, String reason) {
        // compareAndSet lets only the first caller through; a disposed project returns before it
        // claims the flag.
        if (project.isDisposed() || !refreshed.compareAndSet(false, true)) {
            return;
        }
        VirtualFileManager.getInstance().asyncRefresh(() -> ThaRefreshListener.refresh(project, reason));
    }
}
