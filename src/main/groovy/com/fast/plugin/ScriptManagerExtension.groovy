/*
 * Gradle extension that pulls build scripts into a project from a local config, remote artifacts
 * and local directories. configure must run first: it resets project.ext.loads, applies the local
 * config script and applies the common script if present. exec runs the caller's action, then
 * resolves and applies remote scripts, then applies local .gradle files. loadScript records each
 * applied path in project.loads, so a path string is applied once per project. export copies a
 * loaded script's cached classpath jars under the dsl directory, with a root-level scriptLoads map
 * so each loader name is exported once.
 */
package com.fast.plugin

import com.fast.tool.IO

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.util.Configurable

class ScriptManagerExtension implements Configurable<ScriptManagerExtension> {

    String scriptDir
    String pluginDir
    String[] scripts
    Project project
    private List<String> scriptList = []
    private String dslDir = ".gradle/dsl/"
    String localScript = "local/config.gradle"
    String commonScript = "buildscript/common.gradle"
    private String configsScript = "buildscript/configs"

    boolean log = false

    ScriptManagerExtension(Project project) {
        this.project = project
    }

    /**
     * The dependency goes into a detached configuration, kept out of the project's configuration
     * container, and is non-transitive so only the named artifact resolves; resolution waits until
     * the closure reads the files.
     */
    static void download(Project project, String name, Closure closure) {
        Dependency dcy = project.dependencies.create(name)
        Configuration configuration = project.configurations.detachedConfiguration(dcy)
        configuration.transitive = false
        closure?.call(configuration)
    }

    String getDslDir() {
        return dslDir
    }

    void setScripts(String... scripts) {
        this.scripts = scripts
    }

    @Override
    ScriptManagerExtension configure(Closure cl) {
        // loadScript needs this map to exist, and a second configure call empties it, so scripts
        // already applied can be applied again.
        project.ext.loads = [:]
        cl.delegate = this
        cl.call(this)
        // The local script is applied without an existence check, unlike the common script below.
        project.apply from: scriptFile(localScript).absolutePath

        def common = scriptFile(commonScript)
        if (common.exists()) {
            project.apply from: common.absolutePath
        }
        return this
    }

    /**
     * 延时加载一个任务脚本信息，在exec方法调用时加载
     * @param sc 要加载的任务脚本
     * @return 添加到任务列表的结果
     */
    def script(String sc) { scriptList.add(sc) }
    /**
     * 执行任务，1. 执行参数cl中的脚本 2. 下载需要的脚本 3. 动态检测所有本地脚本并加载
     * @param cl Gradle脚本信息内部匿名调用，实际执行的脚本信息
     */
    def build(Action<ScriptManagerExtension> cl) {
        return exec(cl)
    }

    def exec(Action<ScriptManagerExtension> cl) {
        // The action runs first so that scripts and script() entries are set before anything is
        // downloaded.
        cl.execute(this)
        loadRemoteScripts()
        loadLocalScripts()
    }

    /**
     * 加载远程脚本
     */
    private void loadRemoteScripts() {
        def scs = scripts
        // A non-empty project property named scripts replaces the configured array, for example
        // one passed with -Pscripts, where it is text with the scripts split by commas.
        if (project.hasProperty("scripts") && project.scripts.size() > 0) {
            scs = project.scripts instanceof String ? project.scripts.split(",") : project.scripts
        }
        downloadScripts(scs)
        // Entries queued through script() are always downloaded, whichever source was used above.
        downloadScripts(scriptList)
    }

    /**
     * 加载本地脚本
     */
    private void loadLocalScripts() {
        if (scriptDir == null) {
            scriptDir = "buildscript/scripts"
        }
        loadScripts(scriptDir)
        // A subproject also scans the same relative directory under its own project directory.
        if (project != project.rootProject) {
            loadScripts(scriptDir, project)
        }

        // The configs path is scanned as a directory of scripts, not applied as a single file.
        def file = scriptFile(configsScript)
        if (file.exists()) {
            loadScripts(configsScript)
        }
    }

    File scriptFile(String path) {
        project.rootProject.file(path)
    }

