package com.dh.platform.channel.tools;

/**
 * What a tools dialog reports to its opener: a result code and a message.
 */
public interface MessageListener {

    /**
     * Called with the result code and message of an outcome the dialog reports as success.
     */
    void onSuccess(int code, String msg);

    /**
     * The failure counterpart; the code tells which failure it was.
     */
    void onFail(int code, String msg);
}
