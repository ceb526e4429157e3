/*
 * Abstract contract for creating named, typed, closure-configured tasks and finding them by name.
 */
package com.fast.plugin

import org.gradle.api.Task

abstract  class TaskBuilder {
    abstract Task task(String name,Object type,Closure closure)
    abstract Task find(String name)
}
