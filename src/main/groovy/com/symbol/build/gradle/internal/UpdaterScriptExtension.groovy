/*
 * Named holder whose commands are built by applying a configuration closure to a new
 * UpdaterScriptCommands object.
 */
package com.symbol.build.gradle.internal

import org.gradle.api.Project

public class UpdaterScriptExtension {
    String name
    Project project
    UpdaterScriptCommands commands

    public UpdaterScriptExtension(final String name, final Project project) {
        this.name = name
        this.project = project
    }

    /**
     * Each call replaces any earlier commands instead of adding to them.
     */
    public void commands(final Closure closure) {
        commands = new UpdaterScriptCommands()
        project.configure(commands, closure)
    }
}
