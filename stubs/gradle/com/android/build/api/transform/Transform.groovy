/* Stand-in for the Android Gradle plug-in type of this name: only what the fast plug-in calls. */
package com.android.build.api.transform

abstract class Transform {
    abstract String getName()

    abstract Set<QualifiedContent.ContentType> getInputTypes()

    abstract Set<QualifiedContent.Scope> getScopes()

    abstract boolean isIncremental()

    Set<QualifiedContent.ContentType> getOutputTypes() {
        return getInputTypes()
    }

    Set<? super QualifiedContent.Scope> getReferencedScopes() {
        return [] as Set
    }

    Collection<?> getSecondaryFiles() {
        return []
    }

    Map<String, Object> getParameterInputs() {
        return [:]
    }

    void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
    }
}
