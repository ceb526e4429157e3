/*
 * The git-flow workflow behind GitFlowTasks, run on the root project's git repository. A flow is a
 * named line of work with a develop branch of its own: 'main' uses develop, a flow x uses
 * x/develop, and master is shared. Each flow remembers, per type (feature, test, release,
 * hotfix), the branch in progress. The state is kept in .git/fast-flow.properties, so that every
 * build of the repository sees the same flows.
 */
package com.fast.plugin

import org.gradle.api.GradleException
import org.gradle.api.Project

class GitFlow {
    private static GitFlow _instance
    /** The branch kinds whose names init saves, each kept in the field kind + 'Name'. */
    private static final List<String> NAMED = ['master', 'develop', 'feature', 'release', 'hotfix', 'test']

    String masterName = 'master'
    String developName = 'develop'
    String featureName = 'feature/'
    String releaseName = 'release/'
    String hotfixName = 'hotfix/'
    String testName = 'test/'

    private final Project project
    private final Git git
    private final File stateFile
    private final Properties state = new Properties()

    private GitFlow(Project project) {
        this.project = project
        git = new Git(project.rootDir)
        stateFile = new File(project.rootDir, '.git/fast-flow.properties')
        if (stateFile.exists()) {
            stateFile.withReader { state.load(it) }
            NAMED.each { type ->
                if (state.containsKey("name.${type}")) this."${type}Name" = state.getProperty("name.${type}")
            }
        }
    }

    static void initFlow(Project project) {
        _instance = new GitFlow(project)
    }

    static GitFlow instance() {
        return _instance
    }

    static String[] types() {
        return ['feature', 'test', 'release', 'hotfix'] as String[]
    }

    static String[] flows(Project project) {
        return instance().state.getProperty('flows', 'main').split(',')
    }

    static String currentFlow() {
        return instance().state.getProperty('flow', 'main')
    }

    static void switchFlow(Project project, String name) {
        switchFlow(project, name, null)
    }

    /**
     * Switches to the flow, first creating its develop branch from base (by default the main
     * develop branch) when the flow is new.
     */
    static void switchFlow(Project project, String name, String base) {
        GitFlow flow = instance()
        List<String> names = flows(project).toList()
        if (!names.contains(name)) {
            flow.git.run('branch', flow.develop(name), base ?: flow.developName)
            names.add(name)
            flow.state.setProperty('flows', names.join(','))
        }
        flow.git.run('checkout', flow.develop(name))
        flow.state.setProperty('flow', name)
        flow.save()
    }

    static void delete(Project project, String name) {
        GitFlow flow = instance()
        if ('main' == name || name == currentFlow() || !flows(project).contains(name)) {
            flow.error("flow ${name} can not be deleted")
            return
        }
        flow.git.run('branch', '-D', flow.develop(name))
        flow.state.stringPropertyNames().findAll { it.startsWith(name + '.') }.each { flow.state.remove(it) }
        flow.state.setProperty('flows', (flows(project) - name).join(','))
        flow.save()
    }

    Git git() {
        return git
    }

    void log(String message) {
        project.logger.lifecycle(message)
    }

    void error(String message) {
        project.logger.quiet("error: ${message}")
    }

    /**
     * Needs a first commit; makes master and develop where they are missing and checks out develop.
     */
    boolean init() {
        if (!git.exists('HEAD')) {
            error('git-flow needs a repository with a first commit')
            return false
        }
        if (!git.exists(masterName)) git.run('branch', masterName)
        if (!git.exists(developName)) git.run('branch', developName, masterName)
        git.run('checkout', developName)
        NAMED.each { type ->
            state.setProperty("name.${type}", this."${type}Name" as String)
        }
        save()
        return true
    }

    String info() {
        def text = new StringBuilder()
        text.append("flow: ${currentFlow()} (${flows(project).join(', ')})\n")
        text.append("branch: ${git.run('rev-parse', '--abbrev-ref', 'HEAD')}\n")
        text.append("master: ${masterName}, develop: ${develop(currentFlow())}")
        for (String type in types()) {
            if (current(type) != null) text.append("\n${type}: ${current(type)}")
        }
        return text.toString()
    }

    void switchType(String type) {
        String branch = type == 'master' ? masterName : type == 'develop' ? develop(currentFlow()) : inProgress(type)
        if (branch != null) git.run('checkout', branch)
    }

    void startFeature(String name, String base, boolean review) {
        start('feature', featureName + name, base ?: develop(currentFlow()))
        state.setProperty("${currentFlow()}.feature.review", review as String)
        save()
    }

    /** Merges the feature into develop, with a merge commit when it was started for review. */
    void finishFeature() {
        String branch = inProgress('feature')
        if (branch == null) return
        boolean review = 'true' == state.getProperty("${currentFlow()}.feature.review")
        git.run('checkout', develop(currentFlow()))
        git.run('merge', review ? '--no-ff' : '--ff', '--no-edit', branch)
        end('feature', branch)
    }

