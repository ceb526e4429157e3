/*
 * Gradle plugin that, when applied, registers the 'fast', 'vcs', 'builder', 'helper', 'setup',
 * 'linker', 'sct', 'taskext' and 'sh' extensions, builds shared configuration, creates 'sdk' and
 * 'commit' tasks, and adds Maven repositories. Configuration is built from environment variables
 * merged with optional properties files and exposed as 'params' and 'local'. The order in apply
 * matters: 'fast' must exist before initProperties looks it up, and 'params' must exist before
 * initRepositories reads Maven URLs from it.
 */
package com.fast.plugin

import com.fast.plugin.as.AndroidBuildManagerWrapper

import org.gradle.api.Plugin
import org.gradle.api.Project

class BuildPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.apply(plugin: 'maven-publish')
        project.extensions.create('fast', Extend, project)
        Log.init(project)
        // Runs right after the 'fast' extension is created, because initProperties finds that
        // extension by name to load the properties files.
        initProperties(project)
        // VersionControl.get(project) gives both the public type and the instance type of the
        // extension registered as 'vcs'.
        project.extensions.create(VersionControl.get(project), 'vcs', VersionControl.get(project), project)
        project.extensions.create('builder', BuildManagerWrapper, project)
        project.extensions.create('helper', AndroidBuildManagerWrapper, project)
        project.extensions.create('setup', SetupScript, project)
        project.extensions.create('linker', LinkExtension)
        project.extensions.create('sct', ScriptManagerExtension, project)
        project.extensions.create('taskext', TaskExtender, project)
        project.extensions.create('sh', ShellManager)
        GitFlowTasks.init(project)
        initTasks(project)
        def res = GitLab.init(project)
        initRepositories(project, res)
    }

    private initRepositories(Project project, boolean res) {
        // Repositories are added by default; only a project property 'initRepositories' with a
        // false value turns this off.
        if (!project.hasProperty('initRepositories') || project.initRepositories) {
            project.repositories {
                // Each repository is added only when its URL parameter is set, and a username or
                // password is assigned only when that value is non-null.
                if (project.params['maven.url'] != null) {
                    maven {
                        allowInsecureProtocol true
                        url project.uri(project.params['maven.url'])
                        credentials {
                            if (project.params['maven.userName'] != null)
                                username = project.params['maven.userName']
                            if (project.params['maven.userPass'] != null)
                                password = project.params['maven.userPass']
                        }
                    }
                }
                // Uses the same user name and password parameters as the repository above.
                if (project.params['maven.snaUrl'] != null) {
                    maven {
                        allowInsecureProtocol true
                        url project.uri(project.params['maven.snaUrl'])
                        credentials {
                            if (project.params['maven.userName'] != null)
                                username = project.params['maven.userName']
                            if (project.params['maven.userPass'] != null)
                                password = project.params['maven.userPass']
                        }
                    }
                }
            }
        }
    }

    private void initTasks(Project project) {
        def groupName = 'sdk'

        project.task(type: Tasks.TagTask, 'createTag') {
            group groupName
        }

        project.task(type: Tasks.TagTask, 'tag') {
            group groupName
        }

        project.task(type: Tasks.DownloadDependencyTask, 'downloadDcy') {
            group groupName
        }

        project.task(type: Tasks.TempleteTask, 'tpl') {
            group groupName
        }

        // The 'maven' plugin id is checked here, and the 'maven-publish' plugin applied in apply
        // does not satisfy this check.
        if (project.plugins.hasPlugin('maven')) {
            project.task(type: Tasks.UploadTask, 'upload') {
                group groupName
            }
        }

        // Only the root project gets the commit-message task and the ProjectTemplateManager.
        if (project == project.rootProject) {
            project.task(type: Tasks.CommitGitTask, 'commitMessage') { group 'commit' }
            new ProjectTemplateManager(project)
        }
    }

    private void initProperties(Project project) {
        def ps = new Properties()
        // Environment variables go into the Properties object first.
        for (key in System.getenv().keySet()) {
            ps.put(key, System.getenv(key))
        }
        // Both files are resolved from the root project directory, and use.properties is loaded
        // before local.properties.
        if (project.rootProject.file('use.properties').exists())
            ps = project.extensions.findByName('fast').loadProperties(ps, 'use.properties')
        if (project.rootProject.file('local.properties').exists())
            project.extensions.findByName('fast').loadProperties(ps, 'local.properties')
        // 'params' and 'local' are two Config wrappers around the same Properties object.
        project.extensions.add('params', new Extend.Config(ps))
        project.extensions.add('local', new Extend.Config(ps))
    }
}
