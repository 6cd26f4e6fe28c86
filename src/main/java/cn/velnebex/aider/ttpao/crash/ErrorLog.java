/*
 * Logs a message under the tag ttpao_log, prefixed with Class.method#line taken from the fifth
 * stack frame. The class name is cut to the text after its last dot.
 */
package cn.velnebex.aider.ttpao.crash;

import android.util.Log;

public final class ErrorLog {
    public static void logError(String log){
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        StackTraceElement ste = sts[4];
        String clsName = ste.getClassName();
        clsName = clsName.substring(clsName.lastIndexOf('.') + 1);
        String methodName = ste.getMethodName();
        int line = ste.getLineNumber();
        String from = clsName + "." + methodName + "#" + line;

        Log.e("ttpao_log", "from code:" + from + "\n" + log);
    }
}
