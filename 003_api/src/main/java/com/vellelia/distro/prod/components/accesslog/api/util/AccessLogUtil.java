/*
 * Builds a one-line text naming a method's callers from a stack trace, with the number of frames
 * capped by a shared static limit that setLimit must set before getCaller runs.
 */
package com.vellelia.distro.prod.components.accesslog.api.util;

public class AccessLogUtil {
    private static Integer limit;
    public static String getCaller(String method, StackTraceElement[] stackTraces) {
        Integer stackTraceLimit = limit;
        StringBuffer sb = new StringBuffer("This method [" + method + "] ");
        for (StackTraceElement ste : stackTraces) {
            // Limit 2 with five frames appends only the first two; zero or less appends none.
            if (stackTraceLimit <= 0) break;
            sb.append("called by " + ste.getClassName() + ":" + ste.getMethodName()+ ":" + ste.getLineNumber() + ";");
            stackTraceLimit--;
        }
        return sb.toString();
    }
    public static void setLimit(Integer limit) {
        AccessLogUtil.limit = limit;
    }
}
