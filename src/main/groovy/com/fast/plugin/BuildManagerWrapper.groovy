/*
 * Entry point that stores a Gradle project and passes build closures to a variant-based
 * BuildManager.
 */
package com.fast.plugin

import org.gradle.api.Project

/**
 * 构建管理
 */
class BuildManagerWrapper {
    private Project _project

    BuildManagerWrapper(Project project) {
        _project = project
    }

    public Project getTargetProject() {
        return _project
    }

    /**
     * 根据变种
     */
    BuildManager variant(Closure<BuildManager> buildManagerClosure) {
        // Each call makes a new VariantBuildManager for the same project.
        return new VariantBuildManager(targetProject).build(buildManagerClosure)
    }
}
