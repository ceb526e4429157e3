/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.util

interface Configurable<T> {
    T configure(Closure closure)
}
