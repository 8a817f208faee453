/*
 * Static hooks the reader classes call to log frame and card text and to clear the log.
 */
package com.a.a;

final class DebugLog {
    protected static final byte[] magic = { -73, -101, -99, 73 };

    private static boolean debugEnabled= false;
    private static String logBuffer = "";

    protected static void log(String message)
    {
    }

    protected static void clearLog()
    {
    }
}
