/*
 * Tests the plug-in end to end through Example.build and Example.run, against one GitLabServer
 * shared by the whole class, in a fresh temporary folder per test. Most tests call build again
 * between task runs. Each call makes a new Project on the same folder, like a separate Gradle
 * invocation, so anything a run leaves for the next one must live in the repository, its .git
 * folder or local.properties. Results are checked through git output, generated files, or JSON
 * read back from the server with get.
 */
package com.fast.plugin

import com.sun.net.httpserver.HttpServer
import example.Example
import gitlab.GitLabServer
import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class PluginTest {
    // Started once in startGitLab and stopped in stopGitLab; tests reach it only through its url,
    // so no port is written down here.
    static GitLabServer gitlab

    // JUnit gives each test its own folder, so the demo repository starts empty every time;
    // createWorktree writes demo-side next to demo inside this same folder.
    @TempDir
    File dir

    @BeforeAll
    static void startGitLab() {
        gitlab = new GitLabServer(0, Example.TOKEN)
    }

    @AfterAll
    static void stopGitLab() {
        gitlab.stop()
    }

    // The first call copies the template project and makes the first commit; later calls find .git
    // and reuse it, only rewriting local.properties. Entries of properties act as -P values.
    private Project build(Map<String, Object> properties = [:]) {
        return Example.build(new File(dir, 'demo'), gitlab.url, properties)
    }

    // Returns trimmed standard output, so a command that lists nothing, such as a branch list with
    // no matches, yields ''.
    private static String git(Project project, String command) {
        return Example.git(project.rootDir, command)
    }

    /** Commits a new file name.txt holding name, with name as the message. */
    private static void commit(Project project, String name) {
        new File(project.rootDir, "${name}.txt").text = name
        git(project, "git add ${name}.txt")
        git(project, "git commit -q -m ${name}")
    }

    // Sends a GET with an empty body and the shared token, then parses the reply as JSON (a map or
    // a list).
    private static def get(String path) {
        return new JsonSlurper().parseText(GitLab.httpRequest("${gitlab.url}/api/v4/${path}", '', com.fast.request.Request.Method.Get, Example.TOKEN))
    }

    @Test
    void featureStartsFromDevelopAndMergesBack() {
        // initFlow makes master and develop and leaves develop checked out; n names the branch in
        // the next run, here feature/login.
        Example.run(build(), 'initFlow')
        Example.run(build([n: 'login']), 'startFeature')
        Project project = build()
        commit(project, 'login')
        Example.run(project, 'finishFeature')
        assertEquals('develop', git(project, 'git rev-parse --abbrev-ref HEAD'))
        assertTrue(new File(project.rootDir, 'login.txt').exists())
        assertEquals('', git(project, 'git branch --list feature/*'))
        // The side branch gets a commit of its own, so merging it into develop cannot be a plain
        // move of develop.
        git(project, 'git checkout -q -b side')
        commit(project, 'side')
        // -Pfast=false is read as text: the plug-in still applies and the merge makes a merge commit.
        Example.run(build([f: 'side', t: 'develop', fast: 'false']), 'mergeTask')
        // %P prints the parent hashes separated by spaces, so two parts mean develop's tip is a
        // merge commit.
        assertEquals(2, git(project, 'git log -1 --format=%P develop').trim().split(' ').length)
    }

    @Test
    void releaseAndHotfixTagEachProjectVersionAndReachMaster() {
        Example.run(build(), 'initFlow')
        Example.run(build([n: 'r1']), 'startRelease')
        Example.run(build(), 'finishRelease')
        Example.run(build([n: 'fix']), 'startHotfix')
        Project project = build()
        assertEquals('hotfix/fix', git(project, 'git rev-parse --abbrev-ref HEAD'))
        commit(project, 'fix')
        Example.run(project, 'finishHotfix')
        // root.version is '1.0' in Example.build, and git tag prints names sorted, which is why
        // hotfix comes before release.
        assertEquals(['1.0-hotfix', '1.0-release'], git(project, 'git tag').readLines().findAll { it.startsWith('1.0') })
        // Both branches hold the hotfix tag because finishing merges the hotfix into master and
        // then into the flow's develop.
        assertEquals(['develop', 'master'], git(project, 'git branch --format=%(refname:short) --contains 1.0-hotfix').readLines())
    }

    @Test
    void testPhaseCancelAndRebaseKeepTheFlowState() {
        Example.run(build(), 'initFlow')
        Example.run(build([n: 'qa']), 'startTest')
        Example.run(build(), 'finishTest')
        Example.run(build([n: 'a']), 'startFeature')
        // Switching to develop and back must end on the feature in progress, feature/a, which the
        // next assertion checks.
        Example.run(build([n: 'develop']), 'switchFeature')
        Example.run(build(), 'switchFeature')
        Project project = build()
        assertEquals('feature/a', git(project, 'git rev-parse --abbrev-ref HEAD'))
        // Cancelling deletes feature/a unmerged, so starting feature/b next is allowed.
        Example.run(project, 'cancelFeature')
        Example.run(build([n: 'b']), 'startFeature')
        // project serves here only for its folder; the commit lands on feature/b, which the
        // previous run checked out.
        commit(project, 'b')
        // With u false the rebase also deletes the feature branch, so the branch list below is
        // empty and develop's tip message is b.
        Example.run(build([u: 'false']), 'rebaseFeature')
        project = build()
        assertTrue(git(project, 'git tag').readLines().containsAll(['1.0-beta', '1.0-rc']))
        assertEquals('', git(project, 'git branch --list feature/*'))
        assertEquals('b', git(project, 'git log -1 --format=%s develop'))
    }

    @Test
    void flowsAreCreatedSwitchedAndDeleted() {
        Example.run(build(), 'initFlow')
        Example.run(build([n: 'web']), 'createFlow')
        Project project = build()
        assertEquals('web/develop', git(project, 'git rev-parse --abbrev-ref HEAD'))
        // Tasks are made per known flow when the project is built; deleteWeb is missing because
        // web is the current flow, which cannot be deleted.
        assertNotNull(project.tasks.findByName('switchMain'))
        assertNull(project.tasks.findByName('deleteWeb'))
        Example.run(project, 'switchMain')
        // Rebuilt after the switch so that deleteWeb now exists.
        project = build()
        Example.run(project, 'deleteWeb')
        assertEquals('', git(project, 'git branch --list web/*'))
        assertNull(build().tasks.findByName('switchWeb'))
        // Git.worktree places target side in a folder named after the repository plus the target,
        // with / turned into -, giving demo-side.
        Example.run(build([t: 'side', b: 'master']), 'createWorktree', 'helpFlow', 'info')
        assertTrue(new File(dir, 'demo-side/.git').exists())
    }

    @Test
    void codeReviewOpensAMergeRequestOnGitLab() {
        Example.run(build(), 'initFlow')
        // With no source given, the request goes from the current branch, develop after initFlow,
        // to master and is assigned to user dev, whom Example.build registers.
        Example.run(build([assign: 'dev', t: 'master']), 'codeReview')
        def project = get("projects/demo")
        def request = get("projects/${project.id}/merge_requests/1")
        assertEquals(['develop', 'master', 'opened'], [request.source_branch, request.target_branch, request.state])
    }

    @Test
    void gitLabReleasesAndVariablesGoToTheServer() {
        Project project = build()
        Example.run(project, 'deployV1')
        def id = get('projects/demo').id
        assertEquals('first release', get("projects/${id}/releases").find { it.tag_name == 'v1' }.description)
        // Setting a key twice keeps the last value, and a value with &, = and + must come back
        // unchanged; a missing key returns the given default.
        project.gitlab.project('demo') { p ->
            p.variable { it.key = 'STAGE'; it.value = 'one' }
            p.variable { it.key = 'STAGE'; it.value = 'two&x=1+2' }
            assertEquals('two&x=1+2', p.variable('STAGE', null))
            assertEquals('none', p.variable('OTHER', 'none'))
        }
        // Another project's remote is its product repository, which needs the 'product' extension.
        int repositories = project.repositoryList.size()
        project.gitlab.remote('demo')
        assertEquals(repositories, project.repositoryList.size())
        // A release the server refuses fails the task.
        File local = new File(project.rootDir, 'local.properties')
        // Example.build rewrites gitlab_host but keeps an existing gitlab_token through
        // putIfAbsent, so the next build really uses the wrong token.
        local.text = local.text.replaceAll(/gitlab_token=.*/, 'gitlab_token=wrong')
        assertThrows(org.gradle.api.GradleException) { Example.run(build(), 'deployV1') }
    }

    @Test
    void gitLabConfigureNeedsHostAndToken() {
        // No local.properties exists in the folder, so no GitLab host or token is set.
        Project project = new Project(dir, [:])
        new BuildPlugin().apply(project)
        assertThrows(org.gradle.api.GradleException) { project.gitlab {} }
    }

    @Test
    void tagTemplateUploadAndDownloadTasks() {
        Project project = build([tagComment: 'ready to ship', tagFlag: 'rc'])
        Example.run(project, 'createTag', 'upload', 'downloadDcy')
        String tag = git(project, 'git tag')
        // The tag is v1.2.1., a 4-2-2 digit group, the tagFlag rc, and an optional word suffix.
        assertTrue(tag ==~ /v1\.2\.1\.\d{4}-\d\d-\d\d-rc(-\w+)?/, tag)
        assertEquals('ready to ship', git(project, "git tag -l --format=%(contents:subject) ${tag}").trim())
        assertEquals("version=${project.vcs.fullVersion}\nenv=local\n" as String, new File(project.rootDir, 'build/generated/version.properties').text)
        // The upload lands under repo in a group/name/version layout.
        assertTrue(new File(project.rootDir, 'repo/com/fast/example/version/1.0/version-1.0.properties').exists())
        assertTrue(new File(project.rootDir, 'build/downloads/hello-1.0.gradle').exists())
    }

    @Test
    void scriptExportAndTemplateSourceFolders() {
        Project project = build()
        // Exactly one jar is expected for build.gradle, and it must hold the compiled script as
        // build.class.
        File[] jars = new File(project.rootDir, '.gradle/dsl/build.gradle').listFiles()
        assertEquals(1, jars.length)
        assertNotNull(new java.util.jar.JarFile(jars[0]).getEntry('build.class'))
        Project app = project.allprojects.find { it.name == 'app' }
        File generated = app.file('build/generated/tpl')
        // srcDir in Example's android stub adds to mainJava, so one entry shows that the template
        // folder was added once.
        assertEquals([generated], app.android.sourceSets.main.java.srcDirs)
        assertEquals([generated], app.android.applicationVariants.find { it.name == 'debug' }.javaSourceFolders)
    }

    @Test
    void commitMessageCommitsTrackedChangesWithTheNumberedTemplate() {
        Project project = build()
        // Appending a newline gives git a tracked change to commit.
        new File(project.rootDir, 'build.gradle') << '\n'
        Example.run(project, 'commitMessage')
        // Carriage returns are dropped so that the comparison holds on either line-ending style.
        assertEquals('** example 1.0 demo **\n\n1. ADD example file\n2. ADD build script\n3. FIXED typo',
                git(project, 'git log -1 --format=%B').replace('\r', ''))
    }

    @Test
    void commitMessageNeedsFeatureVersionAndEvent() {
        Project project = build()
        // The template is replaced with a single entry; the project is rebuilt so that
        // commitMessage reads the new file.
        new File(project.rootDir, 'local/commit.templete').text = 'add=a\n'
        project = build()
        assertThrows(Exception) { Example.run(project, 'commitMessage') }
    }

    @Test
    void scriptsComeFromSetupTheRepositoryAndTheLocalFolder() {
        // The coordinates are group:name:version@extension; the fetched script sets hello, and the
        // local folder's script sets localScript.
        Project project = build([scripts: 'com.fast.example:hello:1.0@gradle'])
        assertEquals(['local', 'hello from the repository', 'loaded'], [project.env, project.hello, project.localScript])
        assertTrue(project.loads.keySet().any { it.endsWith('hello-1.0.gradle') })
    }

    @Test
    void androidVariantsGetJarAndHookedTransformTasks() {
        Project root = build()
        Project app = root.allprojects.find { it.name == 'app' }
        def seen = []
        // The hook is registered after debug and release exist, so seen holding only compileBeta
        // shows it ran for the beta variant alone.
        app.builder.variant { variant, name -> seen << find('compile%s').name }
        def after = []
        // The before closure hands the transform another invocation; the after action gets the original.
        app.taskext.watch { w ->
            w.filter { t -> t.name.endsWith('Beta') }
            // The replacement invocation keeps the input but writes to build/dex/other, which the
            // file assertion below checks.
            w.before { new com.android.build.api.transform.TransformInvocation(input: it.v2.input, output: app.file('build/dex/other')) }
            w.after { after << it.v2 }
        }
        Example.addVariant(app, 'beta')
        new File(app.projectDir, 'build/classes/beta/A.class').with { parentFile.mkdirs(); text = 'a' }
        // The transform depends on compileBeta, so run executes the compile first and runs each
        // task only once.
        Example.run(root, ':app:buildBetaJar', ':app:transformClassesWithDexForBeta')
        assertEquals(['compileBeta'], seen)
        assertEquals([app.tasks.findByName('transformClassesWithDexForBeta').invocation], after)
        assertNotNull(new java.util.jar.JarFile(new File(app.projectDir, 'build/libs/buildBetaJar.jar')).getEntry('A.class'))
        assertTrue(new File(app.projectDir, 'build/dex/other/A.class').exists())
        def wrapper = app.tasks.findByName('transformClassesWithDexForBeta').transform
        // The dex task's transform is swapped for the wrapper, which the next lines show
        // forwarding parameterInputs to the wrapped _transform.
        assertEquals(TaskExtender.TransformWraper, wrapper.class)
        wrapper._transform.metaClass.getParameterInputs = { -> [mode: 'copy'] }
        assertEquals([mode: 'copy'], wrapper.parameterInputs)
    }

    @Test
    void variantsNeedAnAndroidPlugin() {
        Project root = new Project(dir, [:])
        Project lib = new Project(root, 'lib')
        new BuildPlugin().apply(lib)
        // Only a project that applies an Android plug-in may use variant hooks; lib applies none.
        assertThrows(org.gradle.api.GradleException) { lib.helper.variant {} }
    }

    @Test
    void propertiesAndRepositoriesComeFromTheSettingsFiles() {
        new File(dir, 'use.properties').text = 'maven.url=http://repo.test/releases\nmaven.snaUrl=http://repo.test/snapshots\nmaven.userName=u\nname=use'
        new File(dir, 'local.properties').text = 'maven.userPass=p\nname=local'
        Project project = new Project(dir, [:])
        new BuildPlugin().apply(project)
        // A name in local.properties wins over the one in use.properties.
        assertEquals('local', project.params['name'])
        assertEquals(['http://repo.test/releases', 'http://repo.test/snapshots'], project.repositoryList*.url*.toString())
        // Credentials go only on the snapshot repository, with the user name taken from
        // use.properties and the password from local.properties.
        assertEquals(['u', 'p'], [project.repositoryList[1].credentials.username, project.repositoryList[1].credentials.password])
        assertEquals(DefaultVersionControl, project.vcs.class)
        // Each read of version counts up, so two reads give 1 and then 2.
        assertEquals([1, 2], [project.vcs.version, project.vcs.version])
    }

    @Test
    void noRepositoriesWhenTurnedOff() {
        new File(dir, 'use.properties').text = 'maven.url=http://repo.test/releases'
        Project project = new Project(dir, [initRepositories: false])
        new BuildPlugin().apply(project)
        assertEquals([], project.repositoryList)
    }

    @Test
    void linkerPostsTheMessageToTheWebhook() {
        def bodies = []
        // Port 0 lets the system choose a free loopback port, and the hook URL reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        server.createContext('/hook') { exchange ->
            bodies << new JsonSlurper().parse(exchange.requestBody)
            // Length 2 matches the two bytes of ok written next.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.withCloseable { it.write('ok'.bytes) }
        }
        server.start()
        try {
            Project project = new Project(dir, [:])
            new BuildPlugin().apply(project)
            project.linker.configure { url = "http://127.0.0.1:${server.address.port}/hook"; nickName = 'ci' }
            project.linker.message { text = 'built "ok"\nnext'; title = 'demo' }
        } finally {
            // The bodies are checked only after the server stops, so the message must already have
            // been posted by the time message returns.
            server.stop(0)
        }
        assertEquals('ci', bodies[0].username)
        assertEquals('built "ok"\nnext', bodies[0].text)
        // The attachment carries the title plus a default color.
        assertEquals([title: 'demo', color: '#764FA5'], bodies[0].attachments[0])
    }

    @Test
    void newProjectFromTheTemplateAndModelsFromTheConfigurator() {
        Project project = build([label: 'copy', newdir: dir.path])
        Example.run(project, 'setup')
        File created = new File(dir, 'copy')
        assertTrue(new File(created, 'build.gradle').exists())
        assertTrue(new File(created, '.git').exists())
        // The new project gets its own history, with no trace of the template's first commit.
        assertFalse(Example.git(created, 'git log').contains('first'))

        project.cfg {
            copy('app', 'web')
            rename('buildscript', 'scripts')
        }
        // Each copy or rename adds an include line to model.gradle in call order.
        assertEquals("include ':web'\ninclude ':scripts'\n", new File(project.rootDir, 'model.gradle').text)
        assertTrue(new File(project.rootDir, 'scripts/scripts/hello.gradle').exists())
        assertFalse(new File(project.rootDir, 'buildscript').exists())
    }

    @Test
    void shellZipJsonAndDynamicObjectHelpers() {
        Project project = new Project(dir, [:])
        new BuildPlugin().apply(project)
        def lines = []
        project.sh.shell(dir) { it.input = { lines << it }; it.cmd('echo one'); it.echo('two') }
        // Shell output arrives asynchronously, so the test polls for up to 50 × 100 ms, five
        // seconds, for two lines.
        for (int i = 0; i < 50 && lines.size() < 2; i++) sleep(100)
        assertEquals(['one', 'two'], lines)
        boolean ran = false
        project.fast.runTask(project.task('hello', { doLast { ran = true } }))
        assertTrue(ran)

        File zip = new File(dir, 'a.zip')
        project.fast.zip(zip.path).with { add('x.txt', new ByteArrayInputStream('x'.bytes)); save() }
        // Reopening the archive edits it in place: y.txt is added and x.txt removed before saving.
        project.fast.zip(zip.path).with { add('y.txt', new ByteArrayInputStream('y'.bytes)); delete('x.txt'); save() }
        assertEquals(['y.txt'], new java.util.zip.ZipFile(zip).entries().toList()*.name)
        File missing = new File(dir, 'missing.txt')
        assertThrows(IOException) { project.fast.zip(zip.path).with { add('z.txt', missing); save() } }

        assertEquals([a: [1, 2]], project.fast.jsonToObject(project.fast.objectToJson([a: [1, 2]])))
        def dynamic = new DynamicObject(project.fast)
        assertEquals(project, dynamic._project)
        // Setting _isOpenLog on the wrapper changes the wrapped object, as isOpenLog then shows.
        dynamic._isOpenLog = true
        assertTrue(project.fast.isOpenLog())
    }
}
