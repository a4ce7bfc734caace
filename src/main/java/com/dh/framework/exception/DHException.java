/*
 * Serves both as the SDK's checked exception and as an uncaught-exception handler. As an
 * exception, it logs its message with its cause, or with itself when there is no cause. As a
 * handler, it logs the crash through the Log library and Android's log, then hands it to the
 * handler that was the default when the object was created.
 */
package com.dh.framework.exception;

import android.content.Context;
import android.os.Build;

import com.dh.framework.constant.DHConst;
import com.dh.logsdk.log.Log;

/**
 * SDK 异常类。
 */
public class DHException extends Exception implements Thread.UncaughtExceptionHandler {

    private static final long serialVersionUID = -9122351267332694076L;

    /**
     * Captured when each instance is constructed, so it is whatever default was installed at that
     * moment.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public DHException() {
        this("DHException: ", null);
    }

    public DHException(String detailMessage) {
        this(detailMessage, null);
    }

    public DHException(Throwable throwable) {
        this("DHException: ", throwable);
    }

    public DHException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * 通过LOG库输出错误
     */
    public void log() {
        String detailMessage = getMessage();
        Throwable throwable = getCause();
        Log.e(detailMessage,  (throwable != null) ? throwable : this);
    }

    public void logPrivacy() {
        String detailMessage = getMessage();
        Throwable throwable = getCause();
        Log.e(detailMessage, (throwable != null) ? throwable : this);
    }

    // 获取APP崩溃异常报告
    private String buildErrorReport(Context ctx, Throwable ex) {
        StringBuilder exceptionStr = new StringBuilder();
        // The report holds the OS release and device model, then the message, then one stack frame
        // per line.
        exceptionStr.append("Android: ").append(Build.VERSION.RELEASE).append("(")
                .append(Build.MODEL).append(")\n");
        exceptionStr.append("Exception: ").append(ex.getMessage()).append("\n");

        for (StackTraceElement elem : ex.getStackTrace()) {
            exceptionStr.append(elem.toString()).append("\n");
        }

        return exceptionStr.toString();
    }

    /**
     * 输出错误日志。
     *
     * @param ex 异常对象
     * @return 是否输出了
     */
    private boolean logUncaught(Throwable ex) {
        boolean ret = false;
        if (ex != null) {
            ret = true;
            // Error capture is forced on so the crash is recorded even when dh_log turned it off.
            // A null input logs nothing and returns false.
            Log.setError(true);
            Log.e(null, ex);
            android.util.Log.e(DHConst.LOG_TAG, "uncaughtException:", ex);
        }
        return ret;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A crash is logged, then passed on to the previous handler, which ends or reports it.
        logUncaught(ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

}
