/*
 * Renames or copies module directories of a Gradle project, either to fixed names or to names
 * typed on standard input, and records each new directory name in models. The configure method
 * runs a closure against this object so that its rename, copy and yes calls resolve here, then
 * calls setup, which writes an include line for each recorded name into model.gradle.
 */
package com.fast.plugin

import com.fast.tool.AnsiCode

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.util.Configurable

class ProjectConfigurator implements Configurable<ProjectConfigurator> {

    Project project

    private Scanner scanner = new Scanner(System.in)

    List<String> models = []

    Logger logger

    ProjectConfigurator(Project project){
        this.project = project
        logger = project.logger
    }

     void rename(String src,String tar){
        renameModel(src,tar){
            models.add(it)
        }
    }

    void copy(String src,String tar){
        copyModel(src,tar){
            models.add(it)
        }
    }

    void yes(String message,Action<ProjectConfigurator> action){
        // The default answer is 'n', so the action runs only when the user types exactly y; an
        // empty line counts as no.
        input(message,'n'){
            if(it=='y'){
                action.execute(this)
            }
        }
    }

    void input(String message,String defaultValue,Action<String> action){
        def line = input(message,defaultValue)
        action.execute(line)
    }

    String input(String message,String defaultValue){
        logger.quiet(message)
        def line = scanner.nextLine()
        // An empty line returns the default, so pressing Enter keeps the suggested value.
        if(line==null || line==''){
            return defaultValue
        }
        return line
    }

    void rename(String model){
        def modelName = input(message("please enter model $model name:"),model)
        // Since the default is the current name, pressing Enter leaves the directory untouched and
        // records nothing.
        if(modelName!=model){
            logger.lifecycle "create $modelName model"
            renameModel(model, modelName) {
                models.add(it)
            }
        }

    }

    void copy(String model){
        def modelName = input(message("please enter model $model name:"),model)
        if(modelName!=model){
            logger.lifecycle "create $modelName model"
            copyModel(model, modelName) {
                models.add(it)
            }
        }
    }

    private String message(String msg){
        return "${AnsiCode.F_GREEN}$msg${AnsiCode.ORGIN}"
    }

    private renameModel(String src, String tar,Action<String> action){
        // A blank or whitespace-only target skips the copy and the callback, so the name is not
        // recorded.
        if(tar.trim()!=null && tar.trim()!=''){
            project.copy {
                from project.file(src)
                into project.file(tar)
            }
            // The source is deleted only after its contents are copied into the target, which
            // turns the copy into a move.
            project.delete(project.file(src))
            return action.execute(tar)
        }
    }

    private copyModel(String src, String tar,Action<String> action){
        if(tar.trim()!=null && tar.trim()!=''){
            project.copy {
                from project.file(src)
                into project.file(tar)
            }
            return action.execute(tar)
        }
    }

    // writes an include line for every collected model into model.gradle
    def setup(){
        // With no recorded models, model.gradle is neither created nor overwritten.
        if(models.size()>0){
           return project.file('model.gradle').withWriter { writer->
                models.forEach{ model->
                    writer.writeLine("include ':$model'")
                }
            }
        }
    }

    @Override
    ProjectConfigurator configure(Closure closure) {
        closure.delegate = this
        closure.call()
        // setup runs after the closure so every model it renamed or copied is already in the list.
        setup()
        return this
    }
}
