/*
 * Does Gradle's part for the fast plug-in: makes a root project on a folder (a git repository with a
 * first commit of the files in example/project, an app subproject applying the Android plug-in),
 * starts the GitLab stand-in with this project and a user dev, points the gitlab_host setting of
 * local.properties at it, applies BuildPlugin, runs build.gradle, adds the Android variants and
 * then runs the named tasks with the tasks they depend on.
 *
 *   Example <folder> [task | :app:task | -Pname=value]...
 */
package example

import com.android.build.api.variant.ApplicationVariant
import com.fast.plugin.BuildPlugin
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformTask
import com.fast.plugin.GitLab
import com.fast.request.Request
import gitlab.GitLabServer
import org.gradle.api.DefaultTask
import org.gradle.api.DomainObjectSet
import org.gradle.api.Project
import org.gradle.api.Task

class Example {
    static final String TOKEN = 'local-token'

    static void main(String[] args) {
        File dir = new File(args.length > 0 ? args[0] : 'build/example').absoluteFile
        def server = new GitLabServer(0, TOKEN)
        try {
            Project root = build(dir, server.url, args.drop(1).findAll { it.startsWith('-P') }
                    .collectEntries { it.substring(2).split('=', 2).with { [(it[0]): it.length > 1 ? it[1] : ''] } })
            run(root, args.drop(1).findAll { !it.startsWith('-P') } as String[])
        } finally {
            server.stop()
        }
    }

    static Project build(File dir, String gitlabHost, Map<String, Object> properties) {
        Project root = new Project(dir, properties)
        if (!new File(dir, '.git').exists()) {
            root.copy { from new File('example/project').absoluteFile; into dir }
            ['git init -q', 'git config user.email dev@example.com', 'git config user.name dev',
             'git add -A', 'git commit -q -m first'].each { git(dir, it) }
        }
        def local = new Properties()
        File localFile = new File(dir, 'local.properties')
        if (localFile.exists()) localFile.withReader { local.load(it) }
        local.setProperty('gitlab_host', gitlabHost)
        local.putIfAbsent('gitlab_token', TOKEN)
        localFile.withWriter { local.store(it, null) }

        [projects: "{\"name\":\"${dir.name}\"}", users: '{"username":"dev"}'].each {
            GitLab.httpRequest("${gitlabHost}/api/v4/${it.key}", it.value, Request.Method.Post, TOKEN)
        }
        root.version = '1.0'
        root.apply(plugin: 'maven')
        Project app = new Project(root, 'app')
        app.projectDir.mkdirs()
        app.apply(plugin: 'com.android.application')
        List<File> mainJava = []
        app.extensions.add('android', [applicationVariants: new DomainObjectSet<ApplicationVariant>(),
                sourceSets: [main: [java: [srcDirs: mainJava, srcDir: { Object folder -> mainJava.add(app.file(folder)) }]]]])
        [root, app].each { new BuildPlugin().apply(it) }
        root.apply(from: root.file('build.gradle'))
        ['debug', 'release'].each { addVariant(app, it) }
        return root
    }

    /** What the Android plug-in does for each variant: its compile and assemble tasks, then the variant. */
    static void addVariant(Project app, String name) {
        Task compile = app.task("compile${name.capitalize()}", { doLast { app.file("build/classes/${name}").mkdirs() } })
        Task assemble = app.task("assemble${name.capitalize()}", { dependsOn compile })
        def dex = new TransformTask(name: "transformClassesWithDexFor${name.capitalize()}", project: app)
        dex.transform = new CopyTransform(project: app)
        dex.invocation = new TransformInvocation(input: app.file("build/classes/${name}"), output: app.file("build/dex/${name}"))
        dex.dependsOn(compile)
        app.tasks.add(dex)
        app.android.applicationVariants.add(new ApplicationVariant(name: name, javaCompiler: compile,
                javaCompile: [destinationDir: app.file("build/classes/${name}")],
                outputs: [[outputFile: app.file("build/outputs/${name}.apk"), assemble: assemble]]))
    }

    /** Runs each named task after the tasks it depends on, each once. */
    static void run(Project root, String... names) {
        Set<Task> done = []
        Closure execute
        execute = { Task task ->
            if (!done.add(task)) return
            task.dependencies.each { execute(it instanceof Task ? it : find(task.project, it.toString())) }
            println "> Task ${task.project == root ? '' : ':' + task.project.name}:${task.name}"
            task.actions.each { it.execute(task) }
        }
        names.each { execute(find(root, it)) }
    }

    static Task find(Project project, String path) {
        Project owner = path.startsWith(':') ? project.rootProject.allprojects.find { it.name == path.tokenize(':')[0] } : project
        Task task = owner?.tasks?.findByName(path.tokenize(':').last())
        if (task == null) throw new IllegalArgumentException("no task ${path}")
        return task
    }

    static String git(File dir, String command) {
        def process = command.execute(null, dir)
        String output = process.inputStream.text
        process.waitFor()
        return output.trim()
    }
}

/** The dex step of the example's Android build: copies the compiled classes. */
class CopyTransform extends Transform {
    Project project

    String getName() { 'dex' }

    Set<QualifiedContent.ContentType> getInputTypes() { [] as Set }

    Set<QualifiedContent.Scope> getScopes() { [] as Set }

    boolean isIncremental() { false }

    void transform(TransformInvocation invocation) {
        project.copy { from invocation.input; into invocation.output }
    }
}
