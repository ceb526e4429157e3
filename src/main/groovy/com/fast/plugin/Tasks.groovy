/*
 * Defines Gradle task types for a plugin: resolving a dependency and copying its files into a
 * directory, uploading to Maven repositories, tagging, generating a file from a template, and
 * composing a commit message. Several task actions read -P project properties at execution time,
 * and these replace values set in the build script. The template and commit tasks create their
 * builder from project.vcs.tpl inside configure, before the configuration closure runs, so builder
 * closures inside that closure already have a delegate. CommitGitTask builds its whole message
 * during configuration and only validates and commits it in doLast.
 */
package com.fast.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.Upload

class Tasks {

     /**********************
     *  task :下载依赖库
     ********************/
    static class DownloadDependencyTask extends DefaultTask {
        private def _dependency
        private def _dir

        String getDependency() {
            return _dependency
        }

        String getDir() {
            return _dir
        }

        void setDependency(String name) {
            _dependency = name
        }

        void setDir(String dir) {
            _dir = dir
        }

        /**
         * The -P values are applied just before use, so a command-line dependencyName or
         * dependencyDir overrides the one configured in the build script.
         */
        @TaskAction
        void download() {
            //-PdependencyName=''
            if (project.hasProperty('dependencyName')) {
                dependency(project.dependencyName)
            }
            //-PdependencyDir=''
            if (project.hasProperty('dependencyDir')) {
                dir(project.dependencyDir)
            }
            // ScriptManagerExtension.download invokes the closure with the resolved configuration. It copies
            // every file of the supplied cfg directly into dir.
            ScriptManagerExtension.download(project, dependency) { cfg ->
                project.copy {
                    from cfg.files
                    into dir
                }
            }
        }
    }

    /**
     * Holds one repository URL with its credentials. The no-arg constructor lets release and
     * snapshot closures fill the fields after construction.
     */
    static class Remote {
        private String target
        private String user
        private String password

        Remote(String target, String user, String password) {
            this.target = target
            this.user = user
            this.password = password
        }

        Remote() {
        }

        String getTarget() {
            return target
        }

        void setTarget(String target) {
            this.target = target
        }

        String getUser() {
            return user
        }

        void setUser(String user) {
            this.user = user
        }

        String getPassword() {
            return password
        }

        void setPassword(String password) {
            this.password = password
        }
    }

    /****************************************
     * 上传代码任务
     */
    static class UploadTask extends Upload {

        private Remote release
        private Remote snapshot

        Remote getRelease() {
            return release
        }

        void setRelease(Remote release) {
            this.release = release
        }

        Remote getSnapshot() {
            return snapshot
        }

        void setSnapshot(Remote snapshot) {
            this.snapshot = snapshot
        }

        //主仓库配置
        void release(Closure closure) {
            // A null closure leaves any existing release in place, unlike snapshot(null), which
            // clears snapshot.
            if (closure == null) {
                return
            }

            Remote remote = new Remote()
            // The new Remote is both the delegate and the argument, so the closure can set fields
            // directly or through its parameter. release is replaced only after the closure
            // returns.
            closure.delegate = remote
            closure.call(remote)
            this.release = remote
        }

        //快照仓库配置
        void snapshot(Closure closure) {
            if (closure == null) {
                // Clearing snapshot here does not drop it from the upload, because remotes refills
                // a null snapshot from project.local.
                this.snapshot = null
                return
            }
            Remote remote = new Remote()
            closure.delegate = remote
            closure.call(remote)
            this.snapshot = remote
        }

        @Override
        Task configure(Closure closure) {
            return super.configure(closure)
        }

