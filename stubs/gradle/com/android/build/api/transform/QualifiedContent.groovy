/* Stand-in for the Android Gradle plug-in type of this name: only what the fast plug-in calls. */
package com.android.build.api.transform

interface QualifiedContent {
    interface ContentType {
    }

    interface Scope {
    }
}
