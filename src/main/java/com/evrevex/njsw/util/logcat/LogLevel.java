package com.evrevex.njsw.util.logcat;

/** Describes whether or not logs should be output. */
public enum LogLevel {
    /** Prints all logs */
    FULL,
    /** No log message */
    NONE
}
