/*
 * Registers Gradle tasks that drive a git-flow branching workflow, and defines each task type as a
 * nested class. init acts only on the root project: it calls GitFlow.initFlow, registers the fixed
 * workflow tasks, then one switch and one cancel task per name from GitFlow.types(), and per-flow
 * switch and delete tasks when GitFlow.flows returns more than one flow. At execution, most tasks
 * read their parameters first from project properties such as -Pn, -Pb and -Pt, then fall back to
 * values set when the task was configured. They then call GitFlow.instance() or a static GitFlow
 * method, and most log info() afterwards. The test, release and hotfix finishing tasks, and
 * startTest, build their tag names through tags() from the versions of the projects in the build.
 */
package com.fast.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
 * Holds only static helpers and the nested task types, so it keeps no state of its own beyond what
 * GitFlow holds.
 */
class GitFlowTasks {
    /**
     * 获取tags
     * @param type 后缀
     */
    private static String[] tags(Project rootProject, String type) {
        // Builds one tag name per qualifying project as version, then projectFlag when that
        // property exists, then the suffix. For example, version '2.1.0' with projectFlag '-web'
        // and type '-beta' gives '2.1.0-web-beta', and without projectFlag gives '2.1.0-beta'.
        def tagsList = []
        for (Project p in rootProject.allprojects) {
            boolean hasFlowTag = p.hasProperty('flowTag')
            // Skips projects whose version is Gradle's default 'unspecified'. A project with no
            // flowTag property is included, while one that defines flowTag is included only when
            // the value is truthy.
            if (!'unspecified'.equals(p.version) && (!hasFlowTag || (hasFlowTag && p.flowTag))) {
                if (p.hasProperty('projectFlag')) {
                    tagsList.add(p.version + p.projectFlag + type)
                } else {
                    tagsList.add(p.version + type)
                }
            }
        }
        // Returns an empty array when no project qualifies; every caller treats a length of 0 as
        // an error and stops.
        return tagsList.toArray(new String[0])
    }
    /**
     * 初始化
     */
    static void init(Project project) {
        // Only the root project registers tasks, so applying this to subprojects adds nothing and
        // no task name is registered twice.
        if (project != project.rootProject) {
            return
        }
        // Runs before any task is registered and before GitFlow.flows(project) and
        // GitFlow.currentFlow() are read further down.
        GitFlow.initFlow(project)

        // The configuration closure sets the group and the description. Any value set here on
        // tasks that take parameters is only a fallback for the matching -P property.
        project.task(type: GitFlowInitTask, 'initFlow') {
            group = "git-flow"
            description = '初始化Gitflow'
        }

        project.task(type: GitFlowInfoTask, 'info') {
            group = "git-flow"
            description = '显示Gitflow项目信息'
        }

        project.task(type: StartFeatureTask, 'startFeature') {
            group = "git-flow"
            description = '开始功能开发'
        }

        project.task(type: FinishFeatureTask, 'finishFeature') {
            group = "git-flow"
            description = '完成功能开发'
        }

        project.task(type: RebaseFeatureTask, 'rebaseFeature') {
            group = "git-flow"
            description = '完成功能开发(rebase)'
        }

        project.task(type: StartReleaseTask, 'startRelease') {
            group = "git-flow"
            description = '开始版本发布'
        }

        project.task(type: FinishReleaseTask, 'finishRelease') {
            group = "git-flow"
            description = '完成版本发布'
        }

        project.task(type: StartHotfixTask, 'startHotfix') {
            group = "git-flow"
            description = '开始修复BUG'
        }

        project.task(type: FinishHotfixTask, 'finishHotfix') {
            group = "git-flow"
            description = '完成修复BUG'
        }

        project.task(type: StartTestTask, 'startTest') {
            group = "git-flow"
            description = '开始测试'
        }

        project.task(type: FinishTestTask, 'finishTest') {
            group = "git-flow"
            description = '完成测试'
        }

        project.task(type: CreateFlowTask, 'createFlow') {
            group = "git-flow"
            description = '创建新的Gitflow流程'
        }

        project.task(type: CreateWorktreeTask, 'createWorktree') {
            group = "git-flow"
            description = '创建新工作区'
        }

        project.task(type: HelpTask, 'helpFlow') {
            group = "git-flow"
            description = '帮助'
        }

        project.task(type: StartCodeReviewTask, 'codeReview') {
            group = "git-flow"
            description = '开始code review'
        }

        // Creates two tasks per type name, e.g. 'feature' yields switchFeature and cancelFeature.
        for (String item in GitFlow.types()) {
            // capitalise the first letter for the task name
            char[] cs = item.toCharArray()
            // Upper-cases the first character by ASCII arithmetic: 'f' is 102, and 102 - 97 + 65 =
            // 70, which is 'F'. This assumes that the first character is a lowercase ASCII letter.
            cs[0] = (char) ((int) cs[0] - (int) 'a' + (int) 'A')

            project.task(type: SwitchTask, "switch" + new String(cs)) {
                group = "git-flow-types"
                // Stores the fallback type. A -Pn property still wins when the task runs, so
                // running switchFeature -Pn=release switches to 'release'.
                type = item
                description = '切换任务'

            }

            project.task(type: CancelTask, "cancel" + new String(cs)) {
                group = "git-flow-cancel"
                type = item
                description = '取消任务'
            }
        }
        project.task(type: MergeBranchTask, "mergeTask") {
            group = "git-flow-other"
            description = '合并分支'
        }

        // With one flow or none, no switchX or deleteX flow tasks are created at all.
        String[] flows = GitFlow.flows(project)
        if (flows.length > 1) {
            for (String item in flows) {
                char[] cs = item.toCharArray()
                cs[0] = (char) ((int) cs[0] - (int) 'a' + (int) 'A')

                project.task(type: SwitchFlowTask, "switch" + new String(cs)) {
                    group = "git-flow-flows"
                    type = item
                }
                // 'main' and the flow that is current while the build is configured get a switch
                // task but never a delete task.
                if ('main'.equals(item) || item.equals(GitFlow.currentFlow())) {
                    continue
                }
                project.task(type: DeleteFlowTask, "delete" + new String(cs)) {
                    group = "git-flow-flows"
                    type = item
                }
            }
        }
    }

