/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api.logging

class Logger {
    void quiet(String message) {
        println message
    }

    void lifecycle(String message) {
        println message
    }
}
