/*
 * Application-wide settings persisted to tha-ide-refresh.xml and read by the poller, the VFS
 * listener and the directory walker. The accessors normalize raw values: the poll interval is
 * clamped, and comma lists are trimmed with blank entries removed. The two static helpers apply
 * the ignored-name list to whole paths and to single directory names.
 */
package com.pelvedex.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * Persistent plugin settings.
 */
@com.intellij.openapi.components.State(
        name = "ThaIdeRefresh",
        storages = @Storage("tha-ide-refresh.xml")
)
public class ThaSettings implements PersistentStateComponent<ThaSettings.State> {

    /**
     * The public fields are what the platform serializes; loadState replaces the whole object
     * rather than copying fields.
     */
    public static class State {
        /** VFS-driven auto refresh (file watcher). */
        public boolean autoRefresh = true;
        /**
         * Active polling: stat watch dirs at fixed interval,
         * ask IDEA to refresh when mtime shows files changed.
         */
        public boolean pollRefresh = true;
        /** Poll interval in ms (min 200, max 10000). */
        public int pollIntervalMs = 1000;
        /**
         * Directories to poll (relative to project root; comma separated).
         * Empty string = whole project.
         */
        public String watchDirs = "src";
        /**
         * Directory basenames to skip (comma separated, exact match).
         * Ignored both by VFS listen and watch walker.
         */
        public String ignoredNames = "node_modules,dist,build,out,target,cov,coverage";
    }

    private State myState = new State();

    /**
     * Application-level service, so one instance is shared by all projects.
     */
    public static ThaSettings getInstance() {
        return ApplicationManager.getApplication().getService(ThaSettings.class);
    }

    @Override
    public State getState() {
        return myState;
    }

    @Override
    public void loadState(@NotNull State state) {
        myState = state;
    }

    public boolean isAutoRefresh() {
        return myState.autoRefresh;
    }

    public boolean isPollRefresh() {
        return myState.pollRefresh;
    }

    public int getPollIntervalMs() {
        int ms = myState.pollIntervalMs;
        // Example: a stored 50 is returned as 200, and 20000 as 10000.
        if (ms < 200) return 200;
        if (ms > 10000) return 10000;
        return ms;
    }

    public String[] getWatchDirs() {
        return split(myState.watchDirs);
    }

    public String[] getIgnoredNames() {
        return split(myState.ignoredNames);
    }

    /**
     * Example: " src, ,lib " gives [src, lib]; null or blank input gives an empty array, which the
     * poller treats as the whole project.
     */
    private static String[] split(String s) {
        if (s == null || s.trim().isEmpty()) return new String[0];
        String[] parts = s.split(",");
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
            if (!parts[i].isEmpty()) n++;
        }
        String[] out = new String[n];
        int j = 0;
        for (String p : parts) if (!p.isEmpty()) out[j++] = p;
        return out;
    }

    /** True when a directory segment of the path is in the ignored list. */
    public static boolean isIgnoredPath(String path) {
        if (path == null) return false;
        // Reads the current list on every call, so changed settings apply immediately.
        String[] ignored = getInstance().getIgnoredNames();
        for (String name : ignored) {
            // Substring match on /name/: /p/node_modules/a.js matches, but a path that ends in
            // /node_modules with no trailing slash does not.
            if (path.contains("/" + name + "/")) return true;
        }
        return false;
    }

    /** Exact basename check; empty and hidden (dot-prefixed) names are ignored too. */
    public static boolean isIgnoredName(String base) {
        // Empty and dot-prefixed names are ignored whatever the configured list says.
        if (base == null || base.isEmpty()) return true;
        if (base.startsWith(".")) return true;
        for (String name : getInstance().getIgnoredNames()) {
            if (name.equals(base)) return true;
        }
        return false;
    }
}