    /**
     * Creates or switches to the flow named by -Pn, optionally based on -Pb, through the
     * three-argument GitFlow.switchFlow.
     */
    static class CreateFlowTask extends DefaultTask {
        private _type
        private _base

        void setType(String type) {
            _type = type
        }

        @Input
        String getType() {
            // A project property always takes precedence over the value configured on the task.
            return project.hasProperty('n') ? project.n : _type
        }

        void setBase(String base) {
            _base = base
        }

        @Input
        @Optional
        String getBase() {
            return project.hasProperty('b') ? project.b : _base
        }

        @TaskAction
        void start() {
            if (type != null) {
                GitFlow.switchFlow(project, type, base)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('create flow meed a flow name')
            }
        }
    }

    /**
     * Creates a git worktree for a target from a base, taken from -Pt and -Pb or from the
     * configured values. It prints both values before checking them.
     */
    static class CreateWorktreeTask extends DefaultTask {
        private _target
        private _base

        void setTarget(String target) {
            _target = target
        }

        @Input
        String getTarget() {
            return project.hasProperty('t') ? project.t : _target
        }

        void setBase(String base) {
            _base = base
        }

        @Input
        String getBase() {
            return project.hasProperty('b') ? project.b : _base
        }

        @TaskAction
        void start() {
            println('target:' + this.getTarget())
            println('base:' + this.getBase())
            // Both values must be non-null; otherwise only an error is logged and no worktree is
            // made.
            if (target != null && base != null) {
                GitFlow.instance().git().worktree(target, base)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('create work tree target or base is null')
            }
        }
    }

