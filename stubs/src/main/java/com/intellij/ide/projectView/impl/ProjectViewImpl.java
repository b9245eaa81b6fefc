/* Stand-in for the IntelliJ Platform: the project view, holding its one pane. */
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.List;

public class ProjectViewImpl extends ProjectView {

    private static final String PANE_ID = "ProjectPane";
    private final AbstractProjectViewPane myPane;

    public ProjectViewImpl(Project project) {
        myPane = new AbstractProjectViewPane(project);
    }

    public Collection<String> getPaneIds() {
        // Just one pane here; the platform's view lists every registered pane.
        return List.of(PANE_ID);
    }

    public AbstractProjectViewPane getProjectViewPaneById(String id) {
        return PANE_ID.equals(id) ? myPane : null;
    }
}
