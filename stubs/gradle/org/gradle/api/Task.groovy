/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

interface Task {
    String getName()

    Project getProject()

    Task configure(Closure closure)

    Task doLast(Closure action)

    Task dependsOn(Object... paths)

    List<Action<? super Task>> getActions()
}
