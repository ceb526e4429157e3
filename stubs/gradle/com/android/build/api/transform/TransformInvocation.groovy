/* Stand-in for the Android Gradle plug-in type of this name: only what the fast plug-in calls. */
package com.android.build.api.transform

/** What a transform is run on: here, the folder it reads and the folder it writes. */
class TransformInvocation {
    File input
    File output
}
