/*
 * Builds a version string from the flag, major, minor, build, revision and type fields, each of
 * which may be a plain value or a closure that is called when the string is built. Subclasses
 * supply getVersion. gen and tpl both hand a new TempeteBuilder to a caller action; gen then sets
 * the full version if the action left ver unset and builds. The static get picks the
 * implementation class from a vcsType property or from whether the root project has a .git
 * directory.
 */
package com.fast.plugin

import org.gradle.api.Action
import org.gradle.api.Project

abstract class VersionControl {

    def flag = 'v'
    def major = 0
    def minor = 0
    def build = 0
    def revision = 0
    def type
    def cur
    boolean global
    File projectDir

    /**
     * Shared by all instances and filled only on the first get call that finds a vcsType property.
     */
    private static map = [:]

    final Project project

    VersionControl(Project project) {
        this.project = project
    }

    abstract int getVersion()

    void gen(Action<TempeteBuilder> closure) {
        def writer = new TempeteBuilder(project)
        if (null != closure)
            closure.execute(writer)
        // The computed version is the default only; a ver set by the action is kept.
        if (null == writer.ver) writer.ver = this.getFullVersion()
        writer.build()
    }


    TempeteBuilder tpl(Action<TempeteBuilder> closure) {
        def writer = new TempeteBuilder(project)
        if (null != closure)
            closure.execute(writer)
        return writer
    }

    String getFullVersion() {
        StringBuffer buffer = new StringBuffer()
        buffer.append(flag)

        if (null != major) {
            if (this.major instanceof Closure) {
                buffer.append(this.major.call())
            } else
                buffer.append(this.major)
        }
        if (null != minor) {
            buffer.append('.')
            if (this.minor instanceof Closure) {
                buffer.append(this.minor.call())
            } else
                buffer.append(this.minor)
        }
        if (null != build) {
            buffer.append('.')
            if (this.build instanceof Closure) {
                buffer.append(this.build.call())
            } else
                buffer.append(this.build)
        }
        if (null != revision) {
            buffer.append('.')
            if (this.revision instanceof Closure) {
                buffer.append(this.revision.call())
            } else
                buffer.append(this.revision)
        }
        if (null != type) {
            if (this.type instanceof Closure) {
                buffer.append(this.type.call())
            } else
                buffer.append(this.type)
        }

        return buffer.toString()
    }

    // Picks the implementation from the 'vcsType' property, else by the presence of a .git directory
    static Class<?> get(Project project) {
        if (project.hasProperty('vcsType')) {
            if (map.size() == 0) {
                map['git'] = GitVersionControl
                map['local'] = DefaultVersionControl
            }
            // A vcsType other than git or local misses the map and returns null.
            return map[project.vcsType]
        } else if (new File(project.rootProject.projectDir, ".git").exists()) {
            return GitVersionControl
        } else {
            return DefaultVersionControl
        }
    }
}