    /** Rebases the feature onto develop and moves develop to it; a user's feature branch stays. */
    void rebaseFeature(boolean isUser) {
        String branch = inProgress('feature')
        if (branch == null) return
        git.run('rebase', develop(currentFlow()), branch)
        git.run('checkout', develop(currentFlow()))
        git.run('merge', '--ff-only', branch)
        if (!isUser) end('feature', branch)
    }

    void startTest(String name, String base, String[] tags) {
        start('test', testName + name, base ?: develop(currentFlow()))
        tags.each { git.run('tag', it) }
    }

    void finishTest(String[] tags) {
        finish('test', [develop(currentFlow())], tags)
    }

    void startRelease(String name, String base) {
        start('release', releaseName + name, base ?: develop(currentFlow()))
    }

    void finishRelease(String[] tags) {
        finish('release', [masterName, develop(currentFlow())], tags)
    }

    void startHotfix(String name) {
        start('hotfix', hotfixName + name, masterName)
    }

    void finishHotfix(String[] tags) {
        finish('hotfix', [masterName, develop(currentFlow())], tags)
    }

    /** Drops the branch in progress of the type, unmerged, and returns to develop. */
    void cancel(String type) {
        String branch = inProgress(type)
        if (branch == null) return
        git.run('checkout', develop(currentFlow()))
        end(type, branch)
    }

    void mergeBranch(Project project, String from, String to, String message, boolean canFast) {
        git.run('checkout', to)
        git.run('merge', canFast ? '--ff' : '--no-ff', '-m', message ?: "Merge branch '${from}' into ${to}", from)
    }

    /**
     * Opens a GitLab merge request from source (the current branch) to target (develop), assigned
     * to the user named person.
     */
    void startCodeReview(String person, String source, String target) {
        String token = project.params['gitlab_token']
        String from = source ?: git.run('rev-parse', '--abbrev-ref', 'HEAD')
        String to = target ?: develop(currentFlow())
        GitLabApi.getUserByName(GitLabApi.gitlab_apiUrl, person, token) { int userId ->
            GitLabApi.searchProjectId({ GitLabApi.Message m ->
                m.preUrl = GitLabApi.gitlab_apiUrl
                m.accessTokens = token
                m.projectName = project.rootProject.name
            }) { int projectId ->
                if (userId == -1 || projectId == -1) {
                    error("no gitlab user ${person} or project ${project.rootProject.name}")
                    return
                }
                GitLabApi.postMergeRequest({ GitLabApi.Message m ->
                    m.preUrl = GitLabApi.gitlab_apiUrl
                    m.accessTokens = token
                    m.projectId = projectId
                    m.title = "Merge ${from} into ${to}"
                    m.sourceBranch = from
                    m.targetBranch = to
                    m.assigneeId = userId as String
                }, null)
            }
        }
    }

    private String develop(String flow) {
        return flow == 'main' ? developName : "${flow}/${developName}"
    }

    private String current(String type) {
        return state.getProperty("${currentFlow()}.${type}")
    }

    /** The branch in progress of the type, or null after logging that there is none. */
    private String inProgress(String type) {
        String branch = current(type)
        if (branch == null) error("no ${type} in progress")
        return branch
    }

    private void start(String type, String name, String base) {
        if (current(type) != null) {
            throw new GradleException("${type} ${current(type)} is in progress")
        }
        String branch = currentFlow() == 'main' ? name : "${currentFlow()}/${name}"
        git.run('checkout', '-b', branch, base)
        state.setProperty("${currentFlow()}.${type}" as String, branch)
        save()
    }

    /** Tags the branch in progress, merges it into each target in turn and deletes it. */
    private void finish(String type, List<String> targets, String[] tags) {
        String branch = inProgress(type)
        if (branch == null) return
        git.run('checkout', branch)
        tags.each { git.run('tag', it) }
        targets.each {
            git.run('checkout', it)
            git.run('merge', '--no-ff', '--no-edit', branch)
        }
        end(type, branch)
    }

    private void end(String type, String branch) {
        git.run('branch', '-D', branch)
        state.remove("${currentFlow()}.${type}" as String)
        save()
    }

    private void save() {
        stateFile.withWriter { state.store(it, 'git-flow') }
    }

    /** Runs Debian's git in the repository folder. */
    static class Git {
        final File dir

        Git(File dir) {
            this.dir = dir
        }

        /** Returns the trimmed output; a failing command throws with git's message. */
        String run(String... args) {
            Process process = new ProcessBuilder(['git'] + args.toList()).directory(dir).start()
            String output = process.inputStream.text
            String error = process.errorStream.text
            if (process.waitFor() != 0) {
                throw new GradleException("git ${args.join(' ')}: ${error.trim()}")
            }
            return output.trim()
        }

        boolean exists(String ref) {
            return new ProcessBuilder('git', 'rev-parse', '--verify', '--quiet', ref).directory(dir).start().waitFor() == 0
        }

        /** Checks out a new branch target, made from base, in the folder beside the repository. */
        void worktree(String target, String base) {
            run('worktree', 'add', '-b', target, new File(dir.parentFile, "${dir.name}-${target.replace('/', '-')}").path, base)
        }
    }
}
