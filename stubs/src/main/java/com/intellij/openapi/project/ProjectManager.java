/* Stand-in for the IntelliJ Platform: the open projects. */
package com.intellij.openapi.project;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {

    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> myProjects = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return myProjects.toArray(new Project[0]);
    }

    /** Host: opens the folder as a project. */
    public Project openProject(Path dir) {
        Project project = new Project(dir.toAbsolutePath().normalize().toString().replace('\\', '/'));
        myProjects.add(project);
        return project;
    }

    /** Host: closes and disposes the project. */
    public void closeProject(Project project) {
        myProjects.remove(project);
        project.dispose();
    }
}
