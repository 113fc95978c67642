// Stand-in for the game server's API, written from what the plug-in calls; not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.google.common.flogger.FluentLogger;

import java.nio.file.Path;

/** Base of a plug-in; the server calls setup(), start() and, when it stops, shutdown(). */
public abstract class JavaPlugin {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();
    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public FluentLogger getLogger() {
        return LOGGER;
    }
}
