/* Stand-in for the IntelliJ Platform: the context an action is invoked in. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {

    private final Project myProject;

    /** The project of the window the action was invoked in, or null. */
    public AnActionEvent(Project project) {
        myProject = project;
    }

    public Project getProject() {
        return myProject;
    }
}
