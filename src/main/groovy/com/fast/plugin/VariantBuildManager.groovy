/*
 * Runs a configuration closure once for each Android application or library variant of a non-root
 * project. The variant name is capitalized and bound into a TaskBuilder, which is set as the
 * closure's delegate, so task and find calls inside the closure resolve to per-variant task names.
 */
package com.fast.plugin

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task

public class VariantBuildManager extends BuildManager {

    VariantBuildManager(Project project) {
        super(project)
    }

    @Override
    public void build(Closure closure) {
        def manager = this
        // The root project is skipped without error.
        if (targetProject == targetProject.rootProject) {
            return
        }
        if (targetProject.plugins.hasPlugin("com.android.application")) {
            // Capitalizes the first letter, so variant debug gives Debug; that name is passed to
            // the closure and used to build task names.
            targetProject.android.applicationVariants.whenObjectAdded { variant ->
                def v = variant.name.toUpperCase()[0] + variant.name.substring(1)
                if (closure != null) {
                    closure.delegate = manager.getBuilder(variant, v)
                    closure.call(variant, v)
                }
            }
        } else if (targetProject.plugins.hasPlugin("com.android.library")) {
            targetProject.android.libraryVariants.whenObjectAdded { variant ->
                def v = variant.name.toUpperCase()[0] + variant.name.substring(1)
                if (closure != null) {
                    closure.delegate = manager.getBuilder(variant, v)
                    closure.call(variant, v)
                }
            }
        } else {
            throw new GradleException("not found android build plugin ")
        }
    }

    TaskBuilder getBuilder(def v, def name) {
        return new TaskBuilder() {
            @Override
            Task task(String format, Object map, Closure closure) {
                // The format string gets the capitalized name, so assemble%s becomes assembleDebug
                // for the debug variant.
                return targetProject.task(map, String.format(format, name), closure)
            }

            @Override
            Task find(String format) {
                return targetProject.tasks.findByName(String.format(format, name))
            }
        }
    }
}
