/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

class TaskContainer extends DomainObjectSet<Task> {
    Task findByName(String name) {
        return find { it.name == name }
    }
}
