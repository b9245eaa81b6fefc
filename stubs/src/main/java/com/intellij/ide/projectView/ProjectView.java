/* Stand-in for the IntelliJ Platform: the Project tool window's view, one per project. */
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.HashMap;

public abstract class ProjectView {

    private static final Map<Project, ProjectViewImpl> ourViews = new HashMap<>();

    public static synchronized ProjectView getInstance(Project project) {
        return ourViews.computeIfAbsent(project, ProjectViewImpl::new);
    }
}
