/*
 * Drives the installed default uncaught-exception handler directly with an exception built here.
 * It then checks the day's error file under the app folder, the single entry passed to writeLog,
 * that the tracked page is finishing, and that TestApp.resets rose by one. The shadow lets the
 * handler's process memory query return a value on the host.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** An uncaught exception is logged to the day's error file, handed to writeLog, and the app ends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = CrashHandlerTest.ProcessMemoryShadow.class)
public class CrashHandlerTest {

    /** The host answers the process memory query as a device does, with one entry a pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Sized to pids so each entry lines up with its pid. Every entry is an empty
            // MemoryInfo.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndEndsTheApp() throws Exception {
        TestApp app = (TestApp) BaseApplication.getInstance();
        Activity page = Robolectric.buildActivity(Activity.class).create().get();
        app.addActivity(page);
        // logs is cleared and resets saved first, so the asserts count only this crash.
        TestApp.logs.clear();
        int resets = TestApp.resets;

        // Calling the handler directly, rather than throwing, keeps the test thread alive to check
        // the results.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom-42"));

        // the debug switch stays off, and the log is still the day's file
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The path is getAppDir() + "ErrorLog" + separator + "Error" + the yyyy-MM-dd date +
        // ".txt".
        File log = new File(app.getAppDir() + "ErrorLog" + File.separator + "Error" + day + ".txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("IllegalStateException: boom-42"));
        // A frame naming this class shows the whole stack trace is written, not just the message.
        assertTrue(text.contains("at igs.android.protocol.other.CrashHandlerTest"));
        assertEquals(1, TestApp.logs.size());
        assertTrue(TestApp.logs.get(0).contains("boom-42"));
        assertTrue(page.isFinishing());
        assertEquals(resets + 1, TestApp.resets);
    }
}
