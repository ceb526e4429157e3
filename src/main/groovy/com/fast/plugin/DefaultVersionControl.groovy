/*
 * Keeps an automatically increasing build number in build/version, a properties file that stores
 * the counter under ver and the tracked file's last-modified time under last. Each getVersion call
 * reads the file and raises the counter unless a tracked file is set and unchanged. It then writes
 * both values back.
 */
package com.fast.plugin

import org.gradle.api.Project

public class DefaultVersionControl extends VersionControl {
    private File _file

    DefaultVersionControl(Project project) {
        super(project)
    }

    public File getFile() {
        return _file
    }

    public void setFile(File file) {
        this._file = file
    }

    @Override
    int getVersion() {
        // The path resolves against the project directory. On first use the file is created empty,
        // so load succeeds and the defaults apply.
        File file = this.getProject().file("build/version")
        if (!file.exists()) {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs()
            }
            file.createNewFile()
        }
        Properties properties = new Properties()
        def reader = file.newReader()
        properties.load(reader)
        reader.close()
        String ver = properties.getProperty("ver", "0")
        String date = properties.getProperty("last", "0")
        int version = 0
        // An empty ver value leaves version at 0 and skips the bump.
        if (ver != null && !"".equals(ver)) {
            try {
                // Example: with ver=4, last=1000 and a tracked file modified at 1000, the result
                // is 4. If the file was modified at 2000 or none is set, the result is 5.
                version = Integer.parseInt(ver)
                // bump the version when no file is tracked or it changed since the last build
                if (_file == null || !(_file.lastModified() + "").equals(date)) {
                    version++
                }
            } catch (Exception e) {
                // A non-numeric ver resets the counter to 0 without a bump.
                version = 0
            }
        }
        properties.setProperty("ver", version + "")
        // With no tracked file, the stored last value is left as it was.
        if (_file != null) {
            properties.setProperty("last", _file.lastModified() + "")
        }
        properties.store(file.newWriter(), "auto created not changed")
        return version
    }
}
