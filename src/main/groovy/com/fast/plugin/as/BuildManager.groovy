/*
 * Base for managers that hold a project and configure tasks through a TaskBuilder action.
 */
package com.fast.plugin.as

import org.gradle.api.Action
import org.gradle.api.Project

abstract class BuildManager {
    BuildManager(Project project) {
        targetProject = project
    }

    final Project targetProject
    abstract void build(Action<TaskBuilder> builderClosure)
}
