/*
 * Checks that the installed default uncaught-exception handler is a DHException and writes the
 * crash to dh_log.txt under external storage even with printing, writing and error logging all
 * off. It also checks that the handler hands the very same throwable to the handler that was the
 * default when the DHException was constructed.
 */
package com.dh.framework.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dh.logsdk.log.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHExceptionTest {

    @Test
    public void uncaughtExceptionIsLoggedEvenWithLoggingOff() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof DHException);
        Log.setPrint(false);
        Log.setWrite(false);
        Log.setError(false);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash-42"));

        File file = new File(Environment.getExternalStorageDirectory(), "com.game.platform/dh_log.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("crash-42"));

        // the handler that was installed before goes on to end or report the crash
        List<Throwable> passedOn = new ArrayList<>();
        // Set before the second DHException is constructed, since that one takes the current
        // default as the handler it passes crashes to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            IllegalStateException crash = new IllegalStateException("crash-43");
            new DHException().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), passedOn);
        } finally {
            // Restored in finally so that later tests keep the DHException handler even if the
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
