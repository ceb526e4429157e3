/* Stand-in for the Android Gradle plug-in type of this name: only what the fast plug-in calls. */
package com.android.build.api.transform

class TransformException extends Exception {
    TransformException(String message) {
        super(message)
    }
}
