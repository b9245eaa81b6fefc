/* Stand-in for the IntelliJ Platform: work the host runs when a project opens. */
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);

    interface DumbAware extends StartupActivity {
    }
}