    /**
     * 是否已经导出过，首次调用时记录并返回true
     */
    def exoprted(String name) {
        // The map lives on the root project, so every project's extension shares it.
        if (!project.rootProject.hasProperty("scriptLoads")) {
            project.rootProject.ext.scriptLoads = [:]
        }
        if (project.rootProject.scriptLoads.containsKey(name)) {
            return false
        }
        project.rootProject.scriptLoads[name] = true
        return true
    }

    /**
     * 导出已加载的脚本到目录中
     * @param sc 脚本对象，根据其类加载器名称查找对应的脚本
     */
    def export(def sc) {
        if (!exoprted(sc.class.classLoader.name)) {
            return null
        }
        def scid = sc.class.classLoader.name
        // Strips the fixed prefix and suffix, so a loader named "groovy-script-foo-loader" gives
        // "foo".
        def path = scid.substring("groovy-script-".length(), scid.length() - "-loader".length())

        // Each cached class loader spec whose name contains that path has its classpath files
        // copied.
        Set specs = project.classLoaderScope.classLoaderCache.bySpec.keySet()
        for (def id in specs) {
            if (id.name.contains(path)) {
                List files = id.classPath.getAsFiles()
                if (files == null) {
                    continue
                }
                for (def f in files) {
                    def dir = project.rootProject.file(dslDir + "/${new File(path).name}/")
                    def target = new File(dir, id.implementationHash.toString() + '.jar')
                    // Files in the directory other than this iteration's target jar are deleted.
                    def olds = dir.listFiles()
                    if (olds != null) {
                        for (File old in olds) {
                            if (!old.equals(target)) {
                                old.delete() //删掉旧的文件
                            }
                        }
                    }
                    // A jar named after the same implementation hash is already current, so it is
                    // not rewritten.
                    if (target.exists()) {
                        continue
                    }
                    IO.writeTo(f, target)
                }
            }
        }
    }

    /**
     * 加载依赖的脚本
     * @param script 要依赖的脚本，格式为"module:name:version"
     */
    def depend(String script) {
        downloadScript(script) {
            loadScript(it.path)
        }
    }

    /**
     * 加载脚本
     * @param script 要加载的脚本完整路径
     */
    def loadScript(String script) {
        // The key is the path string exactly as passed in.
        if (!project.loads.containsKey(script)) {
            project.apply from: script
            project.loads[script] = true
            if (log) println("load script from [${script}]")
        }
    }

    /**
     * 从指定目录下加载脚本
     * @param dir 目录存在时才会加载
     */
    def loadScripts(String dir) {
        loadScripts(dir, project.rootProject)
    }

    def loadScripts(String dir, Project project) {
        def buildscriptDir = project.file(dir)
        if (buildscriptDir.exists()) {
            def files = buildscriptDir.listFiles()
            if (files != null) {
                for (File file in files) {
                    if (file.isFile()) {
                        // Empty files and non-.gradle files are skipped; a subfolder is followed
                        // only when it bears the project's name, e.g. buildscript/scripts/app for
                        // project app.
                        if (file.size() > 0 && file.name.endsWith(".gradle")) {
                            loadScript(file.path)
                        }
                    } else if (file.isDirectory() && file.name.equals(project.name)) { //如果子路径还是文件夹，只加载当前项目的路径
                        loadScripts(file.path, project)
                    }
                }
            }
        }
    }

    /**
     * 下载远程脚本
     */
    def downloadScripts(def scripts) {
        // scripts is null when neither the array nor the project property was set.
        if (scripts == null) {
            return null
        }
        for (def script in scripts) {
            downloadScript(script) {
                loadScript(it.path) //先直接加载
            }
        }
    }

    /**
     * 下载脚本，对下载到的每个文件调用closure
     */
    private def downloadScript(def script, Closure closure) {
        // The closure runs once per resolved file, inside the loop over the configuration's
        // dependencies.
        download(project, script) { Configuration cfg ->
            cfg.dependencies.each {
                def files = cfg.files
                if (files != null) {
                    files.each {
                        closure(it)
                    }
                }
            }
        }
    }

    boolean hasExtension(String name) {
        // findByName returns null when no extension has that name.
        return project.extensions.findByName(name) != null
    }

    void noExtension(String name, Action<?> action) {
        if (!hasExtension(name)) {
            // The action gets this extension, and only when the named extension is absent.
            action.execute(this)
        }
    }

}
