package com.ralsadex.atomic.plugin.tool;

/**
 * Messages of the checks; standard error, which Gradle shows at error level.
 */
public class Log {

    /**
     * No prefix or level is added, so callers write the whole line.
     */
    public static void e(String msg) {
        System.err.println(msg);
    }
}
