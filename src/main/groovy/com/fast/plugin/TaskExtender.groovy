/*
 * Wraps the Transform inside Android Gradle transform tasks so that a build script's own actions
 * run before and after it. The caller gives watch an action that fills in a TransformWatcher, and
 * watch then finds tasks in one of four ways: by exact name, by a name format for each variant, by
 * a regex, or by a predicate. hookTransform swaps each matching TransformTask's private transform
 * for a TransformWraper, which forwards every call to the original.
 */
package com.fast.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformTask

import java.lang.reflect.Field
import java.util.function.Predicate
import java.util.regex.Pattern

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

class TaskExtender {

    Project project

    TaskExtender(Project project) {
        this.project = project
    }

    /**
     * Holds one watch request; watch uses only the first non-null of taskName, format, pattern and
     * filter.
     */
    class TransformWatcher {
        /**
         * Receives the original transform, the invocation, the variant and the task; the variant
         * is null unless the task was found through format. The before closure may return an
         * invocation to use in place of the original.
         */
        Closure                                                      beforeClosure
        Action<Tuple4<Transform, TransformInvocation, Object, Task>> afterClosure
        private Action<Task>                                         taskClosure
        //transformClassesWith${Var}Dex
        String                                                       format

        //transformDexArchiveWithDexMergerFortes
        String                                                       taskName

        //transformDexArchiveWithDexMergerFor(b|d)es
        String                                                       pattern

        private Predicate<Task> filter

        void before(Closure closure) {
            beforeClosure = closure
        }

        void after(Action<Tuple4<Transform, TransformInvocation, Object, Task>> closure) {
            afterClosure = closure
        }

        Predicate<Task> getFilter() {
            return filter
        }

        void filter(Predicate<Task> filter){
            this.filter = filter
        }

        /**
         * This action runs on every task that is found, before the TransformTask check, so it also
         * runs on tasks that are not transform tasks.
         */
        void config(Action<Task> closure){
            taskClosure = closure
        }

        Action<Task> getTaskClosure() {
            return taskClosure
        }
    }

    private void hook(TransformWatcher watcher) {
        // Keeps the extender so hookTransform can be reached from inside the nested builder
        // closures.
        def extender = this
        project.builder {
            // Each variant callback fills watcher.format with v, so "transform%sTask" with v
            // "Debug" gives "transformDebugTask"; if no task has that name, the callback returns
            // null.
            variant { var, v ->
                def name = String.format(watcher.format, v)
                Task task = project.tasks.findByName(name)
                Log.d("find task " + name)
                if (task != null) {
                    return extender.hookTransform(task, var, watcher)
                }
                return null
            }
        }
    }

    void hookTransform(Task task, var, TransformWatcher watcher) {

        if(watcher.taskClosure != null)
            watcher.taskClosure.execute(task)

        if(!(task != null && task instanceof TransformTask)){
            return
        }

        Log.d("transform class: " + task.transform.getClass() + " task name: " + task.name)
        Transform transform = task.transform

        TransformWraper wrap = new TransformWraper(project, task, transform, var, watcher)
        if(var!=null)
            Log.d("variant name: " + var.name)
        // The field is set on TransformTask itself, so afterwards task.transform returns the
        // wrapper, as the next log line shows.
        Field field = TransformTask.getDeclaredField("transform")
        field.setAccessible(true)
        field.set(task, wrap)
        Log.d("transform class after hook: " + task.transform.getClass())
    }

    /**
     * The name is looked up only once, so the task must already exist when watch is called.
     */
    private void hookTask(TransformWatcher watcher) {
        Task task = project.tasks.findByName(watcher.taskName)
        Log.d("find task " + watcher.taskName)
        if (task != null) {
            hookTransform(task, null, watcher)
        }
    }

    private void hookPatternTask(TransformWatcher watcher) {

        // whenObjectAdded sees only tasks added after this point, and find matches any part of a
        // task's name.
        def pattern = Pattern.compile(watcher.pattern)
        project.tasks.whenObjectAdded { Task task ->
            if (pattern.matcher(task.name).find()) {
                Log.d("find task " + task.name)
                return hookTransform(task, null, watcher)
            }
            return null
        }
    }

    private void hookFilterTask(TransformWatcher watcher) {
        project.tasks.whenObjectAdded { Task task ->
            if (watcher.filter.test(task)) {
                Log.d("find task " + task.name)
                return hookTransform(task, null, watcher)
            }
            return null
        }
    }

    /**
     * Hooks by the first field that is set, in the order taskName, format, pattern, filter; if
     * none is set, nothing is hooked.
     */
    void watch(Action<TransformWatcher> closure) {
        TransformWatcher watcher = new TransformWatcher()
        closure.execute(watcher)
        if (watcher.taskName != null) {
            hookTask(watcher)
        } else if (watcher.format != null) {
            hook(watcher)
        } else if (watcher.pattern != null) {
            hookPatternTask(watcher)
        } else if (watcher.filter != null) {
            hookFilterTask(watcher)
        }
    }

    class TransformWraper extends Transform {

        private Project project

        private Transform _transform
        private Object _var
        private TransformWatcher _watcher

        private Task task

        TransformWraper(Project project, Task task, Transform transform, Object var, TransformWatcher watcher) {
            this.project = project
            this._transform = transform
            this._var = var
            this._watcher = watcher
            this.task = task
        }

        /**
         * These getters return the wrapped transform's values, so the task keeps the settings it
         * had before the swap.
         */
        @Override
        String getName() {
            return _transform.name
        }

        @Override
        Set<QualifiedContent.ContentType> getInputTypes() {
            return _transform.inputTypes
        }

        @Override
        Set<QualifiedContent.Scope> getScopes() {
            return _transform.scopes
        }

        @Override
        boolean isIncremental() {
            return _transform.incremental
        }

        @Override
        Set<QualifiedContent.ContentType> getOutputTypes() {
            return _transform.outputTypes
        }

        @Override
        Set<? super QualifiedContent.Scope> getReferencedScopes() {
            return _transform.referencedScopes
        }

        @Override
        Collection<?> getSecondaryFiles() {
            return _transform.secondaryFiles
        }

        @Override
        Map<String, Object> getParameterInputs() {
            return _transform.parameterInputs
        }

        @Override
        void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {

            // If the before closure returns an invocation, the wrapped transform gets that one;
            // otherwise the wrapped transform gets the original.
            if (_watcher.beforeClosure != null) {
                def res = _watcher.beforeClosure.call(Tuple.tuple(_transform, invocation, _var, task))
                if (!(res instanceof TransformInvocation)) {
                    _transform.transform(invocation)
                } else {
                    _transform.transform(res)
                }
            } else {
                _transform.transform(invocation)
            }

            // The after action always gets the original invocation, even when the before action
            // replaced it, and it is skipped if the wrapped transform throws.
            if (_watcher.afterClosure != null) {
                _watcher.afterClosure.execute(Tuple.tuple(_transform, invocation, _var, task))
            }
        }
    }
}
