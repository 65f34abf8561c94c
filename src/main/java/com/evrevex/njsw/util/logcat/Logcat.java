/*
 * Holds the current log Settings in a static field. init replaces them with fresh defaults
 * carrying the given tag and returns them for chained changes.
 */
package com.evrevex.njsw.util.logcat;

/**
 * 日志输出的入口，init 返回可以链式修改的 Settings
 */
public final class Logcat {
    private static Settings settings = new Settings();

    private Logcat() {
    }

    public static Settings init(String tag) {
        // A new object is created, so changes chained after an earlier init do not carry over.
        settings = new Settings();
        settings.tag = tag;
        return settings;
    }

    public static Settings getSettings() {
        return settings;
    }
}
