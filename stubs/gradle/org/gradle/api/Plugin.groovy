/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

interface Plugin<T> {
    void apply(T target)
}
