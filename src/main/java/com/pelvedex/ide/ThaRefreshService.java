/*
 * Exposes a refresh trigger on the IDE's built-in HTTP server under the service name tha. execute
 * resolves the target project from the query. It then either refreshes the listed directories
 * synchronously and schedules a tree refresh, or starts an asynchronous refresh of the whole VFS
 * with a tree refresh as its callback. The OK response goes out once that work has been started,
 * before the tree refresh itself runs; an unmatched project gets 404.
 */
package com.pelvedex.ide;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.ide.RestService;

/**
 * HTTP endpoint to trigger a refresh of the IDE project tree.
 *
 * Supported query params:
 *   - project : project base path; when omitted, the first open project is used
 *   - dir     : comma-separated list of directories (relative to the project
 *               root or absolute) to force VFS refresh for. When absent, falls
 *               back to asyncRefresh of the whole project (heavyweight).
 *
 * Every request is a read-only tree refresh; no file writes happen in this endpoint.
 */
public class ThaRefreshService extends RestService {

    private static final Logger LOG = Logger.getInstance(ThaRefreshService.class);

    @Override
    @NotNull
    protected String getServiceName() {
        return "tha";
    }

    @Override
    public String execute(@NotNull QueryStringDecoder decoder,
                          @NotNull FullHttpRequest request,
                          @NotNull ChannelHandlerContext ctx) {
        String projectParam = firstParam(decoder, "project");
        String dirParam = firstParam(decoder, "dir");
        Project project = pickProject(projectParam);
        if (project == null) {
            LOG.warn("[tha] refresh requested but no project matched: " + projectParam);
            // Returning null tells the RestService framework that the response has already been
            // sent.
            sendStatus(HttpResponseStatus.NOT_FOUND, false, ctx.channel());
            LOG.info("[tha] http status=no-project");
            return null;
        }
        // An empty dir value takes the full-refresh branch, the same as a missing one.
        if (dirParam != null && !dirParam.isEmpty()) {
            refreshDirs(project, projectParam, dirParam);
        } else {
            VirtualFileManager.getInstance().asyncRefresh(() -> ThaRefreshListener.refresh(project, "http/full"));
        }
        sendOk(request, ctx);
        LOG.info("[tha] http status=ok project=" + project.getName() + (dirParam != null ? " dir=" + dirParam : ""));
        return null;
    }

    /** Force VFS refresh for exactly the dirs requested, then push a tree refresh. */
    private void refreshDirs(Project project, String projectParam, String dirParam) {
        // An explicit project parameter is used as the base; it always equals the project's base
        // path, because pickProject matched it exactly.
        String base = (projectParam != null && !projectParam.isEmpty()) ? projectParam : project.getBasePath();
        if (base == null) return;
        // Blank entries are skipped, and the tree refresh below is scheduled even if every listed
        // directory was missing.
        String[] rels = dirParam.split(",");
        for (String rel : rels) {
            rel = rel.trim();
            if (rel.isEmpty()) continue;
            // Example: with base /p and dir=src, lib/x, the paths /p/src and /p/lib/x are
            // refreshed; an entry that starts with a slash is used as is.
            final String abs = rel.startsWith("/") ? rel : base + File.separator + rel;
            try {
                VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(abs);
                if (vf == null) {
                    LOG.warn("[tha] http refresh: dir not found " + abs);
                    continue;
                }
                // Synchronous and recursive: the whole subtree is refreshed on the calling thread
                // before the next entry.
                vf.refresh(false, true);
            } catch (Throwable t) {
                LOG.warn("[tha] http refresh dir failed " + abs + ": " + t.getMessage());
            }
        }
        // schedule the tree refresh shortly after the children updates settle
        AppExecutorUtil.getAppScheduledExecutorService().schedule(
                () -> ThaRefreshListener.refresh(project, "http/dir"),
                300, TimeUnit.MILLISECONDS);
    }

    private String firstParam(QueryStringDecoder decoder, String name) {
        try {
            // Only the first value of a repeated parameter is used; an absent or empty parameter,
            // or any failure while decoding, gives null.
            List<String> vs = decoder.parameters().get(name);
            if (vs == null || vs.isEmpty()) return null;
            return vs.get(0);
        } catch (Throwable t) {
            return null;
        }
    }

    private Project pickProject(String projectParam) {
        Project[] open = ProjectManager.getInstance().getOpenProjects();
        // Without a project parameter the first open project is used; with no project open the
        // result is null and the caller answers 404.
        if (projectParam == null || projectParam.isEmpty()) {
            return open.length > 0 ? open[0] : null;
        }
        for (Project p : open) {
            String base = p.getBasePath();
            // Exact string comparison with the base path, with no normalization, so a trailing
            // slash causes a mismatch.
            if (base != null && base.equals(projectParam)) return p;
        }
        return null;
    }
}
