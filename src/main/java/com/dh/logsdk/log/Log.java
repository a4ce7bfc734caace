/*
 * Routes SDK messages by level through static switches: print sends them to logcat, write appends
 * them to dh_log.txt in the set folder under external storage, and error sends ERROR messages to
 * both. Every message carries the prefix tag, joined with ":" to a sub-tag where one is given, and
 * a throwable's stack trace follows on new lines.
 */
package com.dh.logsdk.log;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDK log: prints through android.util.Log when printing is on and appends to a log file when
 * writing is on; errors are printed and written whenever error capture is on.
 */
public final class Log {

    /**
     * All switches start off, so nothing is printed or written until a setter turns one on.
     */
    private static boolean print = false;
    private static boolean write = false;
    private static boolean error = false;
    private static String tag = "";
    private static String path = "";

    private Log() {
    }

    public static void setPrint(boolean isPrint) {
        print = isPrint;
    }

    public static void setWrite(boolean isWrite) {
        write = isWrite;
    }

    public static void setError(boolean isError) {
        error = isError;
    }

    public static void setCustomTagPrefix(String prefix) {
        tag = prefix;
    }

    /** Folder, under external storage, that holds the log file. */
    public static void setPath(String folder) {
        path = folder;
    }

    public static void d(String msg) {
        log(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        log(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        log(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String subTag, String msg) {
        log(android.util.Log.WARN, tag + ":" + subTag, msg, null);
    }

    public static void e(String msg) {
        log(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String subTag, String msg) {
        log(android.util.Log.ERROR, tag + ":" + subTag, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(android.util.Log.ERROR, tag, msg, tr);
    }

    private static void log(int level, String logTag, String msg, Throwable tr) {
        // With error capture on, an ERROR message reaches both outputs even when print and write
        // are off. For example, with print=false, write=false and error=true, e(msg) goes to
        // logcat and to the file, while w(msg) goes nowhere.
        boolean isError = error && level == android.util.Log.ERROR;
        String text = (msg == null ? "" : msg) + (tr == null ? "" : "\n" + android.util.Log.getStackTraceString(tr));
        if (print || isError) {
            android.util.Log.println(level, logTag, text);
        }
        if (write || isError) {
            writeFile(logTag + ": " + text);
        }
    }

    /**
     * Being synchronized, appends from several threads run one at a time. mkdirs creates the
     * folder on the first write, and an IOException is only reported to logcat.
     */
    private static synchronized void writeFile(String line) {
        File file = new File(Environment.getExternalStorageDirectory(), path + "/dh_log.txt");
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(line);
        } catch (IOException e) {
            android.util.Log.w(tag, "log file: " + e);
        }
    }
}
