package com.fast.plugin

import com.fast.tool.AnsiCode
import com.fast.tool.IO
import org.gradle.api.GradleException
import org.gradle.api.Project

class ProjectTemplateManager {

    private Project project

    ProjectTemplateManager(Project project) {
        this.project = project
        // Registers a "cfg" extension built from ProjectConfigurator, with this project passed to
        // its constructor.
        project.extensions.create("cfg", ProjectConfigurator, project)
        // The name comes from the label property and the parent folder from newdir; standard input
        // is read only when label is missing.
        project.task("setup") {
            doLast {
                def scanner = new Scanner(System.in)
                String projectName = null
                File dir = null
                if(project.hasProperty("label")){
                    projectName = project.label
                }
                if(project.hasProperty("newdir")){
                    dir = new File(project.newdir)
                }
                if(projectName == null){
                    project.logger.quiet("${AnsiCode.F_GREEN}please enter project name:${AnsiCode.ORGIN}")
                    projectName = scanner.nextLine()
                }
                // A blank name, or the root project's own name, stops the task before anything is
                // created.
                if (projectName == null || projectName.trim() == "" || projectName == project.rootProject.name) {
                    throw new GradleException("enter name illegal")
                }
                newProject(projectName,dir)
            }
        }
    }


    def newProject(String name, File dir) {
        def root = project.rootProject
        if (dir == null) {
            // Without newdir the new project sits beside the root, e.g. root /work/app and name
            // demo give /work/demo.
            dir = project.rootProject.file("..")
        }
        def projectDir = new File(dir, name)
        // An existing folder is refused, so the copy never overwrites it.
        if (!projectDir.exists()) {
            projectDir.mkdirs()
        } else {
            throw new GradleException("${projectDir} already exists")
        }
        def script = root.file('buildscript/setup.gradle')
        if (script.exists()) {
            // The root applies setup.gradle, when present, before copying, and the copy leaves
            // that script out.
            root.apply from: script.path
        }
        project.copy {
            from project.rootProject.rootDir
            into projectDir
            exclude "buildscript/setup.gradle"
        }
        // Dropping the copied .git lets git init start a fresh repository.
        IO.delete(new File(projectDir, ".git"))

        project.sh {
            shell(projectDir) {
                copy(project.file(".gitignore"), projectDir)
                cmd("echo '[exec git init]'")
                cmd("git init")
                cmd("echo '\n[exec gradle sync]'")
                cmd("./gradlew --no-daemon -q --console plain")
            }
        }
    }

    /**
     * The child gets the current environment as KEY=VALUE strings; stdout is printed fully before
     * stderr, and waitFor's exit code is returned.
     */
    private execSync(String command, File dir) {
        String[] envp = new String[System.getenv().size()]
        Integer i = 0
        System.getenv().entrySet().forEach {
            envp[i++] = "${it.key}=${it.value}"
        }
        def p = Runtime.getRuntime().exec(command, envp, dir)
        p.inputStream.eachLine {
            println it
        }
        p.errorStream.eachLine {
            println it
        }
        p.waitFor()
    }

}
