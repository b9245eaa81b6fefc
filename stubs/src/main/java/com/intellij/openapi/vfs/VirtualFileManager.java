/* Stand-in for the IntelliJ Platform: the VFS topic and the refresh of every open project. */
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.Topic;

public class VirtualFileManager {

    public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>(BulkFileListener.class);
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    /** On a pooled thread, refreshes each open project's loaded tree, then runs postAction. */
    public void asyncRefresh(Runnable postAction) {
        AppExecutorUtil.getAppScheduledExecutorService().execute(() -> {
            for (Project p : ProjectManager.getInstance().getOpenProjects()) {
                VirtualFile base = LocalFileSystem.getInstance().findFileByPath(p.getBasePath());
                if (base != null) base.refresh(false, true);
            }
            if (postAction != null) postAction.run();
        });
    }
}
