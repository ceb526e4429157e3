/*
 * Renders a text template into a file inside a Gradle project. Values are collected through
 * dynamic property assignment. format then replaces each [@key] placeholder in the template or the
 * target path with its stored value, and leaves keys with no value untouched. build resolves the
 * formatted path against the project, creates any missing directories and the file, and writes the
 * rendered templete. path and templete must be set before build runs.
 */
package com.fast.plugin

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.gradle.api.GradleException
import org.gradle.api.Project

class TempeteBuilder {
    public File path
    public def templete
    private Project _project
    /**
     * Template values keyed by placeholder name; they are filled only through propertyMissing.
     */
    private Map<String, Object> _values = new HashMap<>()

    public TempeteBuilder(Project project) {
        _project = project
    }

    // unknown properties are stored as template values
    void propertyMissing(String name, def value) {
        _values[name] = value
    }

    def propertyMissing(String name) {
        return _values[name]
    }

    // replaces every [@key] placeholder with the stored value for key
    private String format(def tp, Project project) {
        // A placeholder starts with [@ and a word character and ends at the first ] that follows.
        Pattern pattern = Pattern.compile("\\[@\\w.*?\\]")
        String tpl = null
        if (tp instanceof File) {
            tpl = tp.text
        } else {
            tpl = tp
        }
        Matcher matcher = pattern.matcher(tpl)
        String res = tpl
        while (matcher.find()) {
            // Strips the leading [@ and the trailing ], so [@pkg] yields pkg. Matches come from
            // the unchanged tpl, so substituted values are never scanned again, and replace swaps
            // every copy of the placeholder at once.
            String name = tpl.substring(matcher.start() + 2, matcher.end() - 1)
            if (name != null) {
                if (_values.containsKey(name)) {
                    res = res.replace(tpl.substring(matcher.start(), matcher.end()), _values[name] + "")
                }
            }
        }
        Log.d("format res ${res}")
        return res
    }

    public String getTplFormat(def tp) {
        return format(tp, _project)
    }

    public String getTargetPath() {
        return format(path.path, _project)
    }

    public TempeteBuilder attach(def model, String path) {
        try {
            // Any failure is printed and ignored, and this is returned so calls can be chained.
            model.addJavaSourceFoldersToModel(_project.file(path))
        } catch (Throwable e) {
            e.printStackTrace()
        }
        return this
    }

    public void build() {
        if (path == null) {
            throw new GradleException("path is null")
        }
        File file = _project.file(format(path.path, _project))
        if (!file.exists()) {
            if (file.parentFile != null && !file.parentFile.exists()) {
                if (!file.parentFile.mkdirs()) {
                    Log.d("create " + file.parentFile + " fail")
                }
            }
            if (!file.createNewFile()) {
                Log.d("create " + file + " fail")
            }
        }
        file.withWriter {
            writer ->
                if (templete != null) {
                    def text = format(templete, _project)
                    writer.write(text)
                    Log.d(text)
                } else {
                    throw new GradleException("templete is null")
                }
        }
    }
}
