/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api.artifacts

/** A module notation group:name:version, with an optional @extension (jar by default). */
class Dependency {
    final String group
    final String name
    final String version
    final String extension

    Dependency(String notation) {
        def parts = notation.split('@')
        extension = parts.length > 1 ? parts[1] : 'jar'
        (group, name, version) = parts[0].split(':').toList()
    }

    String getPath() {
        return "${group.replace('.', '/')}/${name}/${version}/${name}-${version}.${extension}"
    }
}