    /**
     * Logs usage text for the n, b and t properties and for the per-project flowTag and
     * projectFlag extensions that tags() reads.
     */
    static class HelpTask extends DefaultTask {

        @TaskAction
        void start() {
            GitFlow.instance().log('''
            start[type] -Pn=名称 -Pb=基于 -Pt=标签
            n 名称
            b 基础
            t 标签
            flowTag 是否允许生成项目标签
            	project(':项目名称').ext.flowTag = true
            projectFlag 项目标识介于版本与版本类型之间(version[projectFlag]type)
            	project(':项目名称').ext.projectFlag = 'web'
            	v2.1.3.2018.1.06-web-beta
            ''')
        }
    }

    /**
     * Asks GitFlow to start a code review assigned to the -Passign user, with source -Ps and
     * target -Pt. None of these getters is annotated as a task input.
     */
    static class StartCodeReviewTask extends DefaultTask {
        private String _target
        private String _source
        private _person

        def getTarget() {
            return project.hasProperty('t') ? project.t : _target
        }

        void setTarget(target) {
            _target = target
        }

        def getSource() {
            return project.hasProperty('s') ? project.s : _source
        }

        void setSource(String source) {
            _source = source
        }

        String getPerson() {
            return project.hasProperty('assign') ? project.assign : _person
        }

        void setPerson(person) {
            this._person = person
        }

        @TaskAction
        void start() {
            // Only the assignee is checked here, so source and target are passed through even when
            // they are null.
            if (person != null) {
                GitFlow.instance().startCodeReview(person, source, target)
            } else {
                GitFlow.instance().error('assign user can not be null')
            }
        }
    }

    /**
     * Deletes the flow named by -Pn or by the configured type through the static GitFlow.delete,
     * then logs the updated info.
     */
    static class DeleteFlowTask extends DefaultTask {
        private _type

        void setType(String type) {
            _type = type
        }

        @Input
        String getType() {
            return project.hasProperty('n') ? project.n : _type
        }

        @TaskAction
        void start() {
            if (type != null) {
                GitFlow.delete(project, type)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('delete flow meed flow name')
            }
        }
    }

    /**
     * Switches the shared GitFlow instance to another work type, such as a feature or release.
     */
    static class SwitchTask extends DefaultTask {
        private _type

        void setType(String type) {
            _type = type
        }

        @Input
        String getType() {
            return project.hasProperty('n') ? project.n : _type
        }

        @TaskAction
        void start() {
            if (type != null) {
                GitFlow.instance().switchType(type)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('switch action type meed action name')
            }
        }
    }

    static class SwitchFlowTask extends DefaultTask {
        private _type

        void setType(String type) {
            _type = type
        }

        String getType() {
            return project.hasProperty('n') ? project.n : _type
        }

        @TaskAction
        void start() {
            if (type != null) {
                GitFlow.switchFlow(project, type)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('switch flow meed flow name')
            }
        }
    }

    /**
     * Gitflow-初始化命令
     */
    static class GitFlowInitTask extends DefaultTask {

        /**
         * Each setter writes straight into the GitFlow singleton when the task is configured, so
         * the names it sets are shared by all other tasks in the same build.
         */
        void setMasterName(String master) {
            GitFlow.instance().masterName = master
        }

        void setDevelopName(String develop) {
            GitFlow.instance().developName = develop
        }

        void setFeatureName(String feature) {
            GitFlow.instance().featureName = feature
        }

        void setReleaseName(String release) {
            GitFlow.instance().releaseName = release
        }

        void setHotfixName(String hotfix) {
            GitFlow.instance().hotfixName = hotfix
        }

        @TaskAction
        void start() {
            // Info is logged only when init() reports success.
            if (GitFlow.instance().init()) {
                GitFlow.instance().log(GitFlow.instance().info())
            }
        }
    }

    /**
     * 显示Gitflow信息
     */
    static class GitFlowInfoTask extends DefaultTask {
        @TaskAction
        void start() {
            GitFlow.instance().log(GitFlow.instance().info())
        }
    }

