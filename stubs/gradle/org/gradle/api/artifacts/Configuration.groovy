/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api.artifacts

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.credentials.HttpHeaderCredentials

/** Resolves each dependency from the project's maven repositories into build/dependencies. */
class Configuration {
    final Project project
    final List<Dependency> dependencies
    boolean transitive = true

    Configuration(Project project, List<Dependency> dependencies) {
        this.project = project
        this.dependencies = dependencies
    }

    /**
     * The transitive flag is never read, so only the listed artifacts are fetched. Gradle by
     * default also resolves the dependencies that their poms declare.
     */
    Set<File> getFiles() {
        return dependencies.collect { resolve(it) } as LinkedHashSet
    }

    private File resolve(Dependency dependency) {
        File target = project.file("build/dependencies/${dependency.path.split('/')[-1]}")
        for (def repository in project.repositoryList) {
            def connection = new URL("${repository.url.toString().replaceAll('/$', '')}/${dependency.path}").openConnection()
            if (repository.credentials instanceof HttpHeaderCredentials) {
                connection.setRequestProperty(repository.credentials.name, repository.credentials.value)
            } else if (repository.credentials.username != null) {
                def user = "${repository.credentials.username}:${repository.credentials.password}"
                connection.setRequestProperty('Authorization', 'Basic ' + user.bytes.encodeBase64())
            }
            try {
                target.parentFile.mkdirs()
                target.bytes = connection.inputStream.bytes
                return target
            } catch (IOException ignored) {
            }
        }
        throw new GradleException("Could not resolve ${dependency.group}:${dependency.name}:${dependency.version}")
    }
}
