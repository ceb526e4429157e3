/* Stand-in for the Android Gradle plug-in type of this name: only what the fast plug-in calls. */
package com.android.build.api.variant

import org.gradle.api.Task

class ApplicationVariant {
    String name
    /** Holds destinationDir, the compiled classes folder. */
    Map javaCompile
    Task javaCompiler
    /** Each output holds outputFile and its assemble task. */
    List<Map> outputs = []
    /** The Java source folders added to the variant's model. */
    List<File> javaSourceFolders = []

    void addJavaSourceFoldersToModel(File... folders) {
        javaSourceFolders.addAll(folders)
    }
}
