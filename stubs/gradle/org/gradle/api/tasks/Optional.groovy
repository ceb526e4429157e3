/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api.tasks

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Optional {
}
