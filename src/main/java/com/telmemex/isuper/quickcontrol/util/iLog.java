/*
 * Provides static logging helpers that forward to android.util.Log, prefixing each message with
 * the caller's simple class name, method name and source line. Each method first checks
 * isDebugAble, then builds the prefix from the second frame of a fresh stack trace and logs at its
 * own level. Overloads without a tag use SUPER_TAG. If building the prefix throws, the bare
 * message is logged instead: at error level for the d, e and i methods, and at warning level for
 * w.
 */
package com.telmemex.isuper.quickcontrol.util;

import android.util.Log;

public class iLog {
    private static final String SUPER_TAG = "iSuperQuickControl";

    public static void d(String tag, String log) {
        if (!isDebugAble()) {
            return;
        }
        try {
            // Frame 0 is this method and frame 1 its caller, so the prefix names whoever called
            // iLog; a call made through another helper would name that helper instead.
            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            // lastIndexOf gives -1 for a name without a dot, so adding 1 keeps the whole name;
            // com.telmemex.isuper.quickcontrol.util.WifiAdmin becomes WifiAdmin.
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();
            StringBuffer sb = new StringBuffer();
            // A call from WifiAdmin.sendPackage yields WifiAdmin, sendPackage, the caller's source
            // line, a colon and then the message, all separated by spaces.
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            Log.d(tag, sb.toString());
        } catch (Exception e) {
            Log.e(tag, log);
            e.printStackTrace();
        }
    }

    public static void d(String log) {
        if (!isDebugAble()) {
            return;
        }
        try {
            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();
            StringBuffer sb = new StringBuffer();
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            // The tagless form logs under SUPER_TAG, so all such messages share one tag.
            Log.d(SUPER_TAG, sb.toString());
        } catch (Exception e) {
            Log.e(SUPER_TAG, log);
            e.printStackTrace();
        }
    }

    public static void e(String tag, String log) {
        if (!isDebugAble()) {
            return;
        }
        try {

            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();

            StringBuffer sb = new StringBuffer();
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            Log.e(tag, sb.toString());
        } catch (Exception e) {
            Log.e(tag, log);
            e.printStackTrace();
        }

    }

    public static void e(String tag, String log, Throwable th) {
        if (!isDebugAble()) {
            return;
        }
        try {
            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();
            StringBuffer sb = new StringBuffer();
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            // The throwable is passed to Log.e, so its stack trace is printed after the prefixed
            // message.
            Log.e(tag, sb.toString(), th);
        } catch (Exception e) {
            Log.e(tag, log, th);
            e.printStackTrace();
        }

    }

    public static void w(String tag, String log, Throwable e) {
        if (!isDebugAble()) {
            return;
        }

        try {
            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();

            StringBuffer sb = new StringBuffer();
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            Log.w(tag, sb.toString(), e);
        } catch (Exception t) {
            Log.w(tag, log, t);
            t.printStackTrace();
        }

    }

    public static void e(String log) {
        if (!isDebugAble()) {
            return;
        }

        try {
            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();

            StringBuffer sb = new StringBuffer();
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            Log.e(SUPER_TAG, sb.toString());
        } catch (Exception e) {
            Log.e(SUPER_TAG, log);
            e.printStackTrace();
        }

    }

    public static void i(String tag, String log) {
        if (!isDebugAble()) {
            return;
        }
        try {
            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();
            StringBuffer sb = new StringBuffer();
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            Log.i(tag, sb.toString());
        } catch (Exception e) {
            // When the prefix fails the message is still written, but at error level rather than
            // info.
            Log.e(tag, log);
            e.printStackTrace();
        }
    }

    public static void i(String log) {
        if (!isDebugAble()) {
            return;
        }
        try {
            StackTraceElement[] es = new Throwable().getStackTrace();
            String cls = es[1].getClassName();
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String method = es[1].getMethodName();
            int linenumber = es[1].getLineNumber();
            StringBuffer sb = new StringBuffer();
            sb.append(cls).append(" ").append(method).append(" ")
                    .append(linenumber).append(" : ").append(log);
            Log.i(SUPER_TAG, sb.toString());
        } catch (Exception e) {
            Log.e(SUPER_TAG, log);
            e.printStackTrace();
        }
    }

    /**
     * Gates every method. Returning true keeps all levels on; returning false would make each
     * method return before touching the stack.
     */
    private static boolean isDebugAble() {
        return true;
    }

}
