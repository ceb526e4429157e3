/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

interface Action<T> {
    void execute(T t)
}
