/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.jvm.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

/** Packs the files of each from folder into destinationDir/<task name>.jar. */
class Jar extends DefaultTask {
    File destinationDir
    final List<Object> sources = []

    File getDestinationDir() {
        return destinationDir ?: project.file('build/libs')
    }

    void from(Object... paths) {
        sources.addAll(paths)
    }

    @TaskAction
    void copy() {
        File target = new File(getDestinationDir(), "${name}.jar")
        target.parentFile.mkdirs()
        new JarOutputStream(new FileOutputStream(target)).withCloseable { jar ->
            for (File dir in sources.collect { project.file(it) }.findAll { it.isDirectory() }) {
                dir.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
                    if (f == target) return
                    jar.putNextEntry(new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace('\\', '/')))
                    jar << f.bytes
                    jar.closeEntry()
                }
            }
        }
    }
}
