/* Stand-in for the Android Gradle plug-in type of this name: only what the fast plug-in calls. */
package com.android.build.gradle.internal.pipeline

import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/** Runs its transform on the invocation that the build gives it. */
class TransformTask extends DefaultTask {
    private Transform transform
    TransformInvocation invocation

    Transform getTransform() {
        return transform
    }

    void setTransform(Transform transform) {
        this.transform = transform
    }

    @TaskAction
    void run() {
        transform.transform(invocation)
    }
}
