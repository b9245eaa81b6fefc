/*
 * Test base: boots the stand-in IDE once per test JVM through plugin.xml, as its main does, on a
 * temporary config folder and a free port, and looks at what a person would see: the log, the
 * project tree and HTTP status codes. Every wait gives up after five seconds.
 */
package com.pelvedex.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.awt.Component;
import java.awt.Container;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInIde;

import static org.junit.jupiter.api.Assertions.fail;

abstract class ThaIdeTestBase {

    static final StandInIde IDE = new StandInIde();
    private static final StringBuffer LOG = new StringBuffer();
    private static int ourCursor;

    static {
        try {
            System.setProperty("standin.config", Files.createTempDirectory("tha-config").toString());
            System.setProperty("standin.port", "0");
            System.setErr(new PrintStream(System.err, true) {
                @Override
                public void println(String line) {
                    LOG.append(line).append('\n');
                    super.println(line);
                }
            });
            IDE.boot();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    Path myDir;
    private final List<Project> myProjects = new ArrayList<>();

    @BeforeEach
    void skipEarlierLog() {
        ourCursor = LOG.length();
    }

    @AfterEach
    void closeProjects() {
        myProjects.forEach(ProjectManager.getInstance()::closeProject);
    }

    /** Sets both switches, a 200 ms interval and the default lists, and restarts the poller. */
    static ThaSettings.State settings(boolean autoRefresh, boolean pollRefresh) {
        ThaSettings.State s = ThaSettings.getInstance().getState();
        s.autoRefresh = autoRefresh;
        s.pollRefresh = pollRefresh;
        s.pollIntervalMs = 200;
        s.watchDirs = "src";
        s.ignoredNames = new ThaSettings.State().ignoredNames;
        ThaPoller.getInstance().reconfigure();
        return s;
    }

    /** Writes the files (a trailing slash makes a directory) under dir and opens it as a project. */
    Project open(Path dir, String... files) throws Exception {
        for (String f : files) write(dir.resolve(f), f);
        Project project = IDE.openProject(dir);
        myProjects.add(project);
        return project;
    }

    static void write(Path file, String name) throws Exception {
        Files.createDirectories(name.endsWith("/") ? file : file.getParent());
        if (!name.endsWith("/")) Files.writeString(file, name);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    /** Waits for the text in the log after the last one waited for. */
    static void awaitLog(String text) throws Exception {
        await("log " + text, () -> {
            int i = LOG.indexOf(text, ourCursor);
            if (i >= 0) ourCursor = i + text.length();
            return i >= 0;
        });
    }

    static void awaitTree(Project project, String name) throws Exception {
        await(name + " in the tree", () -> {
            AtomicBoolean shown = new AtomicBoolean();
            SwingUtilities.invokeAndWait(() -> {
                TreeModel model = StandInIde.paneOf(project).getTree().getModel();
                shown.set(shows(model, model.getRoot(), name));
            });
            return shown.get();
        });
    }

    private static boolean shows(TreeModel model, Object node, String name) {
        if (name.equals(node.toString())) return true;
        for (int i = 0; i < model.getChildCount(node); i++) {
            if (shows(model, model.getChild(node, i), name)) return true;
        }
        return false;
    }

    static int get(String query) throws Exception {
        URL url = new URL("http://localhost:" + IDE.getPort() + "/api/tha?" + query);
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    /** The components of the type on a settings page, in order. */
    static <T> List<T> find(Container page, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : page.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            else if (c instanceof Container) out.addAll(find((Container) c, type));
        }
        return out;
    }
}
