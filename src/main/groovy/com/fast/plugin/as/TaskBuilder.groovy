/*
 * Wraps a build variant and a name, and reads the variant's compile output directory, its first
 * output's file and that output's assemble task. taskBuildJar creates a Jar task through the
 * subclass's task method, then runs the caller's closure with the Jar as its delegate.
 */
package com.fast.plugin.as

import org.gradle.api.Task
import org.gradle.jvm.tasks.Jar

abstract class TaskBuilder  {
    final variant
    final name
    TaskBuilder(variant,name){
        this.variant = variant
        this.name = name
    }

    File getClassDir() {
        return variant.javaCompile.destinationDir
    }

    File getApkFile() {
        // Only outputs[0] is read, so other outputs of the variant are ignored here.
        return variant.outputs[0].outputFile
    }

    Task getAssemble() {
        return variant.outputs[0].assemble
    }

    Task taskBuildJar(@DelegatesTo(strategy =Closure.DELEGATE_ONLY,value = Jar.class) Closure action) {
        return task('build%sJar', [type: Jar]){
            dependsOn variant.javaCompiler
            // The variant's compiled classes; a bare destinationDir would be the Jar's own output.
            from this.classDir
            action.delegate = delegate
            action.call(delegate)
        }
    }


    Task task(String format, @DelegatesTo(strategy =Closure.DELEGATE_ONLY,value = Jar.class) Closure closure){
        // Passes an empty map, so no extra task arguments are added.
        return task(format,[:],closure)
    }
    abstract Task task(String fmtName,Map<String,?> extendArgs,  @DelegatesTo(strategy =Closure.DELEGATE_ONLY,value = Jar.class) Closure closure)

   abstract Task find(String taskName)
}
