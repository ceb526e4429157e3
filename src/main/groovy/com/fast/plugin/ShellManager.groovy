/*
 * Scopes a Shell to one action: after the action issues commands, exit is sent and the call blocks
 * until sh ends.
 */
package com.fast.plugin

import org.gradle.api.Action

class ShellManager {
    void shell(File dir, Action<Shell> action) {
        def shell = new Shell(dir)
        action.execute(shell)
        shell.cmd("exit")
        shell.waitFor()
    }

    void shell(Action<Shell> action) {
        shell(null, action)
    }
}
