/*
 * Stand-in for the Testin crash-report SDK's ExceptionUtil (com.testin.agent.util): a throwable's stack
 * trace as text, and the last error the agent itself met (reset clears it or sets it).
 */
package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
    private static volatile Object lastError;

    public static void reset(Object error) {
        lastError = error;
    }

    public static Object getLastError() {
        return lastError;
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
