/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

import org.gradle.api.tasks.TaskAction

/**
 * The Gradle API here is reduced to plain fields and maps, and dependencies, inputs and outputs
 * are only recorded. Gradle uses dependencies to order tasks, and inputs and outputs for
 * up-to-date checks, while this stub does neither.
 */
class DefaultTask implements Task {
    String name
    Project project
    String group
    String description
    final Set<Object> dependencies = new LinkedHashSet<>()
    final List<Closure> lastActions = []
    final Map<String, Object> inputValues = [:]
    final List<File> outputFiles = []

    Task configure(Closure closure) {
        closure.delegate = this
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        closure.call(this)
        return this
    }

    Task doLast(Closure action) {
        lastActions.add(action)
        return this
    }

    /** The @TaskAction methods, then the doLast actions. */
    List<Action<? super Task>> getActions() {
        List<Action<? super Task>> list = []
        for (Class c = getClass(); c != Object; c = c.superclass) {
            c.declaredMethods.findAll { it.isAnnotationPresent(TaskAction) }.each { m -> list.add({ Task t -> m.invoke(t) } as Action) }
        }
        lastActions.each { a -> list.add({ Task t -> a.call(t) } as Action) }
        return list
    }

    Task dependsOn(Object... paths) {
        dependencies.addAll(paths)
        return this
    }

    Map getInputs() {
        return [property: { String key, Object value -> inputValues[key] = value }]
    }

    Map getOutputs() {
        return [file: { Object path -> outputFiles.add(project.file(path)) }]
    }
}
