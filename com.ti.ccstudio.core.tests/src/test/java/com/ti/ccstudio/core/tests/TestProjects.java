/*
 * Creates and opens a workspace project with a given name and nature ids for tests that need real
 * projects.
 */
package com.ti.ccstudio.core.tests;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/** Workspace projects made by the tests. */
final class TestProjects {

    /**
     * IProject.create throws CoreException if the project already exists, so callers must pass a
     * fresh name.
     */
    static IProject create(String name, String... natureIds) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        description.setNatureIds(natureIds);
        project.create(description, null);
        project.open(null);
        return project;
    }
}
