/*
 * Hooks into an Android Gradle module so that a caller's action runs once per variant, receiving a
 * task builder bound to that variant's capitalized name. build chooses application or library
 * variants based on the applied plugin, skips the root project, and fails for modules with neither
 * plugin. Each builder fills task-name format strings with the variant name before it creates or
 * looks up tasks on the target project.
 */
package com.fast.plugin.as

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task

class VariantBuildManager extends BuildManager {

    VariantBuildManager(Project project) {
        super(project)
    }

    @Override
    void build(Action<TaskBuilder> closure) {
        // Held in a local so the variant closures below call getBuilder on this manager.
        BuildManager manager = this
        if (targetProject == targetProject.rootProject) {
            return
        }
        if (targetProject.plugins.hasPlugin("com.android.application")) {
            // whenObjectAdded fires as each variant is added, so the action runs per variant
            // later, not during build itself.
            targetProject.android.applicationVariants
                    .whenObjectAdded { variant ->
                        // variant name with its first letter in upper case
                        def v = variant.name.toUpperCase()[0] + variant.name.substring(1)
                        if (closure != null) {
                            return closure.execute(manager.getBuilder(variant, v))
                        }
                        return null
                    }
        } else if (targetProject.plugins.hasPlugin("com.android.library")) {
            targetProject.android.libraryVariants
                    .whenObjectAdded { variant ->
                        def v = variant.name.toUpperCase()[0] + variant.name.substring(1)
                        if (closure != null) {
                            return closure.execute(manager.getBuilder(variant, v))
                        }
                        return null
                    }
        } else {
            // Reached when the module applies neither Android plugin.
            throw new GradleException("not found android build plugin ")
        }
    }

    TaskBuilder getBuilder(v, name) {
        return new TaskBuilder(v, name) {
            // task names are format strings filled in with the variant name
            @Override
            Task task(String format, Map<String, ?> map, Closure closure) {
                // For example, format "assemble%sPatch" with name "Debug" creates
                // "assembleDebugPatch".
                return targetProject.task(map, String.format(format, name), closure)
            }

            @Override
            Task find(String format) {
                // findByName returns null when no task has the formatted name.
                return targetProject.tasks.findByName(String.format(format, name))
            }
        }
    }
}