    /**
     * 开始功能开发
     */
    static class StartFeatureTask extends DefaultTask {
        /**
         * Starts a feature branch named by -Pn, optionally based on -Pb. The review flag defaults
         * to true.
         */
        private String _feature
        private String _base

        private boolean _review = true

        boolean isReview() {
            // When -Pr is given, only the exact string 'true' enables review; -Pr=yes or -Pr=TRUE
            // turns it off.
            return project.hasProperty('r') ? 'true'.equals(project.r) : _review
        }

        void setReview(boolean review) {
            this._review = review
        }

        @Input
        String getFeature() {
            return project.hasProperty('n') ? project.n : _feature
        }

        @Input
        @Optional
        String getBase() {
            return project.hasProperty('b') ? project.b : _base
        }

        void setFeature(String feature) {
            this._feature = feature
        }

        void setBase(String base) {
            this._base = base
        }

        @TaskAction
        void start() {
            if (feature != null) {
                // Echoes the review setting that was chosen to standard output before the feature
                // is started.
                System.out.println('startFeature .review=' + review)
                GitFlow.instance().startFeature(feature, base, review)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('start feature meed a feature name')
            }
        }
    }

    /**
     * 完成功能开发
     */
    static class FinishFeatureTask extends DefaultTask {
        /**
         * Logs this task's name, finishes the current feature through GitFlow, then logs the new
         * state.
         */
        @TaskAction
        void start() {
            GitFlow.instance().log('task ' + getName())
            GitFlow.instance().finishFeature()
            GitFlow.instance().log(GitFlow.instance().info())
        }
    }

    /**
     * 完成功能开发
     */
    static class RebaseFeatureTask extends DefaultTask {
        /**
         * The user flag defaults to false; a -Pu property replaces it when present, read as text
         * ("true" is true), and the result is passed to rebaseFeature.
         */
        private boolean _isUser = false

        boolean isUser() {
            return project.hasProperty('u') ? project.u.toString().toBoolean() : _isUser
        }

        @TaskAction
        void start() {
            GitFlow.instance().rebaseFeature(isUser())
            GitFlow.instance().log(GitFlow.instance().info())
        }
    }

    /**
     * 开始测试
     */
    static class StartTestTask extends DefaultTask {
        /**
         * Starts a test phase named by -Pn with optional base -Pb, and tags it with '-beta' tags
         * built by tags().
         */
        private String _release
        private String _base
        private String _tag

        @Input
        String getRelease() {
            return project.hasProperty('n') ? project.n : _release
        }

        void setRelease(String release) {
            this._release = release
        }

        @Input
        @Optional
        String getBase() {
            return project.hasProperty('b') ? project.b : _base
        }

        void setBase(String base) {
            this._base = base
        }

        @TaskAction
        void start() {
            // A root project at version '1.0.0' with one unflagged subproject at '1.1.0' gives
            // ['1.0.0-beta', '1.1.0-beta'].
            def tags = tags(project, '-beta')
            // Needs both a name and at least one tag; if either is missing, nothing is started and
            // only an error is logged.
            if (release != null && tags.length > 0) {
                GitFlow.instance().startTest(release, base, tags)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('start test meed  test name and tag')
            }
        }
    }

    /**
     * 完成测试
     */
    static class FinishTestTask extends DefaultTask {
        /**
         * Finishes testing using '-rc' tags, e.g. version '1.0.0' becomes '1.0.0-rc'.
         */
        @TaskAction
        void start() {
            def tags = tags(project, '-rc')
            if (tags.length > 0) {
                GitFlow.instance().finishTest(tags)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('finish test meed tag')
            }
        }
    }

    /**
     * 开始版本发布
     */
    static class StartReleaseTask extends DefaultTask {

        /**
         * Name and optional base of the release branch, read from -Pn and -Pb ahead of the
         * configured values.
         */
        private String _release
        private String _base

