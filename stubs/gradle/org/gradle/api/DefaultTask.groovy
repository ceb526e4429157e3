/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

import org.gradle.api.tasks.TaskAction

class DefaultTask implements Task {
    String name
    Project project
    String group
    String description
    final Set<Object> dependencies = new LinkedHashSet<>()
    final List<Closure> actions = []
    final Map<String, Object> inputValues = [:]
    final List<File> outputFiles = []

    Task configure(Closure closure) {
        closure.delegate = this
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        closure.call(this)
        return this
    }

    Task doLast(Closure action) {
        actions.add(action)
        return this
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

    /** Runs the @TaskAction methods, then the doLast actions. */
    void execute() {
        for (Class c = getClass(); c != Object; c = c.superclass) {
            c.declaredMethods.findAll { it.isAnnotationPresent(TaskAction) }.each { it.invoke(this) }
        }
        actions.each { it.call(this) }
    }
}
