/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

class GradleException extends RuntimeException {
    GradleException(String message) {
        super(message)
    }
}