        @Input
        String getRelease() {
            return project.hasProperty('n') ? project.n : _release
        }

        void setRelease(String release) {
            this._release = release
        }

        @Input
        @Optional
        String getBase() {
            return project.hasProperty('b') ? project.b : _base
        }

        void setBase(String base) {
            this._base = base
        }

        @TaskAction
        void start() {
            // A null release name only logs an error and never reaches startRelease.
            if (release != null) {
                GitFlow.instance().startRelease(release, base)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('start release meed a release name')
            }
        }
    }

    /**
     * 完成发布
     */
    static class FinishReleaseTask extends DefaultTask {
        @TaskAction
        void start() {
            // Finishing a release tags each qualifying project with its version plus '-release'.
            def tags = tags(project, '-release')
            if (tags.length > 0) {
                GitFlow.instance().finishRelease(tags)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('finish release meed tag')
            }
        }
    }

    /**
     * 开始修复BUG
     */
    static class StartHotfixTask extends DefaultTask {

        /**
         * Name of the hotfix branch, read from -Pn ahead of the configured value.
         */
        private String _hotfix

        @Input
        String getHotfix() {
            return project.hasProperty('n') ? project.n : _hotfix
        }

        void setHotfix(String hotfix) {
            this._hotfix = hotfix
        }

        @TaskAction
        void start() {
            if (hotfix != null) {
                GitFlow.instance().startHotfix(hotfix)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('start hotfix meed a hotfix name')
            }
        }
    }

    /**
     * 完成修复bug
     */
    static class FinishHotfixTask extends DefaultTask {

        @TaskAction
        void start() {
            // Finishing a hotfix tags each qualifying project with its version plus '-hotfix'.
            def tags = tags(project, '-hotfix')
            if (tags.length > 0) {
                GitFlow.instance().finishHotfix(tags)
                GitFlow.instance().log(GitFlow.instance().info())
            } else {
                GitFlow.instance().error('finish hotfix meed tag name')
            }
        }
    }

    /**
     * Cancels work of the configured type or the -Pn type.
     */
    static class CancelTask extends DefaultTask {
        private _type

        void setType(String type) {
            _type = type
        }

        @Input
        String getType() {
            return project.hasProperty('n') ? project.n : _type
        }

        @TaskAction
        void start() {
            // Unlike the other tasks, there is no null check here, so a missing type reaches
            // cancel unchanged.
            GitFlow.instance().cancel(type)
            GitFlow.instance().log(GitFlow.instance().info())
        }
    }

    /**
     * Merges one branch into another with a message and a fast-forward option, read from -Pf, -Pt,
     * -Pm and -Pfast ahead of the configured values.
     */
    static class MergeBranchTask extends DefaultTask {
        private String _fromBranch
        private String _toBranch
        private String _message
        private boolean _canFast = false

        void setType(String type) {
            _type = type
        }

        @Input
        String getFromBranch() {
            return project.hasProperty('f') ? project.f : _fromBranch
        }

        @Input
        String getToBranch() {
            return project.hasProperty('t') ? project.t : _toBranch
        }

        @Input()
        String getMessage() {
            return project.hasProperty('m') ? project.m : _message
        }

        @Input
        boolean getCanFast() {
            // A -Pfast value is text; the name also finds the 'fast' extension, which is no value.
            return project.hasProperty('fast') && project.fast instanceof String ? project.fast.toBoolean() : _canFast
        }

        void setFromBranch(String branch) {
            _fromBranch = branch
        }

        void setToBranch(String branch) {
            _toBranch = branch
        }

        void setMessage(String message) {
            _message = message
        }

        void setCanFast(boolean fast) {
            _canFast = fast
        }

        /**
         * Passes the project and all four values to GitFlow.mergeBranch without checking any of
         * them. Unlike most tasks, it logs no info afterwards.
         */
        @TaskAction
        void start() {
            GitFlow.instance().mergeBranch(project, fromBranch, toBranch, message, canFast)
        }
    }
}
