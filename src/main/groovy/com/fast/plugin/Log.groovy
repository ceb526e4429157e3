/*
 * Gates console printing behind one static switch that init turns on; o and d print only while it
 * is on.
 */
package com.fast.plugin

import org.gradle.api.Project

class Log {
    private static boolean _openLog = false

    static void init(Project project) {
        // Only the root project's property is read, and a later init never turns the switch back
        // off.
        if (project.rootProject.hasProperty("OpenFastLog") || project.extensions.findByName('fast').isOpenLog()) {
            _openLog = true
        }
    }

    static void o(String msg) {
        if (_openLog)
            println msg
    }

    static void d(String msg) {
        if (_openLog)
            println msg
    }
}
