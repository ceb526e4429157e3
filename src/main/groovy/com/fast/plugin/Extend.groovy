/*
 * Helper bound to one Gradle project for use in build scripts. It checks for the root project,
 * runs tasks directly and creates ZipManager instances. It converts between JSON and objects,
 * loads properties files relative to the root directory and toggles a log flag. Config wraps a
 * Properties for string lookups with defaults.
 */
package com.fast.plugin

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.Task

class Extend {
    Project _project

    Extend(Project project){
        this._project = project
    }

    boolean isRoot() {
        // True only when this project is the root of its build.
        return _project == _project.rootProject
    }

    void runTask(Task task) {
        // Tasks that are not DefaultTask instances are skipped without notice; a task's actions run
        // in order, as Gradle runs them.
        if (task instanceof DefaultTask) {
            task.actions.each { it.execute(task) }
        }
    }

    ZipManager zipManager(String path) {
        return ZipManager.create(path)
    }

    ZipManager zipManager(String path, String target) {
        return ZipManager.create(path, target)
    }

    /**
     * Short alias of zipManager that gives the same result.
     */
    ZipManager zip(String path) {
        return ZipManager.create(path)
    }

    ZipManager zip(String path, String target) {
        return ZipManager.create(path, target)
    }

    def jsonToObject(String json) {
        // Returns the maps and lists that JsonSlurper builds.
        return new JsonSlurper().parseText(json)
    }

    String objectToJson(Object obj) {
        return String.valueOf(JsonOutput.toJson(obj))
    }

    Properties loadProperties(String path) {
        // The path resolves against the root project directory, not this project's. A missing file
        // makes newReader throw.
        Reader reader = new File(_project.rootDir.getPath(), path).newReader()
        def config = new Properties()
        config.load(reader)
        reader.close()
        return config
    }

    Properties loadProperties(Properties ps,String path) {
        Reader reader = new File(_project.rootDir.getPath(), path).newReader()
        // Loads into the given Properties and returns it. Keys in the file overwrite existing
        // ones, and other keys are kept.
        ps.load(reader)
        reader.close()
        return ps
    }

    static class Config {
        private Properties properties

        Config(Properties properties) {
            this.properties = properties
        }

        public boolean containsKey(String key) {
            return properties.containsKey(key)
        }

        String get(String name) {
            return properties.get(name)
        }

        String get(String name, String defaultValue) {
            // Falls back to defaultValue only when the key is absent.
            if (properties.containsKey(name)) {
                return properties.get(name)
            }
            return defaultValue
        }

        void set(String name, String value) {
            properties.setProperty(name, value)
        }
    }

    /**
     * Off by default. openLog and closeLog switch it.
     */
    private boolean _isOpenLog = false

    public void openLog() {
        _isOpenLog = true
    }

    public void closeLog() {
        _isOpenLog = false
    }

    public boolean isOpenLog() {
        return _isOpenLog
    }
}
