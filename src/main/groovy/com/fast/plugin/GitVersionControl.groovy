/*
 * Runs git as an external process in the project directory to supply version data to the
 * VersionControl base: the build number is a commit count and the revision is today's date. Every
 * query goes through command, which works out a git directory prefix on the first call, keeps it,
 * and starts the process. Callers then read the process's standard output line by line.
 * Higher-level helpers read the current branch, the latest commit and the remotes, create a tag
 * from the full version, and commit all tracked changes while reporting output through a closure.
 */
package com.fast.plugin

import org.gradle.api.GradleException
import org.gradle.api.Project

import java.text.SimpleDateFormat

/**
 * git版本控制
 */
class GitVersionControl extends VersionControl {

    /**
     * Directory prefix put in front of each git command; once resolved it is never null, and an
     * empty value means git is taken from PATH.
     */
    private String _gitDir

    GitVersionControl(Project project) {
        super(project)
        // Probe command so that a missing git is reported at construction; a failure only prints a
        // message, and the object is still built.
        try {
            command("git version")
        } catch (Exception e) {
            println("执行git失败,请确认是否添加git到PATH或在local.properties配置git.dir")
        }
        // These are closures, so the commit count and the date are worked out each time they are
        // called, not here.
        build = {
            getVersion()
        }
        revision = {
            new SimpleDateFormat('yyyy-MM-dd').format(new Date())
        }
    }


    private def command(String command) {
        // Resolution order is the project property gitDir, then the environment variable
        // FAST_GIT_DIR. A separator is added to a non-empty directory, so /usr/bin becomes
        // /usr/bin/ and the command reads /usr/bin/git log.
        if (_gitDir == null && project.hasProperty('gitDir')) {
            _gitDir = project.gitDir
        }
        if (_gitDir == null) {
            _gitDir = System.getenv("FAST_GIT_DIR")
        }
        if (_gitDir != null && !''.equals(_gitDir) && !_gitDir.endsWith(File.separator)) {
            _gitDir += (File.separator)
        }
        if (_gitDir == null) {
            _gitDir = ''
        }
        def cmd = "${_gitDir}${command}"
        Log.d(cmd)
        // A null environment lets the process inherit the current one, and it runs in the project
        // directory.
        return cmd.execute(null, project.projectDir)
    }

    def commandResults(String command) {
        def process = this.command(command)
        //获取返回结果
        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        def list = []
        String line = null
        while ((line = reader.readLine()) != null) {
            list.add(line)
        }
        reader.close()
        return list
    }

    @Override
    public int getVersion() {
        // Each later check overwrites the earlier one, so the projectDir field beats the
        // gitProjectDir property, which beats the project directory.
        def gitProjectDir = project.projectDir
        if (project.hasProperty('gitProjectDir')) {
            gitProjectDir = project.gitProjectDir
        }
        if (projectDir != null) {
            gitProjectDir = projectDir.path
        }
        def cmd = null
        // If globalVergion is true or global is set, every commit is counted; otherwise only
        // commits touching the directory are. A oneline log of 42 lines gives version 42.
        if ((project.hasProperty('globalVergion') && project.globalVergion) || global) {
            cmd = "git log --pretty=oneline "
        } else {
            cmd = "git log --pretty=oneline ${gitProjectDir}"
        }
        def process = command(cmd)
        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        int count = 0
        while (reader.readLine() != null) {
            count++
        }
        return count
    }

    public String getBranchName() {
        def process = command("git branch")
        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        String line = null
        while ((line = reader.readLine()) != null) {
            // git branch marks the current branch with an asterisk, so "* develop" yields
            // "develop"; if no line is marked, an empty string is returned.
            if (line.startsWith('*')) {
                return line.substring(1).trim()
            }
        }
        return ''
    }

    String getCommit() {
        def process = command("git log --oneline")

        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        String line = reader.readLine()
        if (line != null && !"".equals(line)) {
            // The first line of the oneline log is the newest commit, and its abbreviated hash is
            // the text before the first space.
            def lines = line.split(' ')
            if (lines.length > 0) {
                return lines[0]
            }
        }
        return ''
    }

    String[] getRemotes() {
        def process = command('git remote -v')

        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        String[] lines = reader.readLines()
        // git remote -v lists each remote twice, for fetch and for push, as name, URL and kind;
        // the TreeSet drops the repeated URL and sorts the result.
        def res = new TreeSet<String>()
        for (line in lines) {
            def parts = line.split("\\s+")
            if (parts.length > 1) {
                res.add(parts[1])
            }
        }
        return res.toArray(new String[0])
    }

    String getRemote(String name) {
        def process = command("git remote get-url ${name}")

        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        String line = reader.readLine()
        if (line != null && !"".equals(line)) {
            def lines = line.split(' ')
            if (lines.length > 0 && !lines[0].contains('no matches')) {
                return lines[0]
            }
        }
        return ''
    }

    String getRemote() {
        return getRemote('origin')
    }

    void tag(String message) {
        tag(message, '', '')
    }

    /**
     * A non-empty message gives an annotated tag through -a and -F. A name, the branch when not on
     * master, and a stage are joined onto the version, as in 1.2.3-rc-develop, and each branchName
     * read runs git branch again.
     */
    void tag(String message, String name, String stage) {
        String ver = getFullVersion()
        def builder = new StringBuilder()
        if (message == '' || message == null) {
            builder.append("git tag ${ver}")
        } else {
            builder.append("git tag -a ${ver}")
        }
        if (name != '') {
            builder.append("-${name}")
        }
        if (branchName.trim() != 'master') {
            builder.append("-${branchName}")
        }
        if (stage != '') {
            builder.append("-${stage}")
        }
        if (message != '' && message != null) {
            builder.append(" -F ${messageFile(message)}")
        }
        def process = command(builder.toString())
        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        def line = null
        while((line = reader.readLine()) != null){
            Log.o(line)
        }
    }

    boolean commandWithResult(String cmd, Closure closure) {
        def process = command(cmd)
        def reader = new BufferedReader(new InputStreamReader(process.inputStream))
        String line = null
        while ((line = reader.readLine()) != null) {
            closure.call(true, line)
        }
        reader.close()
        // Standard output is read to the end before waitFor, so the process cannot stall on a full
        // pipe. Standard error is passed to the closure with false only when the exit code is
        // nonzero.
        boolean res = process.waitFor() == 0
        if (!res) {
            reader = new BufferedReader(new InputStreamReader(process.errorStream))
            while ((line = reader.readLine()) != null) {
                closure.call(false, line)
            }
        }
        return res
    }

    /** A message goes to git through a file, since the command line is split on its spaces. */
    private static String messageFile(String message) {
        File file = File.createTempFile("message", ".txt")
        file.text = message
        return file.path
    }

    void commitMessage(String message) {
        Boolean res = true
        commandWithResult("git commit -a -F ${messageFile(message)}") { Boolean r, String it ->
            println("| git:[${it}]")
            // A failed exit, or any line starting with error: or fatal:, aborts the build by
            // throwing GradleException from inside the callback.
            if (!r || it.startsWith('error:') || it.startsWith('fatal:')) {
                res = false
            }
            if (!res) {
                throw new GradleException("commit message ${message} error")
            }
        }
    }
}
