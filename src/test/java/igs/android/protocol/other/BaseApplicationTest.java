/*
 * Exercises the TestApp instance Robolectric installs: its folders, preferences, crash handler and
 * date strings, front-page tracking, the delayed auto-exit with its home-key trigger, and the
 * debug log switch. Timing is driven by idling the main looper. tearDown resets the static count
 * and the debug switch because every test shares that state.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import igs.android.protocol.tool.LogTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/** BaseApplication as an app builds on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BaseApplicationTest {
    private final TestApp app = (TestApp) BaseApplication.getInstance();

    @After
    public void tearDown() {
        TestApp.count = 0;
        app.setDebugOutputEnabled(false);
    }

    @Test
    public void initializesTheInstanceFolderPrefsAndCrashHandler() {
        assertNotNull(app);
        // getAppDir is the data path followed by the app name and a trailing separator, so callers
        // join file names straight onto it, as CrashHandlerTest does with "ErrorLog".
        assertTrue(app.getAppDir().endsWith(File.separator + app.getAppName() + File.separator));
        assertTrue(app.getAppDir().startsWith(app.getDataPath()));
        app.getPrefs().edit().putString("k", "v").commit();
        // Prefs written through getPrefs must appear in the file opened by this name in mode 0.
        // commit writes synchronously, so the read sees the value.
        assertEquals("v", app.getSharedPreferences("SharedPreferences_TestApp", 0).getString("k", null));
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(app.getDateString().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(app.getDateTimeString().startsWith(app.getDateString()));
        // the storage lookups answer on any host
        app.getWritableSdPath();
        app.getInternalSdPath();
        app.getExternalSdPath();
        app.getExternalSdPath(0);
        app.logInstalledApps();
    }

    @Test
    public void tracksActivitiesAndAnswersTheFrontOne() {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        app.addActivity(first);
        app.addActivity(second);
        assertSame(second, app.getActivity());
        // Adding a page already tracked moves it to the front: after re-adding first it is the
        // front, and removing it leaves second.
        app.addActivity(first);
        assertSame(first, app.getActivity());
        app.removeActivity(first);
        assertSame(second, app.getActivity());
        // With only second left, finish alone makes getActivity return null, so a finishing page
        // is not reported as the front one.
        second.finish();
        assertNull(app.getActivity());
    }

    @Test
    public void autoExitFinishesThePagesAfterTheCountAndCanBeCancelled() {
        TestApp.count = 1000;
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        app.addActivity(activity);
        app.scheduleAutoExit();
        assertTrue(app.isAutoExitScheduled());
        app.cancelAutoExit();
        assertFalse(app.isAutoExitScheduled());
        // Idling 1500 ms, past the 1000 ms delay, shows the cancelled exit left no pending task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(activity.isFinishing());

        int resets = TestApp.resets;
        app.scheduleAutoExit();
        // With count 1000 the exit fires at exactly 1000 ms. At 999 nothing is finishing, and one
        // more millisecond finishes the page and raises TestApp.resets by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
        assertEquals(resets + 1, TestApp.resets);
    }

    @Test
    public void theHomeKeySchedulesTheAutoExitFromAResumedPage() {
        TestApp.count = 1000;
        Robolectric.buildActivity(ActivityBasesTest.Page.class).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // Broadcasts reach receivers only when the main looper runs, so each send is followed by
        // idle before checking. A "recentapps" reason leaves the exit unscheduled, while "homekey"
        // schedules it through the resumed Page's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isAutoExitScheduled());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isAutoExitScheduled());
        app.cancelAutoExit();
    }

    @Test
    public void setEnabledSwitchesTheLog() {
        app.setDebugOutputEnabled(true);
        assertTrue(app.isDebugOutputEnabled());
        // println with true reaches the Android log, which ShadowLog captures, only while debug
        // output is on.
        LogTool.println("on-entry", true);
        app.setDebugOutputEnabled(false);
        LogTool.println("off-entry", true);
        String logs = ShadowLog.getLogs().toString();
        assertTrue(logs.contains("on-entry"));
        assertFalse(logs.contains("off-entry"));
    }
}
