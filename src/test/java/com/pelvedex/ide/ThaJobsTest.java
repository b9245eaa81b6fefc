/* One test per job of JOBS.md, each run as a person would through the stand-in IDE. */
package com.pelvedex.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets a fresh temp folder as myDir, resets the switches through settings() and has its
 * projects closed afterwards, so no project stays open into the next test.
 */
class ThaJobsTest extends ThaIdeTestBase {

    @Test
    void j1StartupStartsThePollerAndRefreshesOnce() throws Exception {
        // The poll switch goes on only after settings() has reconfigured the poller with it off,
        // so the test expects opening the project to start polling at 200 ms.
        settings(true, false).pollRefresh = true;
        open(myDir, "src/A.java");
        awaitLog("poller started interval=200ms");
        // awaitLog moves the cursor past each match, so this line must come after the poller's
        // start line.
        awaitLog("source=startup/init-completed");
    }

    @Test
    void j2PollerRefreshesChangedDirs() throws Exception {
        settings(false, true);
        Project project = open(myDir, "src/a/A.java");
        // The two dirs are src and src/a, the folders written for src/a/A.java.
        awaitLog("poller watching 2 dirs under " + project.getBasePath());
        write(myDir.resolve("src/a/B.java"), "B.java");
        awaitLog("source=poll");
        awaitTree(project, "B.java");
        // a change right after a refresh, inside the rescan and the 500 ms throttle, is not lost
        write(myDir.resolve("src/a/C.java"), "C.java");
        awaitTree(project, "C.java");
    }

    @Test
    void j3VfsEventsRefreshTheTree() throws Exception {
        Project project = openThenAddFile(true, false);
        awaitLog("source=auto/create");
        awaitTree(project, "B.java");
    }

    @Test
    void j4ToolsActionRefreshesTheTree() throws Exception {
        Project project = openThenAddFile(false, false);
        // The test expects the first registered action to be the refresh action.
        AnAction action = IDE.getActions().values().iterator().next();
        action.actionPerformed(new AnActionEvent(project));
        awaitLog("source=manual");
        awaitTree(project, "B.java");
        // An event with no project is expected to log a warning instead of refreshing.
        action.actionPerformed(new AnActionEvent(null));
        awaitLog("WARN ThaRefreshAction - [tha] no project");
    }

    @Test
    void j5HttpRefreshesTheListedDirs() throws Exception {
        Project project = openThenAddFile(false, false);
        // lib does not exist in the project, yet the request is still expected to answer 200 and
        // refresh src.
        assertEquals(200, get("project=" + project.getBasePath() + "&dir=src,lib"));
        awaitLog("source=http/dir");
        awaitTree(project, "B.java");
    }

    /** Opens a project, waits for its startup refresh, then creates src/B.java behind its back. */
    private Project openThenAddFile(boolean autoRefresh, boolean pollRefresh) throws Exception {
        settings(autoRefresh, pollRefresh);
        Project project = open(myDir, "src/A.java");
        // Waiting for the startup refresh first puts B.java on disk after the tree was built, so
        // only a later refresh can show it.
        awaitLog("source=startup/init-completed");
        write(myDir.resolve("src/B.java"), "B.java");
        return project;
    }

    @Test
    void j6SettingsPageAppliesAndRestartsThePoller() throws Exception {
        ThaSettings.State s = settings(true, true);
        open(myDir, "src/A.java");
        Configurable page = IDE.getConfigurables().get(0);
        JSpinner interval = find((JComponent) page.createComponent(), JSpinner.class).get(0);
        try {
            assertEquals(200, interval.getValue());
            assertFalse(page.isModified());
            interval.setValue(300);
            assertTrue(page.isModified());
            assertTrue(IDE.applySettings());
        } finally {
            // Disposing in finally releases the page's UI even when an assertion above fails.
            page.disposeUIResources();
        }
        // The page writes into the State object that settings() returned and the test still holds.
        assertEquals(300, s.pollIntervalMs);
        awaitLog("poller started interval=300ms");
        awaitLog("source=settings/apply");
    }

    @Test
    void j7SettingsSurviveARestart() throws Exception {
        ThaSettings.State s = settings(false, false);
        // After the restart, 50 ms is expected to read back as 200, and " lib, ,src " as lib and
        // src: trimmed, blanks dropped, order kept.
        s.pollIntervalMs = 50;
        s.watchDirs = " lib, ,src ";
        IDE.saveSettings();
        // A new ThaSettings, loaded by the host from the saved config folder, stands for the next
        // start.
        ThaSettings restarted = new ThaSettings();
        IDE.loadState(restarted);
        assertFalse(restarted.isPollRefresh());
        assertEquals(200, restarted.getPollIntervalMs());
        assertArrayEquals(new String[]{"lib", "src"}, restarted.getWatchDirs());
    }
}
