package dev.alsanex.ccsablefix;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import standin.Server;

/**
 * Starts the stand-in host before any test class loads, so Mixin is booted before its targets.
 */
public final class StartHost implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            Server.loadMod();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }
}