        /**
         * 私库配置
         * 未配置时读取 project.local:
         *   maven.url
         *   maven.snaUrl
         *   maven.userName
         *   maven.userPass
         * @param closure
         */
        void remotes(Closure closure) {
            // The closure runs first with this task as delegate, so release or snapshot calls
            // inside it take precedence. Only what remains null afterwards is filled from
            // project.local.
            closure.delegate = this
            closure.call(this)

            if (this.release == null) {
                this.release = new Remote()
                this.release.target = project.local['maven.url']
                this.release.user = project.local['maven.userName']
                this.release.password = project.local['maven.userPass']
            }
            if (this.snapshot == null) {

                // For example, if the closure sets only release, snapshot gets maven.snaUrl with
                // the shared maven.userName and maven.userPass credentials.
                this.snapshot = new Remote()
                this.snapshot.target = project.local['maven.snaUrl']
                this.snapshot.user = project.local['maven.userName']
                this.snapshot.password = project.local['maven.userPass']
            }
            repositories {
                mavenDeployer {
                    //仓库地址（发布）
                    repository(url: release.target) {
                        authentication(userName: release.user, password: release.password)
                    }
                    //快照地址
                    if (snapshot != null && snapshot.target != null) {
                        snapshotRepository(url: snapshot.target) {
                            authentication(userName: snapshot.user, password: snapshot.password)
                        }
                    }
                }
            }
        }

        /**
         * pom
         * @param closure
         */
        void pom(Closure closure) {
            repositories {
                mavenDeployer {
                    // The closure is called with no arguments; its unqualified calls go to the
                    // object returned by pom.project {}.
                    closure.delegate = pom.project {}
                    closure.call()
                }
            }
        }

        void ver(String v) {
            repositories {
                mavenDeployer {
                    // Sets only the pom version, inside the same mavenDeployer block that pom
                    // configures.
                    pom.project {
                        version v
                    }
                }
            }
        }
    }

    /************************
     *
     *  Git - Tag
     *
     ************************/
    static class TagTask extends DefaultTask {
        //备注
        private String _comment = ''
        //标签
        private String _flag = ''
        //阶段
        private String _stage = ''

        String getComment() {
            return _comment
        }

        void setComment(String comment) {
            _comment = comment
        }

        String getFlag() {
            return _flag
        }

        void setFlag(String flag) {
            _flag = flag
        }

        String getStage() {
            return _stage
        }

        void setStage(String stage) {
            _stage = stage
        }

        @TaskAction
        void createTag() {
            //-PtagComment=''
            if (project.hasProperty('tagComment')) {
                // -PtagComment and -PtagFlag override configured values at execution time. stage
                // can only come from configuration and defaults to an empty string.
                comment(project.tagComment)
            }
            //-PtagFlag=''
            if (project.hasProperty('tagFlag')) {
                flag(project.tagFlag)
            }
            project.vcs.tag(comment, flag, stage)
        }
    }


    static class TempleteTask extends DefaultTask {
        /*模板地址*/
        public templete
        /**生成模板地址**/
        public File output
        /*内部模板构建器*/
        private TempeteBuilder _builder

        void builder(Closure closure) {
            if (closure != null) {
                closure.delegate = _builder
                closure.call()
            }
        }

        /**
         * Requires output to be set, since its parent directory is passed along with v.
         */
        void attach(v) {
            _builder.attach(v, output.parent)
        }

        void attachSource() {
            // Adds the directory holding the generated file to the Android main Java sources. This
            // needs the Android plugin's android extension on the project.
            project.android.sourceSets.main.java.srcDir output.parent
        }

        @Override
        Task configure(Closure closure) {
            // The builder exists before super.configure so builder closures have a delegate. The
            // output and templete fields are copied onto it afterwards, so a non-null templete
            // field overrides one set through builder.
            _builder = project.vcs.tpl({}) as TempeteBuilder
            super.configure(closure)
            if (output != null) {
                _builder.path = output
                //生成的文件作为任务输出
                this.outputs.file(project.file(_builder.targetPath))
            }
            if (templete != null) {
                _builder.templete = templete
            }
            if (_builder.templete != null) {
                this.inputs.property("tpl", _builder.templete)
            }
            return this
        }

        @TaskAction
        def build() {
            // Returns whatever the builder's build produces.
            return _builder.build()
        }
    }

    /***************************
     *  Commit
     *
     ***************************/
    static class CommitGitTask extends DefaultTask {
        /*内部模板构建器*/
        private TempeteBuilder _builder

