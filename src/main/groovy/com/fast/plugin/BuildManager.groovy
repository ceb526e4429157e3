/*
 * Abstract base that holds the Gradle project a build strategy targets. Subclasses implement
 * build, which takes a configuration closure.
 */
package com.fast.plugin

import org.gradle.api.Project

public abstract class BuildManager {
    private Project _project

    BuildManager(Project project) {
        _project = project
    }

    public Project getTargetProject() {
        return _project
    }

    public abstract void build(Closure<BuildManager> buildManagerClosure)
}
