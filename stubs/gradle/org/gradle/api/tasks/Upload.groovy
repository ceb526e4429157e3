/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project

/** Copies the files of configuration, with a pom, into the release or snapshot file: repository. */
class Upload extends DefaultTask {
    Object configuration
    final MavenDeployer deployer = new MavenDeployer()

    void repositories(Closure closure) {
        Project.configure(new UploadRepositories(deployer: deployer), closure)
    }

    @TaskAction
    void upload() {
        def pom = deployer.pom.model.values
        String version = pom.version ?: project.version
        def repository = version.endsWith('-SNAPSHOT') && deployer.snapshotRemote != null ? deployer.snapshotRemote : deployer.releaseRemote
        URI uri = project.uri(repository.url)
        // Only a file: repository is written, and the credentials given through
        // MavenRemote.authentication are never used. Gradle's mavenDeployer also uploads to remote
        // http repositories with those credentials.
        if (uri.scheme != 'file') {
            throw new GradleException("upload needs a file: repository, not ${uri}")
        }
        File dir = new File(new File(uri), "${pom.groupId.replace('.', '/')}/${pom.artifactId}/${version}")
        dir.mkdirs()
        for (File file in [configuration].flatten()) {
            new File(dir, "${pom.artifactId}-${version}.${file.name.tokenize('.').last()}").bytes = file.bytes
        }
        new File(dir, "${pom.artifactId}-${version}.pom").text = """<project>
  <modelVersion>4.0.0</modelVersion>
  <groupId>${pom.groupId}</groupId>
  <artifactId>${pom.artifactId}</artifactId>
  <version>${version}</version>
</project>
"""
    }
}

/** The pom values set in the method form, as in version '1.0'. */
class PomModel {
    final Map<String, Object> values = [:]

    def methodMissing(String name, def args) {
        values[name] = (args as Object[])[0]
    }
}

class UploadRepositories {
    MavenDeployer deployer

    void mavenDeployer(Closure closure) {
        Project.configure(deployer, closure)
    }
}

class MavenDeployer {
    MavenRemote releaseRemote
    MavenRemote snapshotRemote
    final MavenPom pom = new MavenPom()

    void repository(Map args, Closure closure) {
        releaseRemote = new MavenRemote(url: args.url)
        Project.configure(releaseRemote, closure)
    }

    void snapshotRepository(Map args, Closure closure) {
        snapshotRemote = new MavenRemote(url: args.url)
        Project.configure(snapshotRemote, closure)
    }
}

class MavenRemote {
    String url
    Map credentials

    void authentication(Map credentials) {
        this.credentials = credentials
    }
}

class MavenPom {
    final PomModel model = new PomModel()

    PomModel project(Closure closure) {
        Project.configure(model, closure)
        return model
    }
}
