/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api.credentials

class HttpHeaderCredentials {
    String name
    String value
}
