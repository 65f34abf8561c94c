package com.evrevex.njsw.util.logcat;

/** Abstracts the output of tagged log messages. */
public interface LogTool {
    /**
     * One method per log priority, each taking a tag and message.
     */
    void d(String tag, String message);

    void e(String tag, String message);

    void i(String tag, String message);

    void v(String tag, String message);

    void w(String tag, String message);

    void wtf(String tag, String message);
}
