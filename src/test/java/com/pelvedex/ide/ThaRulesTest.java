/* The rules the jobs rest on: settings, the listener's filters, the poller's walk, HTTP branches. */
package com.pelvedex.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.nio.file.Files;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

import standin.StandInIde;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test first resets the switches through settings(), so no switch from an earlier test stays
 * on.
 */
class ThaRulesTest extends ThaIdeTestBase {

    @Test
    void settingsRules() {
        ThaSettings.State s = settings(false, false);
        s.pollIntervalMs = 20000;
        s.watchDirs = " ";
        // 20000 ms is expected to be capped to 10000 on read, and a blank watch list to give no
        // dirs.
        assertEquals(10000, ThaSettings.getInstance().getPollIntervalMs());
        assertArrayEquals(new String[0], ThaSettings.getInstance().getWatchDirs());
        // The empty name counts as ignored, and names match whole: dist from the default list is
        // ignored, distx is not.
        assertTrue(ThaSettings.isIgnoredName(""));
        assertTrue(ThaSettings.isIgnoredName(".git"));
        assertTrue(ThaSettings.isIgnoredName("dist"));
        assertFalse(ThaSettings.isIgnoredName("distx"));
        // A path is ignored only below an ignored folder; the folder's own path and a name that
        // only starts with node_modules are not.
        assertTrue(ThaSettings.isIgnoredPath("/p/src/node_modules/a.js"));
        assertFalse(ThaSettings.isIgnoredPath("/p/src/node_modules"));
        assertFalse(ThaSettings.isIgnoredPath("/p/src/node_modules_x/a.js"));
    }

    @Test
    void listenerRefreshesOnlyTheOwnerOnStructuralEvents() throws Exception {
        settings(true, false);
        // sub lies inside outer's base, so a file under sub belongs to both projects; the two
        // startup lines awaited next are one per project.
        Project inner = open(myDir.resolve("sub"), "A.java");
        Project outer = open(myDir, "src/A.java");
        awaitLog("source=startup/init-completed");
        awaitLog("source=startup/init-completed");
        String base = outer.getBasePath();
        // A property change other than a rename is not structural, so no tree is rebuilt.
        assertEquals(List.of(), refreshedBy(new VFilePropertyChangeEvent(base + "/src/A.java", "writable")));
        assertEquals(List.of(), refreshedBy(new VFileCreateEvent(base + "/src/node_modules/x.js")));
        // Of the two projects holding the file, only the inner, deeper one is expected to be
        // rebuilt.
        assertEquals(List.of(inner), refreshedBy(new VFileCreateEvent(base + "/sub/B.java")));
        assertEquals(List.of(outer), refreshedBy(new VFilePropertyChangeEvent(base + "/src/A.java", "name")));
        awaitLog("source=auto/rename");
        settings(false, false);
        // With autoRefresh off, even a create under src rebuilds nothing.
        assertEquals(List.of(), refreshedBy(new VFileCreateEvent(base + "/src/B.java")));
    }

    /** Publishes the event on the application bus and gives the projects whose tree was rebuilt. */
    private List<Project> refreshedBy(VFileEvent event) throws Exception {
        List<Project> projects = List.of(ProjectManager.getInstance().getOpenProjects());
        // updateFromRoot always installs a new DefaultTreeModel, so comparing model references
        // shows which trees were rebuilt.
        List<TreeModel> before = projects.stream().map(p -> StandInIde.paneOf(p).getTree().getModel()).toList();
        ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(List.of(event));
        // The empty task returns only after all EDT work queued before it has run.
        SwingUtilities.invokeAndWait(() -> { });
        return projects.stream().filter(p -> StandInIde.paneOf(p).getTree().getModel() != before.get(projects.indexOf(p))).toList();
    }

    @Test
    void pollerSkipsIgnoredDotAndLinkedDirsAndCountsAVanishedOne() throws Exception {
        settings(false, true);
        // Four dirs are expected: src, src/a, src/b and src/b/c; node_modules, the dot folder .git
        // and the link to src/a are not counted.
        Project project = open(myDir, "src/a/A.java", "src/b/c/", "src/node_modules/m/x.js", "src/.git/y/z");
        Files.createSymbolicLink(myDir.resolve("src/link"), myDir.resolve("src/a"));
        awaitLog("poller watching 4 dirs under " + project.getBasePath());
        Files.delete(myDir.resolve("src/b/c"));
        // Removing the empty src/b/c is expected to count twice: src/b, whose listing changed, and
        // the vanished src/b/c.
        awaitLog("poll detected 2 changed dir(s) under " + project.getBasePath());
    }

    @Test
    void httpBranches() throws Exception {
        settings(false, false);
        Project project = open(myDir, "src/A.java");
        // A path that is not an open project gets 404.
        assertEquals(404, get("project=/no/such/project"));
        // An empty dir list is expected to refresh the whole project.
        assertEquals(200, get("project=" + project.getBasePath() + "&dir="));
        awaitLog("source=http/full");
        assertEquals(200, get("project=" + project.getBasePath() + "&dir=missing"));
        // A missing dir is logged, yet the request still answers 200 and logs an http/dir refresh.
        awaitLog("dir not found " + project.getBasePath() + "/missing");
        awaitLog("source=http/dir");
    }

    @Test
    void settingsPageIgnoresSurroundingBlanks() {
        settings(false, false);
        Configurable page = IDE.getConfigurables().get(0);
        // The watch-dirs field is the text field that settings() filled with src.
        JTextField watchDirs = find((JComponent) page.createComponent(), JTextField.class).stream()
                .filter(f -> f.getText().equals("src")).findFirst().orElseThrow();
        try {
            // Surrounding blanks are not a change, while a different list is.
            watchDirs.setText(" src ");
            assertFalse(page.isModified());
            watchDirs.setText("lib");
            assertTrue(page.isModified());
        } finally {
            page.disposeUIResources();
        }
    }
}
