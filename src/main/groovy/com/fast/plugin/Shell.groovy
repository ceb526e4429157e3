/*
 * Drives one interactive sh process: commands go in as newline-terminated lines on stdin, while
 * two daemon threads pass each stdout and stderr line to swappable callbacks.
 */
package com.fast.plugin

import org.gradle.api.Action

class Shell {

    private Process process

    //默认输出内容到控制台
    private Action<String> output = {println it}
    private Action<String> error = {println it}

    Shell(File dir) {
        if (dir != null) {
            process = Runtime.getRuntime().exec("sh", null, dir)
        } else {
            process = Runtime.getRuntime().exec("sh")
        }

        // Callbacks are read per line, so setters called after construction apply to later lines;
        // earlier output goes to println.
        Thread.startDaemon {
            process.inputStream.eachLine {
                output?.execute(it)
            }
        }

        Thread.startDaemon {
            process.errorStream.eachLine {
                error?.execute(it)
            }
        }
    }

    void setInput(Action<String> output) {
        this.output = output
    }

    void setError(Action<String> error) {
        this.error = error
    }

    void cmd(String cmd) {
        // sh runs a line only once the newline arrives, and flush pushes it past buffering.
        cmd += "\n"
        process.outputStream.write(cmd.getBytes())
        process.outputStream.flush()
    }

    int waitFor() {
        return process.waitFor()
    }


    //常用指令
    void echo(String message) {
        cmd("""echo $message""")
    }

    void rm(File file) {
        cmd("rm -rf $file")
    }

    void copy(File src, File tar) {
        cmd("cp -R $src $tar")
    }
}