        /**
         * lineInfo 以 '|' 分隔，每段写入一行，编号从 i 开始；
         * 写完后把下一个编号传给 closure
         */
        def addCommitInfo = { StringBuilder builder, String lineInfo, String type, int i, Closure closure ->
            int index = i
            if (lineInfo != null) {
                // split takes a regex, hence the escaped bar. An empty value such as mod= still
                // yields one empty piece and so one numbered line with no text.
                def info = lineInfo.split('\\|')
                for (String str in info) {
                    // For example, with lineInfo "a|b", type ADD and i 1, this writes "1. ADD a"
                    // and "2. ADD b", then passes 3 to closure.
                    builder.append("${index}. ${type} " + str.trim())
                    builder.append('\r\n')
                    index++
                }
                if (closure != null) {
                    return closure.call(index)
                }
                return null
            }
            return null
        }

        /*
       * CommitGitTask.builder(Closure)
       * @param closure
       */
        void builder(Closure closure) {
            if (closure != null) {
                closure.delegate = _builder
                closure.call()
            }
        }

        /**
         *  commit.templete（默认 local/commit.templete，可在 builder 中通过 commitPath 指定）
         *
         *  #新增
         *  add=feature_publick_1|bug_fixed_2|feature_del_456
         *  #修改
         *  mod=
         *  #删除
         *  del=
         *  #修复bug
         *  fixed=
         *  feature=
         *  version=
         *  event=
         *
         *  描述格式可在 builder 中通过 templeteInfo 指定，默认 ** [@feature] [@version] [@event] **
         */
        @Override
        Task configure(Closure closure) {
            _builder = project.vcs.tpl({}) as TempeteBuilder
            // The builder is created before super.configure runs the closure, so commitPath and
            // templeteInfo set through builder are visible below.
            closure.delegate = this

            Task task = super.configure(closure)

            String templeteInfo = '** [@feature] [@version] [@event] **'
            String commitPath = 'local/commit.templete'
            if (_builder.commitPath != null) {
                commitPath = _builder.commitPath
            }

            // Without the file, no doLast action is added, so running the task commits nothing.
            if (!project.file(commitPath).exists()) {
                return task
            }

            Properties properties = project.extensions.findByName('fast').loadProperties(commitPath)

            if (_builder.templeteInfo != null) {
                templeteInfo = _builder.templeteInfo
            }
            // feature, version and event are placed on the builder before getTplFormat receives
            // the format string.
            _builder.feature = properties['feature']
            _builder.version = properties['version']
            _builder.event = properties['event']

            StringBuilder builder = new StringBuilder()
            builder.append(_builder.getTplFormat(templeteInfo))
            builder.append('\r\n\n')

            // addCommitInfo receives index by value. indexCallBack writes the next number back, so
            // numbering continues across sections: add=a|b then fixed=c gives 1, 2 and then 3
            // FIXED c.
            Integer index = 1

            def indexCallBack = {
                index = it
                return it
            }

            if (properties['add'] != null) {
                addCommitInfo(builder, properties['add'], "ADD", index, indexCallBack)
            }
            if (properties['mod'] != null) {
                addCommitInfo(builder, properties['mod'], "MOD", index, indexCallBack)
            }
            if (properties['del'] != null) {
                addCommitInfo(builder, properties['del'], "DEL", index, indexCallBack)
            }
            if (properties['fixed'] != null) {
                addCommitInfo(builder, properties['fixed'], "FIXED", index, indexCallBack)
            }

            // The file was read during configuration, so edits made later are not seen. A missing
            // feature, version or event fails only when the task executes, not when it is
            // configured.
            task.doLast {

                if (properties['feature'] == null) {
                    throw new Exception("property 'feature' can not be null")
                }
                if (properties['version'] == null) {
                    throw new Exception("property 'version'can not be null")
                }
                if (properties['event'] == null) {
                    throw new Exception("property 'event' can not be null")
                }

                println 'commit.build=' + builder.toString()
                // The message starts with the formatted header and a blank line, followed by the
                // numbered ADD, MOD, DEL and FIXED lines in that order.
                project.vcs.commitMessage(builder.toString())
            }
            return task
        }
    }
}
