/*
 * Holds one current Linker, a RocketLinker until rocket or linker replaces it, and hands every
 * message and configure action to it.
 */
package com.fast.plugin

import org.gradle.api.Action

class LinkExtension {
    private Linker defaultLinker = new Linker.RocketLinker()

    void rocket() {
        linker(new Linker.RocketLinker())
    }

    void linker(Linker linker) {
        defaultLinker = linker
    }

    void message(Action<Linker.Message> action) {
        defaultLinker.message(action)
    }

    void configure(Action<Linker> action) {
        action.execute(defaultLinker)
    }
}
