/*
 * Holds a project and passes a TaskBuilder action to the build method of a new VariantBuildManager
 * for that project.
 */
package com.fast.plugin.as

import org.gradle.api.Action
import org.gradle.api.Project

class AndroidBuildManagerWrapper {

    final Project targetProject

    AndroidBuildManagerWrapper(Project project) {
        targetProject = project
    }

    BuildManager variant(Action<TaskBuilder> closure) {
        return new VariantBuildManager(targetProject).build(closure)
    }

}
