/*
 * Writes a local Gradle config script from a String or File template and applies it later.
 * configure runs the caller's closure against this object, then setup. setup creates the
 * build-script folder and writes the template into the local config file, but only when that file
 * is missing. execSetupScript applies that file, and clear deletes the local folder so the next
 * setup writes it afresh.
 */
package com.fast.plugin

import org.gradle.api.Project
import org.gradle.util.Configurable

class SetupScript implements Configurable<SetupScript> {

    /**
     * 构建时使用的脚本保存的路径
     */
    String buildScriptDir = "buildscript"
    /**
     * 本地环境脚本保存的路径
     */
    String localScriptDir = "local"
    /**
     * 本地不同环境设置的config脚本保存路径
     */
    String configPath = "config.gradle"
    /**
     * 号称缓存公共配置信息的common
     */
    String commonPath = "common.gradle"


    private def _configContent = ""
    private Project _project

    SetupScript(Project project) {
        this._project = project
    }

    def getTemplate() {
        return _configContent
    }

    void setTemplate(String configContent) {
        _configContent = configContent
    }

    void setTemplate(File configContent) {
        _configContent = configContent
    }

    void setSource(String configContent) {
        setTemplate(configContent)
    }

    void setSource(File configContent) {
        setTemplate(configContent)
    }

    void clear() {
        _project.delete(_project.file(localScriptDir))
    }

    void build() {
        setup()
    }

    void setup() {
        // An empty template is not null, so it still produces a config file holding just a line
        // break.
        if (template == null)
            return
        File configFile = new File(_project.file(localScriptDir), configPath)
        File commonFile = new File(_project.file(buildScriptDir), commonPath)

        // Only the folder for the common file is made here; this class never writes the common
        // file itself.
        if (!commonFile.exists() && null != commonFile.parentFile && !commonFile.parentFile.exists()) {
            commonFile.parentFile.mkdirs()
        }
        // An existing config file is kept as is, so a changed template takes effect only after
        // clear removes it.
        if (!configFile.exists()) {
            if (null != configFile.parentFile && !configFile.parentFile.exists()) {
                configFile.parentFile.mkdirs()
            }

            configFile.createNewFile()
            String content = null
            if (template instanceof File) {
                content = ((File) template).text
            } else {
                content = template
            }

            println content
            configFile.withPrintWriter { printWriter ->
                printWriter.println(content)
            }
        }
    }

    void execSetupScript() {
        // This path resolves against the root project, while setup writes under _project, so the
        // two match only when _project is the root.
        _project.apply from: new File(_project.rootProject.file(localScriptDir), configPath)
    }

    @Override
    SetupScript configure(Closure closure) {
        // Delegating to this lets bare names such as configPath inside the block set these fields
        // before setup reads them.
        closure.delegate = this
        closure(this)
        setup()
        return this
    }
}
